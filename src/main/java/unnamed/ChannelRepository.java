/*
 * Builds YouTube Data API requests, runs them through HttpHelper and turns the JSON into
 * VideoObject, ChannelObject and VideoItem lists. Each public listing call goes through firstPage,
 * which records the request and its kind. page then fetches it, replaces search and playlist-item
 * results with full video resources from a second videos request, and stores the next page token
 * and the total. The more-calls rebuild the stored request with that token through nextPage. The
 * synchronized methods keep one listing's request, kind and token together, and the volatile
 * fields let the getters read them from other threads.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.video.floating.play.object.ChannelObject;
import com.video.floating.play.object.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads YouTube lists with the API key: channels, search, category charts, playlists and their videos.
 * Every call is synchronous (callers run it off the UI thread) and returns an empty list on failure.
 * One instance keeps the paging state of its last first-page request: the "more" calls repeat that
 * request with its next page token, and return an empty list once there is no token.
 */
public class ChannelRepository {

    /**
     * The base of every request; fetch appends the query and the key.
     */
    static final String API = "https://www.googleapis.com/youtube/v3/";
    static final int MAX_RESULTS = 20;
    /**
     * The parts that toVideo reads: title and thumbnail, duration, and view count.
     */
    static final String VIDEO_PARTS = "part=snippet,contentDetails,statistics";

    /** What the last first-page request listed, so its next page is parsed the same way. */
    private static final int SEARCH = 1, CHART = 2, PLAYLIST_ITEMS = 3, PLAYLISTS = 4;

    private Context context;
    /**
     * Volatile because getNextPageToken and getTotalResults read these without taking the lock
     * that the listing calls hold.
     */
    private volatile String nextPageToken;
    private volatile int totalResults;
    /**
     * The last first-page request, without a token, kept so that nextPage can append one.
     */
    private String lastRequest;
    private int lastKind;

    public ChannelRepository(Context context) {
        this.context = context;
    }

    /**
     * The Genres grid: the channels that a channel search lists (no query), with their statistics.
     */
    public ArrayList<ChannelObject> getChannels() {
        ArrayList<ChannelObject> channels = new ArrayList<>();
        // Only the first 50 channels are used; this call neither reads nor changes the paging
        // state.
        JSONObject search = fetch("search?part=snippet&type=channel&maxResults=50");
        ArrayList<String> ids = new ArrayList<>();
        JSONArray items = items(search);
        for (int i = 0; i < items.length(); i++) {
            JSONObject id = items.optJSONObject(i).optJSONObject("id");
            String channelId = id == null ? "" : id.optString("channelId");
            if (!TextUtils.isEmpty(channelId)) ids.add(channelId);
        }
        if (ids.isEmpty()) return channels;
        // A second request fetches the channels by id in one batch, comma-joined and URL-encoded;
        // the rows keep the order of that answer, not the order of the search.
        JSONArray found = items(fetch("channels?part=snippet,statistics,brandingSettings&id="
                + encode(TextUtils.join(",", ids))));
        for (int i = 0; i < found.length(); i++) {
            channels.add(toChannel(found.optJSONObject(i)));
        }
        return channels;
    }

