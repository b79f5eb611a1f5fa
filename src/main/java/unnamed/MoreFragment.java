/*
 * Builds a settings-style screen from four RecyclerView menus: account actions, local library,
 * about links and settings. Account rows send a sign-in broadcast while settings.isConnected() is
 * false, and otherwise open playlist screens or sign out. The first tap on the settings row runs
 * an interstitial ad flow (StartApp, Facebook or AdMob, chosen by a stored value) behind a shared
 * loading dialog, and each path of that flow ends in finishAdFlow. A broadcast receiver is
 * registered in initViews and unregistered in onDestroy, and it refreshes the account list on
 * login, logout and list-manager actions.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.video.floating.play.FavoriteActivity;
import com.video.floating.play.HistoryActivity;
import com.video.floating.play.MyPlaylistActivity;
import com.video.floating.play.MyplaylistYoutubeActivity;
import com.video.floating.play.R;
import com.video.floating.play.SubscribeYoutubeActivity;
import com.video.floating.play.VideoYoutubeActivity;

public class MoreFragment extends BaseFragment {

    /**
     * Container of the settings list, made visible in initSettingList.
     */
    View settingLayout ;
    private RecyclerView dataList;
    private RecyclerView accountList;
    private NavigationAdapter accountAdapter;
    private LibraryMenuAdapter dataAdapter;
    private RecyclerView aboutList;
    private AccountMenuAdapter aboutAdapter;
    private RecyclerView settingList ;
    private AccountMenuAdapter2 settingAdapter ;

    /**
     * Preferences wrapper created first in initViews; the click handlers and the ad flow read
     * login state, the ad choice and ids from it.
     */
    private AppPreferences settings;

    //AD
    private com.facebook.ads.InterstitialAd facebookAd = null;
    /**
     * Recreated on each AdMob attempt; the listener shows this same instance once it loads.
     */
    private com.google.android.gms.ads.InterstitialAd admobAd = null;
    /**
     * Created at the end of initViews; showLoading and hideLoading skip it while it is null.
     */
    private AlertDialog loadingDialog = null;

    @Override
    protected int getLayoutId() {
        return R.layout.more_fragment;
    }

    @Override
    protected void initViews(View view) {
        // Must come before the list setup, because the click listeners and openAboutItem read it.
        this.settings = new AppPreferences(this.activity);

        this.initAccountList(view);
        this.initDataList(view);
        this.initAboutList(view);
        this.initSettingList(view);
        // Paired with the unregisterReceiver call in onDestroy.
        this.registerActionReceiver();
        this.createLoadingDialog();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initAccountList(View view) {
        // Each of the four lists is set up the same way: adapter, fixed size, no nested scrolling,
        // a vertical LinearLayoutManager, then a click listener that switches on the row position.
        this.accountAdapter = new NavigationAdapter(this.activity);
        this.accountList = (RecyclerView) view.findViewById(R.id.recycleViewAccount);
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions;
        // nested scrolling is turned off so the list does not scroll separately from its parent.
        this.accountList.setHasFixedSize(true);
        this.accountList.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(this.activity);
        this.accountList.setLayoutManager(llm);
        this.accountList.setAdapter(this.accountAdapter);
        this.accountAdapter.setOnItemClickListener(new NavigationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The row's text becomes the playlist name passed to VideoYoutubeActivity for rows
                // 0 to 2.
                String title = MoreFragment.this.accountAdapter.getItem(position).toString();
                // While signed out, the sign-in-running flag is cleared before the row sends the
                // sign-in broadcast.
                if (!settings.isConnected()) {
                    settings.setSignInRunning(false);
                }
                // Every row first needs a connection: while signed out, each one sends the sign-in
                // broadcast. Signed in, rows 0-2 open a playlist by title, 3 and 4 open the user
                // playlist and subscription screens, and 5 broadcasts sign-out; other positions do
                // nothing.
                switch (position) {
                    case 0:
                        if(!settings.isConnected()){
                            // This fragment's own receiver does not listen for the sign-in action;
                            // it reacts only to the later login-success broadcast.
                            Intent intent = new Intent("action.music.ytfor.signin.account");
                            activity.sendBroadcast(intent);
                        }else{
                            openPlaylist(title);
                        }
                        break;
                    case 1:
                        if(!settings.isConnected()){
                            Intent intent = new Intent("action.music.ytfor.signin.account");
                            activity.sendBroadcast(intent);
                        }else{
                            openPlaylist(title);
                        }
                        break;
                    case 2:
                        if(!settings.isConnected()){
                            Intent intent = new Intent("action.music.ytfor.signin.account");
                            activity.sendBroadcast(intent);
                        }else{
                            openPlaylist(title);
                        }
                        break;
                    case 3:
                        if(!settings.isConnected()){
                            Intent intent = new Intent("action.music.ytfor.signin.account");
                            activity.sendBroadcast(intent);
                        }else{
                            Intent intent = new Intent(getActivity(), MyplaylistYoutubeActivity.class);
                            getActivity().startActivity(intent);
                        }
                        break;
                    case 4:
                        if(!settings.isConnected()){
                            Intent intent = new Intent("action.music.ytfor.signin.account");
                            activity.sendBroadcast(intent);
                        }else{
                            Intent intent = new Intent(getActivity(), SubscribeYoutubeActivity.class);
                            getActivity().startActivity(intent);
                        }
                        break;
                    case 5:
                        if(!settings.isConnected()){
                            Intent intent = new Intent("action.music.ytfor.signin.account");
                            activity.sendBroadcast(intent);
                        }else{
                            // Sign-out is requested by broadcast, and the list is refreshed when
                            // the logout-success broadcast arrives.
                            Intent intent = new Intent("action.music.ytfor.signout.account");
                            activity.sendBroadcast(intent);
                        }
                        break;
                }
            }

        });
    }

    /**
     * Starts VideoYoutubeActivity with the name under the "playlistName" extra.
     */
    public void openPlaylist(String name){
        Intent intent = new Intent(getActivity(), VideoYoutubeActivity.class);
        intent.putExtra("playlistName", name);
        getActivity().startActivity(intent);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initDataList(View view){
        this.dataAdapter = new LibraryMenuAdapter(this.activity);
        this.dataList = (RecyclerView) view.findViewById(R.id.recycleViewData);
        this.dataList.setHasFixedSize(true);
        this.dataList.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(this.activity);
        this.dataList.setLayoutManager(llm);
        this.dataList.setAdapter(this.dataAdapter);
        this.dataAdapter.setOnItemClickListener(new LibraryMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Rows 0, 1 and 2 open favorites, history and local playlists; the intent declared
                // in case 0 is reused by the later cases, which is legal because a switch body is
                // one scope.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(getActivity(), FavoriteActivity.class);
                        getActivity().startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(getActivity(),HistoryActivity.class);
                        getActivity().startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(getActivity(),MyPlaylistActivity.class);
                        getActivity().startActivity(intent);
                        break;
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initSettingList(View view){
        // Shown every time the view is built, with no condition.
        this.settingLayout = (View)view.findViewById(R.id.layoutSetting) ;
        this.settingLayout.setVisibility(View.VISIBLE);
        this.settingAdapter = new AccountMenuAdapter2(this.activity);
        this.settingList =  (RecyclerView) view.findViewById(R.id.recycleViewSetting);
        this.settingList.setHasFixedSize(true);
        this.settingList.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(this.activity);
        this.settingList.setLayoutManager(llm);
        this.settingList.setAdapter(this.settingAdapter);
        this.settingAdapter.setOnItemClickListener(new AccountMenuAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Row 0 enters the ad-gated settings flow; row 1 opens the sleep timer dialog
                // under the tag "datetimes".
                switch (position) {
                    case 0:
                        onSettingsClicked();
                        break;
                    case 1:
                        SleepTimerDialog sleepTimerDialog = new SleepTimerDialog();
                        sleepTimerDialog.show(getFragmentManager(), "datetimes");
                        break ;
                }
            }
        });


    }


    /**
     * End of the settings flow. It is reached directly, or after an ad closes or fails.
     */
    private void finishAdFlow() {
        AppUtils.showPlayerSizeDialog(activity);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initAboutList(View view) {

        this.aboutAdapter = new AccountMenuAdapter(this.activity);
        this.aboutList = (RecyclerView) view.findViewById(R.id.recycleViewAbout);
        this.aboutList.setHasFixedSize(true);
        this.aboutList.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(this.activity);
        this.aboutList.setLayoutManager(llm);
        this.aboutList.setAdapter(this.aboutAdapter);
        this.aboutAdapter.setOnItemClickListener(new AccountMenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                openAboutItem(position);
            }
        });
    }

    /**
     * Maps about rows: 0 opens this app's store page, 1 shares the same link, 2 sends feedback, 3
     * opens the developer page using settings.getDevStore(), and 4 shows the about dialog; other
     * positions do nothing.
     */
    public void openAboutItem(int pos){
        switch (pos) {
            case 0:
                // The link is built from the running package name, so it follows the application
                // id.
                AppUtils.openUrl(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                break;
            case 1:
                AppUtils.shareText(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                break;
            case 2:
                AppUtils.sendFeedback(activity);
                break;
            case 3:
                AppUtils.openUrl(activity, "https://play.google.com/store/apps/developer?id=" + this.settings.getDevStore());
                break;
            case 4:
                showAboutDialog();
        }
    }

    private void showAboutDialog() {
        // The dialog content is built in code: a vertical layout with the app name above the
        // version.
        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppCompatAlertDialogStyle));
        b.setTitle("About");
        TextView appName, version;

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not density-independent units, so their visible size
        // varies with screen density.
        linearLayout.setPadding(80, 50, 50, 0);

        appName = new TextView(activity);
        appName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        appName.setTextColor(Color.BLACK);
        // Text sizes are in scaled pixels, the default unit of setTextSize.
        appName.setTextSize(18);

        appName.setText(activity.getResources().getString(R.string.app_name));
        version = new TextView(activity);
        version.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        version.setTextColor(Color.BLACK);
        version.setTextSize(16);

        // If the package lookup fails, the version view stays without text and the dialog still
        // shows.
        try {
            version.setText("Version : " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        linearLayout.addView(appName);
        linearLayout.addView(version);
        b.setView(linearLayout);
        // A null listener still closes the dialog when Ok is tapped.
        b.setNegativeButton("Ok", null);
        b.create().show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from registerActionReceiver; without it the activity would keep
        // a receiver that points at this destroyed fragment.
        this.activity.unregisterReceiver(this.actionReceiver);
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        // Only these three actions reach the receiver, and each of them refreshes the account
        // list.
        filter.addAction("action.music.ytfor.set.data.list.manager");
        filter.addAction("action.music.ytfor.logout.account.success");
        filter.addAction("action.music.ytfor.login.success");
        this.activity.registerReceiver(this.actionReceiver, filter);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.music.ytfor.set.data.list.manager".equals(action)) {
                refreshAccounts();
            } else if ("action.music.ytfor.logout.account.success".equals(action)) {
                refreshAccounts();
            }else if ("action.music.ytfor.login.success".equals(action)) {
                refreshAccounts();
            }
        }
    };

    /**
     * Rebinds every account row so that the adapter's current items are redrawn after a login or
     * logout broadcast.
     */
    protected void refreshAccounts() {
        this.accountAdapter.notifyDataSetChanged();
    }

    /**
     * getMoreAdShow picks the source: 0 StartApp, 1 Facebook, 2 AdMob. Any other value skips the ad and
     * goes straight to finishAdFlow. The loading dialog goes up before each load.
     */
    private void showAds() {
        // getMoreAdShow is read again in each branch; with a value of 1 it is read twice before
        // the Facebook path starts.
        if (this.settings.getMoreAdShow() == 0) {
            this.showLoading();
            this.showStartAppAd();
        } else if (this.settings.getMoreAdShow() == 1) {
            this.showLoading();
            this.showFacebookAd();
        } else if (this.settings.getMoreAdShow() == 2) {
            this.showLoading();
            this.showAdMobAd();
        } else {
            this.finishAdFlow();
        }
    }

    /**
     * Reset to false before each StartApp load; adHidden continues the flow only while it is
     * false.
     */
    private boolean adFinished = false ;

    private void showStartAppAd() {
        adFinished = false ;
        // The app id comes from resources; auto interstitials and the splash ad are turned off so
        // the SDK adds no ads of its own.
        StartAppSDK.init(this.activity, this.getString(R.string.startapp_app_id), false);
        StartAppAd.disableAutoInterstitial();
        StartAppAd.disableSplash();
        final StartAppAd startAppAd = new StartAppAd(this.activity);
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad arg0) {
                // Shown straight from the load callback, so the ad appears as soon as it arrives.
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                        if(!adFinished){
                            adFinished = false ;
                            finishAdFlow();
                        }
                    }

                    @Override
                    public void adDisplayed(Ad ad) {
                        // The dialog closes once the ad is on screen, not when it loads.
                        hideLoading();
                    }

                    @Override
                    public void adClicked(Ad ad) {
                    }

                    // A loaded ad that cannot be shown still ends the flow, after the dialog is
                    // closed.
                    @Override
                    public void adNotDisplayed(Ad ad) {
                        hideLoading();
                        finishAdFlow();
                    }
                });
            }

            @Override
            public void onFailedToReceiveAd(Ad arg0) {
                // A load failure ends the flow the same way as an ad that was not displayed.
                hideLoading();
                finishAdFlow();
            }
        });
    }

    private void showFacebookAd() {
        // Any earlier Facebook ad is released before a new one replaces it.
        if (this.facebookAd != null) {
            this.facebookAd.destroy();
        }
        // The placement id is read from settings, not from resources.
        this.facebookAd = new com.facebook.ads.InterstitialAd(this.activity, this.settings.getInterstitialId());
        this.facebookAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                // Restores the floating player that was hidden in onAdLoaded, then ends the flow.
                activity.sendBroadcast(new Intent("action.it.com.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE"));
                finishAdFlow();
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError error) {
                // On error this ad is destroyed and StartApp is tried instead; the loading dialog
                // stays up until that path hides it.
                facebookAd.destroy();
                showStartAppAd();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                hideLoading();
                activity.sendBroadcast(new Intent("action.it.com.INTENT_HIDE_FLOATING_FOR_SHOW_ADS"));
                facebookAd.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }
        });
        // Loading is asynchronous, and results arrive through the listener above.
        this.facebookAd.loadAd();
    }

    private void showAdMobAd(){
        // showAds has already called this before this method runs, so on that path the dialog is
        // already up.
        showLoading();
        // Initializes the SDK with the app id from resources before each interstitial is created.
        MobileAds.initialize(activity, getString(R.string.admob_app_id));

        // A new interstitial is made on each call, so the load check in requestAdMobAd runs
        // against a fresh instance.
        this.admobAd = new com.google.android.gms.ads.InterstitialAd(this.activity);
        // The ad unit id comes from resources and is separate from the app id used for
        // initialization.
        this.admobAd.setAdUnitId(getString(R.string.admob_unitid_intertistial));
        this.admobAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                // The floating player comes back before the settings flow ends.
                activity.sendBroadcast(new Intent("action.it.com.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE"));
                finishAdFlow();
            }

            // The floating player is hidden before admobAd.show() is called.
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                hideLoading();
                activity.sendBroadcast(new Intent("action.it.com.INTENT_HIDE_FLOATING_FOR_SHOW_ADS"));
                admobAd.show();
            }

            // No broadcast was sent on this path, so the loading dialog closes and the flow goes on.
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                hideLoading();
                finishAdFlow();
            }
        });
        // Must follow setAdListener so that load callbacks reach the listener.
        this.requestAdMobAd();
    }

    /**
     * A request is built only when both admobAd.isLoading() and admobAd.isLoaded() return false. The three fixed
     * strings passed to addTestDevice(...) go into every request.
     */
    private void requestAdMobAd() {
        if (!this.admobAd.isLoading() && !this.admobAd.isLoaded()) {
            AdRequest request = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("5505BC2231AB107ADE148F0463315F45").addTestDevice("2F8B27387DD0ACBC48B47ABCB0508AF5").build();
            // loadAd is asynchronous; onAdLoaded or onAdFailedToLoad continues the flow.
            this.admobAd.loadAd(request);
        }
    }

    /**
     * Not cancelable, so the back key cannot close it while an ad loads; only hideLoading does.
     * The transparent window background leaves just the inflated view.
     */
    private void createLoadingDialog() {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.view_dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setCancelable(false);
        builder.setView(view);
        this.loadingDialog = builder.create();
        this.loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void showLoading() {
        // The null check covers calls made before createLoadingDialog has run.
        if (this.loadingDialog != null) {
            this.loadingDialog.show();
        }
    }

    private void hideLoading() {
        // The isShowing check makes repeated calls harmless, since several ad callbacks hide the
        // dialog.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * The ad runs only while the stored CadsFloatSetting is 0, and it is set to 1 first. For
     * example, the first tap reads 0, stores 1, shows ads and then the size dialog; later taps
     * read 1 and go straight to the size dialog.
     */
    public void onSettingsClicked() {
        if (this.settings.getCadsFloatSetting()==0) {
            this.settings.setCadsFloatSetting(1);
            this.showAds();
        } else {
            this.finishAdFlow();
        }
    }

}
