/*
 * Wraps the YouTube Data API v3 calls for the signed-in account: playlists, watch later, uploads,
 * likes and subscriptions, plus removing rows and subscribing. Public methods build an HttpUrl,
 * fetch through firstPage or nextPage, and map the JSON page into VideoObject, VideoItem or
 * ChannelObject lists. firstPage records the listing kind and URL, and fetchPage stores the next
 * page token and total. nextPage only continues the same kind, so a load call must come before its
 * matching load-more call. All HTTP goes through execute, which turns every failure into null, and
 * the mappers turn null into an empty list.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.video.floating.play.object.ChannelObject;
import com.video.floating.play.object.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Reads and changes the signed-in account's YouTube lists with its access token.
 * Every call is synchronous (callers run it off the UI thread), never returns a null list, and keeps the paging
 * state of this instance's current listing (one listing per screen).
 */
public class PlaylistRepository {

    private static final String API = "https://www.googleapis.com/youtube/v3/";
    private static final int PAGE_SIZE = 20;
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client is shared by every instance, so OkHttp pools connections across screens.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    private Context context;
    private final AppPreferences prefs;

    // paging state of the current listing
    private String listing;
    /**
     * Base URL of the current listing without pageToken; nextPage adds the token to it.
     */
    private HttpUrl listingUrl;
    /**
     * Null before any load and after the last page, which ends paging.
     */
    private String nextPageToken;
    /**
     * Total from the last fetched page's pageInfo; it is 0 after a reset or when the field is
     * absent.
     */
    private int totalResults;

    public PlaylistRepository(Context context) {
        this.context = context;
        this.prefs = new AppPreferences(context);
    }

    /** All of the account's playlists (every page), for the cache. Leaves the paging state alone. */
    public synchronized ArrayList<VideoItem> getPlaylistItems() {
        ArrayList<VideoItem> all = new ArrayList<>();
        // Pages of 50 keep the request count low: 120 playlists take three requests (50, 50 and
        // 20).
        HttpUrl base = myPlaylistsUrl(50);
        String token = null;
        do {
            HttpUrl url = token == null ? base : base.newBuilder().addQueryParameter("pageToken", token).build();
            // A failed page stops the loop, and the playlists gathered so far are returned.
            JSONObject page = execute(new Request.Builder().url(url));
            if (page == null) {
                break;
            }
            all.addAll(toPlaylists(page));
            // An empty token becomes null, which ends the do-while.
            token = emptyToNull(page.optString("nextPageToken"));
        } while (token != null);
        return all;
    }

    public synchronized ArrayList<VideoItem> loadPlaylists() {
        // Starts a new playlists listing, replacing the paging state of any other listing.
        return toPlaylists(firstPage("playlists", myPlaylistsUrl(PAGE_SIZE)));
    }

    public synchronized ArrayList<VideoItem> loadMorePlaylists() {
        return toPlaylists(nextPage("playlists"));
    }

    public synchronized ArrayList<VideoObject> getWatchLaterVideos() {
        return relatedPlaylistVideos("watchLater");
    }

    public synchronized ArrayList<VideoObject> getUploadedVideos() {
        return relatedPlaylistVideos("uploads");
    }

    public synchronized ArrayList<VideoObject> getLikedVideos() {
        HttpUrl url = api("videos").addQueryParameter("part", "snippet,contentDetails,statistics")
                .addQueryParameter("myRating", "like")
                .addQueryParameter("maxResults", String.valueOf(PAGE_SIZE)).build();
        return toVideos(firstPage("likes", url));
    }

    public synchronized ArrayList<VideoObject> getMoreWatchLaterVideos() {
        // Watch-later rows are playlist items, so they need withDetails. Likes come from /videos
        // directly and use toVideos.
        return withDetails(nextPage("watchLater"));
    }

    public synchronized ArrayList<VideoObject> getMoreUploadedVideos() {
        return withDetails(nextPage("uploads"));
    }

    public synchronized ArrayList<VideoObject> getMoreLikedVideos() {
        return toVideos(nextPage("likes"));
    }

