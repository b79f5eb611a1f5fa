/*
 * Persists app settings, playback state, ad configuration, counters, a saved playlist and sign-in
 * session data in one private SharedPreferences file, one key per value. Every setter opens its
 * own editor and calls apply(), so the in-memory value changes at once and the disk write happens
 * in the background. Several setters in a row, as in clearSession, are separate edits rather than
 * one commit. Every getter reads its key with a fixed fallback, so an absent key and a stored
 * value equal to that fallback look the same. The key strings are what is persisted, so renaming
 * one leaves values already saved under the old name unread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPreferences {
    /**
     * Opened once in the constructor and used by every accessor, so all reads and writes go to the
     * same single file.
     */
    private SharedPreferences preferences;

    /**
     * Public, non-final instance fields read on each call by the sleep, service and screen-off
     * accessors, so reassigning one on an instance redirects that instance's reads and writes to a
     * different key.
     */
    public String timeSleepKey = "timeSleep";
    public String enableSleepKey = "enableSleep";
    public String servicesKey = "services";
    public String screenOffKey = "screenOff";
    /**
     * Private key names for the session and volume values, read only by the accessors of this
     * class.
     */
    private String nameKey = "name";
    private String accessTokenKey = "access_token";
    private String refreshAccessTokenKey = "refresh_access_token";
    private String cVolumeKey = "cVolume";
    private String maxVolumeKey = "maxVolume";

    public AppPreferences(Context context){
        // Android returns the same cached preferences object for the same file name, so several
        // AppPreferences instances see each other's writes immediately; MODE_PRIVATE limits the
        // file to this app.
        preferences = context.getSharedPreferences("MySharedPreferences",
                Context.MODE_PRIVATE);
    }
    public void setOpenShow(int opens) {
        preferences.edit().putInt("openShow", opens).apply();
    }

    public int getOpenShow() {
        // Falls back to 2 only when nothing has been stored; a stored 0 is returned as 0, not
        // replaced by the fallback.
        return preferences.getInt("openShow", 2);
    }

    public void setBannerShow(int bans) {
        preferences.edit().putInt("bannerShow", bans).apply();
    }

    public int getBannerShow() {
        return preferences.getInt("bannerShow", 0);
    }

    public void setBannerPlacementId(String bannerId){
        // Stored under "tag2" rather than a key matching the method name, so anything reading the
        // raw file must use that exact string; "tag1" and "admobEnable" below work the same way.
        preferences.edit().putString("tag2", bannerId).apply();
    }
    public String getBannerPlacementId() {
        return preferences.getString("tag2","YOUR_BANNER_PLACEMENT_ID");
    }

    public void setCountCate(int id){
        preferences.edit().putInt("countcate", id).apply();
    }

    public int getCountCate() {
        return preferences.getInt("countcate",0);
    }

    public void setMoreAdShow(int value){
        preferences.edit().putInt("tag1", value).apply();
    }
    public int getMoreAdShow() {
        return preferences.getInt("tag1", 2);
    }
    public void setShowTab2(int showTab2Id){
        preferences.edit().putInt("showTab2", showTab2Id).apply();
    }
    public int getShowTab2() {
        return preferences.getInt("showTab2", 0);
    }

    public void setCountTrendingSearch(int count){
        preferences.edit().putInt("counttrendingsearch", count).apply();
    }

    public int getCountTrendingSearch() {
        // Defaults to 1, like getSearchHistory and the playlist-id, bookmark and history counters,
        // while many other int values here default to 0.
        return  preferences.getInt("counttrendingsearch", 1);
    }
    public void setSearchHistory(int search){
        preferences.edit().putInt("searchHistory", search).apply();
    }

    public int getSearchHistory() {
        return  preferences.getInt("searchHistory", 1);
    }
    /**
     * Serialises the whole list to one JSON string with Gson and replaces whatever was stored
     * before; there is no per-item update, so saving a changed playlist means passing the complete
     * list.
     */
    public void setPlaylist(ArrayList<VideoItem> playlists){

        Gson gson = new Gson();
        String json = gson.toJson(playlists);
        preferences.edit().putString("myPlaylistyt12", json).apply();
    }
    public ArrayList<VideoItem> getPlaylist() {
        // Returns null, not an empty list, when no playlist has ever been saved, so callers must
        // check for null.
        if (preferences.contains("myPlaylistyt12")) {
            String json = preferences.getString("myPlaylistyt12", null);
            Gson gson = new Gson();
            // Gson fills a VideoItem array and Arrays.asList gives a fixed-size view of it;
            // copying that into a new ArrayList lets callers add and remove items.
            List<VideoItem> playlists = Arrays.asList(gson.fromJson(json, VideoItem[].class));
            return new ArrayList<VideoItem>(playlists);
        }else{
            return null;
        }
    }
    public void setFloatingSize(int value){
        preferences.edit().putInt("floatingSize", value).apply();
    }
    public int getFloatingSize() {
        return preferences.getInt("floatingSize", 1);
    }

    public void setDevStore(String value){
        preferences.edit().putString("devStore", value).apply();
    }
    public String getDevStore() {
        return preferences.getString("devStore", "music");
    }
    public void setInterstitialId(String value){
        preferences.edit().putString("intertials", value).apply();
    }
    public String getInterstitialId()
    {
        return preferences.getString("intertials","YOUR_INTERSTITIAL_PLACEMENT_ID");
    }
    public void setAdsSearchClicked(int value){
        preferences.edit().putInt("adsSearchclicked", value).apply();
    }
    public int getAdsSearchClicked()
    {
        return preferences.getInt("adsSearchclicked", 0);
    }
    public void setFloatEnabled(int value){
        preferences.edit().putInt("floatEn", value).apply();
    }
    public int getFloatEnabled()
    {
        return preferences.getInt("floatEn",0);
    }

    public void setColored(boolean value){
        preferences.edit().putBoolean("colored", value).apply();
    }
    public boolean isColored()
    {
        return preferences.getBoolean("colored",false);
    }
    public void setActivityRunning(boolean value){
        preferences.edit().putBoolean("activityRuning", value).apply();
    }
    public boolean isActivityRunning()
    {
        return preferences.getBoolean("activityRuning",false);
    }

    public void setFloatStatus(int value){
        preferences.edit().putInt("floatStatus", value).apply();
    }
    public int getFloatStatus()
    {
        return preferences.getInt("floatStatus",0);
    }

    public void setCadsFloatSetting(int value){
        preferences.edit().putInt("cadsFloatsetting", value).apply();
    }
    public int getCadsFloatSetting()
    {
        return preferences.getInt("cadsFloatsetting",0);
    }

    public void setSearchCount(int count){
        preferences.edit().putInt("searchCount", count).apply();
    }
    public int getSearchCount()
    {
        return preferences.getInt("searchCount",0);
    }
    public void setCategoryAdShow(int value){
        preferences.edit().putInt("admobEnable", value).apply();
    }
    public int getCategoryAdShow()
    {
        return preferences.getInt("admobEnable",2);
    }
    public void setIsDown(int value){
        preferences.edit().putInt("isDown", value).apply();
    }
    public int getIsDown()
    {
        return preferences.getInt("isDown",0);
    }
    public void setIsHd(int value){
        preferences.edit().putInt("IsHD", value).apply();
    }
    public int getIsHd()
    {
        return preferences.getInt("IsHD",0);
    }

    public void setCountPlaylistId(int count){
        preferences.edit().putInt("countPlaylistId", count).apply();
    }
    public int getCountPlaylistId()
    {
        return preferences.getInt("countPlaylistId",1);
    }

    public void setCountBookmark(int count){
        preferences.edit().putInt("countBookmark", count).apply();
    }
    public int getCountBookmark()
    {
        return preferences.getInt("countBookmark",1);
    }
    public void setCountHistory(int count){
        preferences.edit().putInt("countHistory", count).apply();
    }
    public int getCountHistory()
    {
        return preferences.getInt("countHistory",1);
    }
    public void setYoutubeApiKey(String value){
        preferences.edit().putString("youtube_api_key", value).apply();
    }
    public String getYoutubeApiKey()
    {
        // The setter stores the string unchanged; this getter passes the stored string, or the
        // comma-separated default when the key is absent, to AppUtils.pickRandom and returns that
        // result instead of the raw stored value.
        return AppUtils.pickRandom(preferences.getString("youtube_api_key", "YOUR_YOUTUBE_API_KEY_1,YOUR_YOUTUBE_API_KEY_2,YOUR_YOUTUBE_API_KEY_3,YOUR_YOUTUBE_API_KEY_4,YOUR_YOUTUBE_API_KEY_5,YOUR_YOUTUBE_API_KEY_6,YOUR_YOUTUBE_API_KEY_7"));

    }
    public void setRandom(boolean value){
        preferences.edit().putBoolean("isRandom", value).apply();
    }
    public boolean isRandom()
    {
        return preferences.getBoolean("isRandom",false);
    }
    public void setRepeat(int value){
        // Stored as an int, unlike the boolean random flag above, and read back as 0 when unset.
        preferences.edit().putInt("isRepeat", value).apply();
    }
    public int getRepeat()
    {
        return preferences.getInt("isRepeat",0);
    }
    public void setStrSeparatorYt(String value){
        preferences.edit().putString("strSeparatorYT", value).apply();
    }

    public void setInfo(String value){
        preferences.edit().putString("info", value).apply();
    }

    public void setOnlyMusic(boolean value){
        preferences.edit().putBoolean("mOnly", value).apply();
    }
    public boolean isOnlyMusic()
    {
        return preferences.getBoolean("mOnly",false);
    }

    public void setTimeSleep(int value){
        preferences.edit().putInt(timeSleepKey, value).apply();
    }
    public int getTimeSleep()
    {
        return preferences.getInt(timeSleepKey, 1800000);
    }

    public boolean isEnableSleep()
    {
        return preferences.getBoolean(enableSleepKey,false);
    }
    public void setEnableSleep(boolean value){
        preferences.edit().putBoolean(enableSleepKey, value).apply();
    }

    public boolean isServices()
    {
        return preferences.getBoolean(servicesKey,false);
    }
    public void setServices(boolean value){
        preferences.edit().putBoolean(servicesKey, value).apply();
    }

    public boolean isScreenOff()
    {
        return preferences.getBoolean(screenOffKey,false);
    }
    public void setScreenOff(boolean value){
        preferences.edit().putBoolean(screenOffKey, value).apply();
    }
    public void setSignInRunning(boolean value){
        preferences.edit().putBoolean("signInRunning", value).apply();
    }
    public boolean isSignInRunning()
    {
        return preferences.getBoolean("signInRunning",false);
    }

    public void setConnected(boolean value){
        preferences.edit().putBoolean("connected", value).apply();
    }
    public boolean isConnected()
    {
        return preferences.getBoolean("connected",false);
    }
    public void setName(String value){
        preferences.edit().putString(nameKey, value).apply();
    }
    public String getName()
    {
        // Returns the empty string when unset, the same value clearSession writes, so a cleared
        // session and one that was never started read the same.
        return preferences.getString(nameKey,"");
    }
    public void setAccessToken(String value){
        preferences.edit().putString(accessTokenKey, value).apply();
    }
    public String getAccessToken()
    {
        // Empty string rather than null when no token is stored, so callers test for emptiness
        // rather than null.
        return preferences.getString(accessTokenKey,"");
    }
    public void setRefreshAccessToken(String value){
        preferences.edit().putString(refreshAccessTokenKey, value).apply();
    }
    public String getRefreshAccessToken()
    {
        return preferences.getString(refreshAccessTokenKey,"");
    }
    /**
     * The access token, name and refresh token become empty strings and the connected flag becomes
     * false, each through its own setter and its own apply().
     */
    public void clearSession(){
        setAccessToken("");
        setName("");
        setRefreshAccessToken("");
        setConnected(false);
    }
    public void setCVolume(int value){
        preferences.edit().putInt(cVolumeKey, value).apply();
    }
    public int getCVolume()
    {
        // Current and maximum volume both read back as 0 when unset, so an unset value and a
        // stored 0 cannot be told apart.
        return preferences.getInt(cVolumeKey,0);
    }

    public void setMaxVolume(int value){
        preferences.edit().putInt(maxVolumeKey, value).apply();
    }
    public int getMaxVolume()
    {
        return preferences.getInt(maxVolumeKey,0);
    }
}