    public synchronized ArrayList<VideoObject> searchVideos(String query, int sortOrder) {
        // 1 sorts by date, 2 by view count, and any other value by relevance.
        String order = sortOrder == 1 ? "date" : sortOrder == 2 ? "viewCount" : "relevance";
        String request = "search?part=snippet&type=video&maxResults=" + MAX_RESULTS
                + "&q=" + encode(query) + "&order=" + order;
        // The preference adds a fixed category filter to every search.
        if (new AppPreferences(context).isOnlyMusic()) request += "&videoCategoryId=10";
        return videos(firstPage(request, SEARCH));
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    /** The next page of the last video listing (the search's, on SearchActivity). */
    public synchronized ArrayList<VideoObject> loadNextPage() {
        // After getPlaylists the last kind is PLAYLISTS, so this returns an empty list rather than
        // playlists parsed as videos.
        return videos(nextPage(SEARCH, CHART, PLAYLIST_ITEMS));
    }

    /** The most popular videos of a category; "0" is "All" (no category filter). */
    public synchronized ArrayList<VideoObject> getCategoryVideos(String categoryId) {
        String request = "videos?" + VIDEO_PARTS + "&chart=mostPopular&maxResults=" + MAX_RESULTS;
        // An empty id is treated like "0".
        if (!TextUtils.isEmpty(categoryId) && !"0".equals(categoryId)) {
            request += "&videoCategoryId=" + encode(categoryId);
        }
        // Chart answers are already video resources, so page uses them as they are.
        return videos(firstPage(request, CHART));
    }

    public synchronized ArrayList<VideoObject> getMoreVideos() {
        return loadNextPage();
    }

    /** The videos of a playlist (also a channel's uploads, through its UU playlist id). */
    public synchronized ArrayList<VideoObject> getGenreVideos(String playlistId) {
        String request = "playlistItems?part=snippet,contentDetails&maxResults=" + MAX_RESULTS
                + "&playlistId=" + encode(playlistId);
        return videos(firstPage(request, PLAYLIST_ITEMS));
    }

    public synchronized ArrayList<VideoObject> loadMoreVideos() {
        return loadNextPage();
    }

    /** A channel's playlists, as VideoItem rows: title, channel, item count ("duration"). */
    public synchronized ArrayList<VideoItem> getPlaylists(String channelId) {
        String request = "playlists?part=snippet,contentDetails&maxResults=" + MAX_RESULTS
                + "&channelId=" + encode(channelId);
        // Playlist resources are parsed as they come; page does no second lookup for them.
        return playlists(firstPage(request, PLAYLISTS));
    }

    public synchronized ArrayList<VideoItem> loadMorePlaylists() {
        return playlists(nextPage(PLAYLISTS));
    }

    /** pageInfo.totalResults of the current listing. */
    public int getTotalResults() {
        return totalResults;
    }

    private JSONObject firstPage(String request, int kind) {
        lastRequest = request;
        lastKind = kind;
        // These are cleared before the fetch, so a failed first page leaves no token and the
        // more-calls return empty lists.
        nextPageToken = null;
        totalResults = 0;
        return page(request, kind);
    }

    /** Repeats the last request with the page token, if it listed one of the kinds; else null. */
    private JSONObject nextPage(int... kinds) {
        boolean matches = false;
        // Example: loadNextPage passes SEARCH, CHART and PLAYLIST_ITEMS; if the last listing was
        // PLAYLISTS, none of them match and null is returned.
        for (int kind : kinds) matches |= kind == lastKind;
        if (!matches || lastRequest == null || nextPageToken == null) return null;
        // The token goes after the stored request, which never holds one, so tokens do not pile up
        // from page to page.
        return page(lastRequest + "&pageToken=" + encode(nextPageToken), lastKind);
    }

    /** One page; on success it takes over the page token and total. A failed page keeps the state. */
    private JSONObject page(String request, int kind) {
        JSONObject json = fetch(request);
        // Search and playlist-item answers hold ids but not durations or view counts, so their
        // items are replaced by video resources.
        if (json != null && (kind == SEARCH || kind == PLAYLIST_ITEMS)) {
            JSONObject details = withDetails(json, kind);
            // A failed lookup fails the whole page and leaves the token and the total as they
            // were.
            if (details == null) return null;
            // The replacement object holds only items, so the paging fields are copied over from
            // the original answer.
            copy(json, "pageInfo", details);
            copy(json, "nextPageToken", details);
            json = details;
        }
        if (json == null) return null;
        JSONObject pageInfo = json.optJSONObject("pageInfo");
        // A missing pageInfo gives a total of 0, which makes the fragments' loadMore stop.
        totalResults = pageInfo == null ? 0 : pageInfo.optInt("totalResults");
        String token = json.optString("nextPageToken", null);
        // An absent or empty token becomes null, which ends paging.
        nextPageToken = TextUtils.isEmpty(token) ? null : token;
        return json;
    }

    /**
     * The videos' own resources (duration, views) for the ids that search or playlist items name, in
     * their order; null when that request fails.
     */
    private JSONObject withDetails(JSONObject json, int kind) {
        JSONArray items = items(json);
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Search items name the video under id.videoId, and playlist items under
            // contentDetails.videoId.
            String id = kind == SEARCH ? path(item, "id").optString("videoId")
                    : path(item, "contentDetails").optString("videoId");
            if (!TextUtils.isEmpty(id)) ids.add(id);
        }
        JSONArray details = new JSONArray();
        // With no ids, no request is made and the page gets an empty items array.
        if (!ids.isEmpty()) {
            JSONObject answer = fetch("videos?" + VIDEO_PARTS + "&id=" + encode(TextUtils.join(",", ids)));
            if (answer == null) return null;
            JSONArray found = items(answer);
            HashMap<String, JSONObject> byId = new HashMap<>();
            for (int i = 0; i < found.length(); i++) {
                // Keyed by id so the answers can be put back in the order of the first listing.
                byId.put(found.optJSONObject(i).optString("id"), found.optJSONObject(i));
            }
            for (String id : ids) {
                // Ids that the lookup did not return are dropped, so a page can hold fewer rows
                // than the listing; a repeated id appears each time it was listed.
                if (byId.containsKey(id)) details.put(byId.get(id));
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("items", details);
        } catch (Exception e) {
            // put only fails for a null name
        }
        return result;
    }

    private static void copy(JSONObject from, String name, JSONObject to) {
        try {
            if (from.has(name)) to.put(name, from.get(name));
        } catch (Exception e) {
            // has() was checked
        }
    }

    private ArrayList<VideoObject> videos(JSONObject json) {
        ArrayList<VideoObject> videos = new ArrayList<>();
        JSONArray items = items(json);
        for (int i = 0; i < items.length(); i++) {
            videos.add(toVideo(items.optJSONObject(i)));
        }
        return videos;
    }

    private ArrayList<VideoItem> playlists(JSONObject json) {
        ArrayList<VideoItem> playlists = new ArrayList<>();
        JSONArray items = items(json);
        for (int i = 0; i < items.length(); i++) {
            playlists.add(toPlaylist(items.optJSONObject(i)));
        }
        return playlists;
    }

    /** A YouTube video resource (snippet, contentDetails, statistics). */
    static VideoObject toVideo(JSONObject item) {
        // path never returns null, so a missing part yields empty strings and zeros rather than an
        // exception.
        JSONObject snippet = path(item, "snippet");
        VideoObject video = new VideoObject();
        video.setVideoId(item.optString("id"));
        video.setTitle(snippet.optString("title"));
        video.setAuthor(snippet.optString("channelTitle"));
        video.setChannelId(snippet.optString("channelId"));
        video.setPublishedAt(snippet.optString("publishedAt"));
        video.setThumbnailUrl(thumbnail(snippet));
        String duration = path(item, "contentDetails").optString("duration");
        // A duration that cannot be parsed becomes 0 instead of failing the whole page.
        try {
            video.setDuration(TextUtils.isEmpty(duration) ? 0 : TimeUtils.parseIsoDuration(duration));
        } catch (RuntimeException e) {
            video.setDuration(0);
        }
        video.setViewCount(path(item, "statistics").optLong("viewCount"));
        return video;
    }

    /** A YouTube channel resource (snippet, statistics, brandingSettings). */
    static ChannelObject toChannel(JSONObject item) {
        JSONObject snippet = path(item, "snippet");
        ChannelObject channel = new ChannelObject();
        channel.setId(item.optString("id"));
        channel.setName(snippet.optString("title"));
        channel.setThumbnailUrl(thumbnail(snippet));
        channel.setBannerUrl(path(path(item, "brandingSettings"), "image").optString("bannerExternalUrl"));
        channel.setSubscriberCount(path(item, "statistics").optLong("subscriberCount"));
        channel.setVideoCount(path(item, "statistics").optLong("videoCount"));
        return channel;
    }

    /** A YouTube playlist resource as a summary row. */
    static VideoItem toPlaylist(JSONObject item) {
        JSONObject snippet = path(item, "snippet");
        VideoItem playlist = new VideoItem();
        playlist.setId(item.optString("id"));
        // The row fields are reused: the HTML title holds the playlist title, the title holds its
        // channel, and the duration holds its item count.
        playlist.setHtmlTitle(snippet.optString("title"));
        playlist.setTitle(snippet.optString("channelTitle"));
        playlist.setSummary(snippet.optString("description"));
        playlist.setThumbnailUrl(thumbnail(snippet));
        playlist.setDuration(path(item, "contentDetails").optInt("itemCount"));
        return playlist;
    }

    static String thumbnail(JSONObject snippet) {
        JSONObject thumbnails = path(snippet, "thumbnails");
        // Tries the largest size first, and returns an empty string when none of the three has a
        // URL.
        for (String size : new String[]{"high", "medium", "default"}) {
            String url = path(thumbnails, size).optString("url");
            if (!TextUtils.isEmpty(url)) return url;
        }
        return "";
    }

    static JSONObject path(JSONObject json, String name) {
        // Returns an empty object for a null parent or a missing child, so calls can be chained,
        // as they are for the banner.
        JSONObject child = json == null ? null : json.optJSONObject(name);
        return child == null ? new JSONObject() : child;
    }

    private static JSONArray items(JSONObject json) {
        JSONArray items = json == null ? null : json.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    /** GET with a key from the settings; null when the answer is empty, not JSON or an error. */
    private JSONObject fetch(String request) {
        // The key is read from the settings on every request, so a change applies to the next
        // call.
        String url = API + request + "&key=" + encode(SettingsHelper.getYoutubeApiKey(context));
        String text = HttpHelper.fetchText(url);
        if (TextUtils.isEmpty(text)) return null;
        try {
            JSONObject json = new JSONObject(text);
            // An answer with an error member counts as a failure, the same as no answer at all.
            return json.has("error") ? null : json;
        } catch (Exception e) {
            return null;
        }
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty parameter; UTF-8 is always supported, so the catch
            // is not expected to run.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