    /** Removes a row of the account list shown by VideoYoutubeActivity: a playlist item, or else a like. */
    public synchronized boolean removeFromPlaylist(VideoObject video) {
        if (video == null) {
            return false;
        }
        // A playlistItem id means the row came from a playlist listing, so it is deleted. Without
        // one, the row is treated as a like and the rating is cleared.
        if (!TextUtils.isEmpty(video.getPlaylistItemId())) {
            return removeVideo(video);
        }
        HttpUrl url = api("videos/rate").addQueryParameter("id", video.getVideoId())
                .addQueryParameter("rating", "none").build();
        // The rate call carries its arguments in the query, so the POST body is empty. Any 2xx
        // counts as success, including an empty body mapped to {}.
        return execute(new Request.Builder().url(url).post(RequestBody.create(null, new byte[0]))) != null;
    }

    public synchronized ArrayList<VideoObject> getPlaylistVideos(String playlistId) {
        return withDetails(firstPage("playlist", playlistItemsUrl(playlistId)));
    }

    public synchronized ArrayList<VideoObject> loadMoreVideos() {
        return withDetails(nextPage("playlist"));
    }

    public synchronized boolean removeVideo(VideoObject video) {
        if (video == null || TextUtils.isEmpty(video.getPlaylistItemId())) {
            return false;
        }
        HttpUrl url = api("playlistItems").addQueryParameter("id", video.getPlaylistItemId()).build();
        // A 2xx with an empty body becomes an empty object, so any non-null result means the
        // DELETE succeeded.
        return execute(new Request.Builder().url(url).delete()) != null;
    }

    public synchronized ArrayList<ChannelObject> getSubscriptions() {
        HttpUrl url = api("subscriptions").addQueryParameter("part", "snippet,contentDetails")
                .addQueryParameter("mine", "true")
                .addQueryParameter("maxResults", String.valueOf(PAGE_SIZE)).build();
        return toChannels(firstPage("subscriptions", url));
    }

    public synchronized ArrayList<ChannelObject> getMoreSubscriptions() {
        return toChannels(nextPage("subscriptions"));
    }

    /**
     * Refers to the last page fetched by firstPage or nextPage; resetListing zeroes it whenever a
     * new listing starts.
     */
    public synchronized int getTotalResults() {
        return totalResults;
    }

    /** Looks the channel up among the account's subscriptions; on a hit the subscription id goes on the video. */
    public synchronized boolean isSubscribed(VideoObject video) {
        if (video == null || TextUtils.isEmpty(video.getChannelId())) {
            return false;
        }
        HttpUrl url = api("subscriptions").addQueryParameter("part", "id").addQueryParameter("mine", "true")
                .addQueryParameter("forChannelId", video.getChannelId()).build();
        JSONObject result = execute(new Request.Builder().url(url));
        // Any match means subscribed. The first item's id is stored on the video so it can later
        // be passed to unsubscribe.
        JSONArray items = result == null ? null : result.optJSONArray("items");
        if (items == null || items.length() == 0) {
            return false;
        }
        video.setSubscriptionId(items.optJSONObject(0).optString("id"));
        return true;
    }

    public synchronized boolean subscribe(VideoObject video) {
        if (video == null || TextUtils.isEmpty(video.getChannelId())) {
            return false;
        }
        try {
            JSONObject resourceId = new JSONObject().put("kind", "youtube#channel")
                    .put("channelId", video.getChannelId());
            JSONObject body = new JSONObject().put("snippet", new JSONObject().put("resourceId", resourceId));
            HttpUrl url = api("subscriptions").addQueryParameter("part", "snippet").build();
            JSONObject result = execute(new Request.Builder().url(url)
                    .post(RequestBody.create(JSON_TYPE, body.toString())));
            // A created subscription comes back with its id, so a missing id is treated as
            // failure.
            if (result == null || TextUtils.isEmpty(result.optString("id"))) {
                return false;
            }
            video.setSubscriptionId(result.optString("id"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean unsubscribe(String subscriptionId) {
        if (TextUtils.isEmpty(subscriptionId)) {
            return false;
        }
        HttpUrl url = api("subscriptions").addQueryParameter("id", subscriptionId).build();
        return execute(new Request.Builder().url(url).delete()) != null;
    }

    // ---- listings and paging ----

    private ArrayList<VideoObject> relatedPlaylistVideos(String kind) {
        // Works in two steps: the channel's contentDetails give the related playlist id for kind,
        // and then that playlist's items are listed.
        HttpUrl channelUrl = api("channels").addQueryParameter("part", "contentDetails")
                .addQueryParameter("mine", "true").build();
        JSONObject channels = execute(new Request.Builder().url(channelUrl));
        JSONArray items = channels == null ? null : channels.optJSONArray("items");
        JSONObject related = items == null || items.length() == 0 ? null
                : items.optJSONObject(0).optJSONObject("contentDetails").optJSONObject("relatedPlaylists");
        String playlistId = related == null ? "" : related.optString(kind);
        if (TextUtils.isEmpty(playlistId)) {
            // The listing still resets, so a later load-more for this kind returns nothing instead
            // of continuing an older listing.
            resetListing(kind, null);
            return new ArrayList<>();
        }
        return withDetails(firstPage(kind, playlistItemsUrl(playlistId)));
    }

    private JSONObject firstPage(String kind, HttpUrl url) {
        // The reset comes before the fetch, so a failed first page leaves no token and load-more
        // stays empty.
        resetListing(kind, url);
        return fetchPage(url);
    }

    /** The next page of the current listing, or null at its end (never page 1 again). */
    private JSONObject nextPage(String kind) {
        // A different kind means another listing has started since, and continuing would mix
        // pages. A missing token means the last page was already reached.
        if (!kind.equals(listing) || listingUrl == null || nextPageToken == null) {
            return null;
        }
        return fetchPage(listingUrl.newBuilder().addQueryParameter("pageToken", nextPageToken).build());
    }

    private void resetListing(String kind, HttpUrl url) {
        listing = kind;
        listingUrl = url;
        nextPageToken = null;
        totalResults = 0;
    }

    private JSONObject fetchPage(HttpUrl url) {
        JSONObject page = execute(new Request.Builder().url(url));
        if (page != null) {
            // Only a successful page updates the token and total. A failed load-more keeps the old
            // token, so it can be retried.
            nextPageToken = emptyToNull(page.optString("nextPageToken"));
            JSONObject info = page.optJSONObject("pageInfo");
            totalResults = info == null ? 0 : info.optInt("totalResults");
        }
        return page;
    }

    private HttpUrl myPlaylistsUrl(int maxResults) {
        return api("playlists").addQueryParameter("part", "snippet,contentDetails").addQueryParameter("mine", "true")
                .addQueryParameter("maxResults", String.valueOf(maxResults)).build();
    }

    private HttpUrl playlistItemsUrl(String playlistId) {
        return api("playlistItems").addQueryParameter("part", "snippet,contentDetails")
                .addQueryParameter("playlistId", playlistId == null ? "" : playlistId)
                .addQueryParameter("maxResults", String.valueOf(PAGE_SIZE)).build();
    }

    // ---- mapping ----

    private static ArrayList<VideoItem> toPlaylists(JSONObject page) {
        ArrayList<VideoItem> list = new ArrayList<>();
        JSONArray items = page == null ? null : page.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            list.add(ChannelRepository.toPlaylist(items.optJSONObject(i)));
        }
        return list;
    }

    /** playlistItems rows (keeping each playlistItem id), completed by one /videos request for their details. */
    private ArrayList<VideoObject> withDetails(JSONObject page) {
        ArrayList<VideoObject> list = new ArrayList<>();
        JSONArray items = page == null ? null : page.optJSONArray("items");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = ChannelRepository.path(item, "snippet");
            VideoObject video = new VideoObject();
            // The playlistItem id is kept because removeVideo deletes by that id, not by the video
            // id.
            video.setPlaylistItemId(item.optString("id"));
            // contentDetails.videoId is preferred, with snippet.resourceId.videoId as the
            // fallback.
            String videoId = ChannelRepository.path(item, "contentDetails").optString("videoId",
                    ChannelRepository.path(snippet, "resourceId").optString("videoId"));
            video.setVideoId(videoId);
            video.setTitle(snippet.optString("title"));
            // The videoOwner fields are preferred, with channelTitle and channelId as the fallback
            // when they are absent.
            video.setAuthor(snippet.optString("videoOwnerChannelTitle", snippet.optString("channelTitle")));
            video.setChannelId(snippet.optString("videoOwnerChannelId", snippet.optString("channelId")));
            video.setThumbnailUrl(ChannelRepository.thumbnail(snippet));
            video.setPublishedAt(snippet.optString("publishedAt"));
            list.add(video);
            // Video ids are comma-joined, so three rows give "a,b,c" for a single /videos request.
            ids.append(ids.length() == 0 ? "" : ",").append(videoId);
        }
        // No rows means no details request is made.
        if (list.isEmpty()) {
            return list;
        }
        HttpUrl url = api("videos").addQueryParameter("part", "snippet,contentDetails,statistics")
                .addQueryParameter("id", ids.toString()).build();
        Map<String, VideoObject> details = new HashMap<>();
        // If the details request fails, toVideos receives null and returns an empty list, so the
        // rows keep their snippet values.
        for (VideoObject detail : toVideos(execute(new Request.Builder().url(url)))) {
            details.put(detail.getVideoId(), detail);
        }
        // Rows are matched by video id. A row the details answer lacks keeps the values taken from
        // the playlistItem snippet.
        for (VideoObject video : list) {
            VideoObject detail = details.get(video.getVideoId());
            if (detail != null) {
                video.setTitle(detail.getTitle());
                video.setAuthor(detail.getAuthor());
                video.setChannelId(detail.getChannelId());
                video.setThumbnailUrl(detail.getThumbnailUrl());
                video.setPublishedAt(detail.getPublishedAt());
                video.setDuration(detail.getDuration());
                video.setViewCount(detail.getViewCount());
            }
        }
        return list;
    }

    private static ArrayList<VideoObject> toVideos(JSONObject page) {
        ArrayList<VideoObject> list = new ArrayList<>();
        JSONArray items = page == null ? null : page.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            list.add(ChannelRepository.toVideo(items.optJSONObject(i)));
        }
        return list;
    }

    /** Subscription rows, completed by one /channels request for counts and banner. */
    private ArrayList<ChannelObject> toChannels(JSONObject page) {
        ArrayList<ChannelObject> list = new ArrayList<>();
        JSONArray items = page == null ? null : page.optJSONArray("items");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = ChannelRepository.path(item, "snippet");
            ChannelObject channel = new ChannelObject();
            // A subscription row names the subscribed channel in resourceId, and that id keys the
            // /channels lookup.
            channel.setId(ChannelRepository.path(snippet, "resourceId").optString("channelId"));
            channel.setName(snippet.optString("title"));
            channel.setThumbnailUrl(ChannelRepository.thumbnail(snippet));
            // The item count from contentDetails is only a first value; it is replaced by
            // statistics.videoCount when the channel lookup supplies one.
            channel.setVideoCount(ChannelRepository.path(item, "contentDetails").optLong("totalItemCount"));
            list.add(channel);
            ids.append(ids.length() == 0 ? "" : ",").append(channel.getId());
        }
        if (list.isEmpty()) {
            return list;
        }
        HttpUrl url = api("channels").addQueryParameter("part", "statistics,brandingSettings")
                .addQueryParameter("id", ids.toString()).build();
        JSONObject result = execute(new Request.Builder().url(url));
        JSONArray found = result == null ? null : result.optJSONArray("items");
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; found != null && i < found.length(); i++) {
            byId.put(found.optJSONObject(i).optString("id"), found.optJSONObject(i));
        }
        for (ChannelObject channel : list) {
            JSONObject detail = byId.get(channel.getId());
            if (detail != null) {
                JSONObject statistics = ChannelRepository.path(detail, "statistics");
                channel.setSubscriberCount(statistics.optLong("subscriberCount"));
                channel.setVideoCount(statistics.optLong("videoCount", channel.getVideoCount()));
                JSONObject image = ChannelRepository.path(ChannelRepository.path(detail, "brandingSettings"), "image");
                // The mobile banner is preferred, falling back to the external banner URL.
                channel.setBannerUrl(image.optString("bannerMobileImageUrl", image.optString("bannerExternalUrl")));
            }
        }
        return list;
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    // ---- HTTP ----

    private static HttpUrl.Builder api(String path) {
        // API ends with a slash, so path is appended as given, for example "videos/rate".
        return HttpUrl.parse(API + path).newBuilder();
    }

    /**
     * Sends the request with the account's Bearer token.
     * Returns the JSON body of a 2xx answer (an empty object for 204), or null on any failure.
     */
    private JSONObject execute(Request.Builder request) {
        try {
            Response response = send(request);
            try {
                // Any non-2xx answer gives null, the same as a network failure, so callers cannot
                // tell the two apart.
                if (!response.isSuccessful()) {
                    return null;
                }
                String body = response.body() == null ? "" : response.body().string();
                // An empty body becomes {}, so a successful DELETE or rate call is not mistaken
                // for a failure.
                return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            } finally {
                // The response is closed on every path, including the early null return and a JSON
                // parse error.
                response.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private Response send(Request.Builder request) throws java.io.IOException {
        // The token is read from preferences on every request, so a refreshed token takes effect
        // without a new instance.
        return CLIENT.newCall(request.header("Authorization", "Bearer " + prefs.getAccessToken()).build()).execute();
    }
}
