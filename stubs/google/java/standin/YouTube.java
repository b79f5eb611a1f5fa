// Stand-in for Google's servers used by the tests and the start: the YouTube Data API v3 part of GoogleServer.
// Every answer is computed from stubs/google/data.json and the changes earlier requests made (ratings, playlist
// items, subscriptions), in the JSON shapes of the real API.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

final class YouTube {
    private static final String SCOPE = "https://www.googleapis.com/auth/youtube";
    static final Gson GSON = new Gson();

    // data.json's records (read by Gson, field names as in the file)
    private static final class Data {
        List<Channel> channels;
        List<Video> videos;
        List<Playlist> playlists;
        User user;
    }

    private static final class Channel {
        String id, title, description = "", avatar, banner, publishedAt;
        long subscribers;
    }

    private static final class Video {
        String id, title, channel, category, publishedAt;
        int duration;
        long views;
    }

    private static final class Playlist {
        String id, channel, title, description = "", publishedAt, privacy = "public";
        List<String> items = new ArrayList<>(); // video ids in the file
        transient List<Item> entries = new ArrayList<>();
        transient boolean hidden, readOnly; // hidden: not among mine=true (LL, WL, UU); readOnly: LL and UU
    }

    private static final class User {
        String sub, name, given_name, family_name, email, picture, channel;
        List<String> likes, watchLater;
        List<Subscription> subscriptions;
    }

    private static final class Subscription {
        String id, channel, publishedAt;
    }

    /** A playlist item; its id encodes the playlist, the video and a serial. */
    private record Item(String id, String videoId, String addedAt) {
        Item(String playlistId, String videoId, String n, String addedAt) {
            this(Base64.getUrlEncoder().withoutPadding().encodeToString((playlistId + "." + videoId + "." + n).getBytes(UTF_8)), videoId, addedAt);
        }
    }

    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final List<Subscription> subscriptions;
    private final Set<String> subscribedAtStart = new HashSet<>(), dislikes = new LinkedHashSet<>();
    private final User user;
    private int serial;

    YouTube(String file) throws IOException {
        Data data = GSON.fromJson(Files.readString(Path.of(file)), Data.class);
        for (Channel c : data.channels) { // short records (the user's extra subscriptions): an avatar from the title
            if (c.avatar == null) c.avatar = "https://yt3.ggpht.com/standin/" + String.join("-", words(c.title)) + "=s88-c-k-c0x00ffffff-no-rj";
            channels.put(c.id, c);
        }
        data.videos.forEach(v -> videos.put(v.id, v));
        user = data.user;
        for (Playlist p : data.playlists) fill(p, p.items, Instant.parse(p.publishedAt), 1);
        // the account's own lists: liked videos (newest like first) and watch later
        Instant recently = Instant.parse(channels.get(user.channel).publishedAt).plus(2000, ChronoUnit.DAYS);
        fill(hidden("LL", channels.get(user.channel), "Liked videos", "private", true), user.likes, recently, -1);
        fill(hidden("WL", channels.get(user.channel), "Watch later", "private", false), user.watchLater, recently, -1);
        subscriptions = new ArrayList<>(user.subscriptions);
        subscriptions.forEach(s -> subscribedAtStart.add(s.channel));
    }

    /** The account's own LL and WL (private) or a channel's uploads: lists that mine=true does not show. */
    private static Playlist hidden(String id, Channel owner, String title, String privacy, boolean readOnly) {
        Playlist p = new Playlist();
        p.id = id;
        p.channel = owner.id;
        p.title = title;
        p.publishedAt = owner.publishedAt;
        p.privacy = privacy;
        p.hidden = true;
        p.readOnly = readOnly;
        return p;
    }

    /** Stores the playlist with its items; each added an hour after (step 1) or before (step -1) the one before. */
    private void fill(Playlist p, List<String> ids, Instant first, int step) {
        for (int i = 0; i < ids.size(); i++) {
            p.entries.add(new Item(p.id, ids.get(i), String.valueOf(i), first.plus(step * i, ChronoUnit.HOURS).toString()));
        }
        playlists.put(p.id, p);
    }

    /** The playlist with that id: a stored one, or a channel's uploads ("UU" + the channel id after "UC"). */
    private Playlist playlist(String id) {
        Channel c = id == null || !id.startsWith("UU") ? null : channels.get("UC" + id.substring(2));
        if (c == null) return id == null ? null : playlists.get(id);
        Playlist p = hidden(id, c, "Uploads from " + c.title, "public", true);
        uploads(c.id).forEach(v -> p.entries.add(new Item(id, v.id, "u", v.publishedAt)));
        return p;
    }

    private List<Video> uploads(String channelId) {
        return videos.values().stream().filter(v -> v.channel.equals(channelId))
                .sorted(Comparator.comparing((Video v) -> v.publishedAt).reversed()).collect(Collectors.toList());
    }

    private boolean visible(Playlist p, String scope) {
        return "public".equals(p.privacy) || scope != null && user.channel.equals(p.channel);
    }

    private Subscription findSubscription(String id, String channelId) {
        return subscriptions.stream().filter(s -> s.id.equals(id) || s.channel.equals(channelId)).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- requests

    /** Answers /youtube/v3/...; scope is null without a signed-in account. Null means 204 No Content. */
    JsonElement handle(GoogleServer.Request r, String scope) {
        // No quota is counted here, while the real API charges each call to the project's daily
        // quota and refuses with 403 quotaExceeded once it is used up.
        String call = r.method + " " + r.path.substring("/youtube/v3/".length());
        if (!call.startsWith("GET ") || call.equals("GET subscriptions") || "true".equals(r.get("mine")) || r.get("myRating") != null) {
            need(scope, !call.startsWith("GET "));
        } else if (scope == null && r.get("key") == null) {
            throw refuse(403, "forbidden", "The request is missing a valid API key.");
        } else if (scope == null && r.get("key").isBlank()) {
            throw refuse(400, "badRequest", "API key not valid. Please pass a valid API key.");
        }
        switch (call) {
            case "GET search": return search(r);
            case "GET videos": return videos(r, scope);
            case "GET playlists": return playlists(r, scope);
            case "GET playlistItems": return playlistItems(r, scope);
            case "GET channels": return channels(r, scope);
            case "GET subscriptions": return subscriptions(r);
            case "POST playlistItems": return insertItem(r, parts(r));
            case "POST subscriptions": return subscribe(r, parts(r));
            case "POST videos/rate": rate(r.get("id"), r.get("rating")); return null;
            case "DELETE playlistItems": deleteItem(r.get("id")); return null;
            case "DELETE subscriptions":
                if (subscriptions.remove(findSubscription(r.get("id"), null))) return null;
                throw refuse(404, "subscriptionNotFound", "The subscription that you are trying to delete cannot be found.");
            default: throw refuse(404, "notFound", "Not Found");
        }
    }

    /** An account is needed (401 without one), with a YouTube scope that allows reading or writing. */
    private static void need(String scope, boolean write) {
        if (scope == null) {
            throw refuse(401, "required", "Request is missing required authentication credential. "
                    + "Expected OAuth 2 access token, login cookie or other valid authentication credential.");
        }
        if (Arrays.stream(scope.split(" ")).noneMatch(s -> s.equals(SCOPE) || s.equals(SCOPE + ".force-ssl") || !write && s.equals(SCOPE + ".readonly"))) {
            throw refuse(403, "insufficientPermissions", "Request had insufficient authentication scopes.");
        }
    }

    /** Videos: q's words against the title's words; order relevance (words matched, then views), date, ... */
    private JsonObject search(GoogleServer.Request r) {
        Set<String> parts = parts(r), words = new LinkedHashSet<>(words(r.get("q")));
        String type = r.get("type"), category = r.get("videoCategoryId"), channel = r.get("channelId");
        if (category != null && !"video".equals(type)) {
            throw refuse(400, "invalidSearchFilter", "The request contains an invalid combination of search filters "
                    + "and/or restrictions. Note that you must set the type parameter to video if you set a value for "
                    + "the videoCategoryId parameter.");
        }
        if ("channel".equals(type)) { // channels with uploads: a word of q in the title (all without q), most subscribed first
            List<Channel> found = channels.values().stream().filter(c -> !uploads(c.id).isEmpty())
                    .filter(c -> words.isEmpty() || !Collections.disjoint(words, words(c.title)))
                    .sorted(Comparator.comparingLong((Channel c) -> -c.subscribers)).collect(Collectors.toList());
            return page("youtube#searchListResponse", found, r, true, c -> obj("kind", "youtube#searchResult",
                    "id", obj("kind", "youtube#channel", "channelId", c.id), "snippet", !parts.contains("snippet") ? null
                            : obj("publishedAt", c.publishedAt, "channelId", c.id, "title", c.title, "description", c.description,
                            "thumbnails", avatars(c), "channelTitle", c.title, "liveBroadcastContent", "none", "publishTime", c.publishedAt)));
        }
        Map<Video, Long> score = new HashMap<>();
        videos.values().forEach(v -> score.put(v, words.stream().filter(words(v.title)::contains).count()));
        // Only videos are found when type is absent or also names other kinds, and type=playlist
        // finds nothing, whereas the real API mixes in channels and playlists unless type narrows
        // the search.
        List<Video> hits = videos.values().stream().filter(v -> (type == null || type.contains("video"))
                && (words.isEmpty() || score.get(v) > 0) && (category == null || category.equals(v.category))
                && (channel == null || channel.equals(v.channel))).collect(Collectors.toList());
        Comparator<Video> byViews = Comparator.comparingLong((Video v) -> v.views).reversed();
        // order=rating sorts by views here, the same as viewCount, whereas the real API sorts by
        // the videos' ratings.
        Map<String, Comparator<Video>> orders = Map.of("viewCount", byViews, "rating", byViews,
                "relevance", Comparator.comparing((Video v) -> -score.get(v)).thenComparing(byViews),
                "date", Comparator.comparing((Video v) -> v.publishedAt).reversed(),
                "title", Comparator.comparing((Video v) -> v.title.toLowerCase(Locale.ROOT)));
        String order = r.get("order") == null ? "relevance" : r.get("order");
        if (!orders.containsKey(order)) throw invalid("order", order);
        hits.sort(orders.get(order));
        JsonObject out = page("youtube#searchListResponse", hits, r, true, v -> obj("kind", "youtube#searchResult",
                "id", obj("kind", "youtube#video", "videoId", v.id), "snippet", !parts.contains("snippet") ? null
                        : snippet(v, "liveBroadcastContent", "none", "publishTime", v.publishedAt)));
        out.addProperty("regionCode", "US");
        return out;
    }

    private JsonObject videos(GoogleServer.Request r, String scope) {
        Set<String> parts = parts(r);
        String filter = filter(r, "id", "chart", "myRating"), category = r.get("videoCategoryId"), rating = r.get("myRating");
        List<Video> list = new ArrayList<>();
        if (filter.equals("id")) {
            Arrays.stream(r.get("id").split(",")).map(String::trim).filter(videos::containsKey).map(videos::get).forEach(list::add);
        } else if (filter.equals("chart")) {
            if (!"mostPopular".equals(r.get("chart"))) throw invalid("chart", r.get("chart"));
            videos.values().stream().filter(v -> category == null || category.equals(v.category)).forEach(list::add);
            list.sort(Comparator.comparingLong((Video v) -> v.views).reversed());
        } else {
            need(scope, false);
            if (!rating.equals("like") && !rating.equals("dislike")) throw invalid("myRating", rating);
            if (rating.equals("like")) playlists.get("LL").entries.forEach(it -> list.add(videos.get(it.videoId())));
            if (rating.equals("dislike")) dislikes.forEach(id -> list.add(videos.get(id)));
        }
        return page("youtube#videoListResponse", list, r, !filter.equals("id"), v -> obj("kind", "youtube#video", "id", v.id,
                "snippet", !parts.contains("snippet") ? null : snippet(v, "categoryId", v.category,
                        "liveBroadcastContent", "none", "localized", obj("title", v.title, "description", "")),
                "contentDetails", !parts.contains("contentDetails") ? null : obj("duration", duration(v.duration),
                        "dimension", "2d", "definition", "hd", "caption", "false", "licensedContent", true, "projection", "rectangular"),
                "statistics", !parts.contains("statistics") ? null : obj("viewCount", String.valueOf(v.views), "favoriteCount", "0")));
    }

    private void rate(String id, String rating) {
        if (id == null || !videos.containsKey(id)) throw refuse(404, "videoNotFound", "The video that you are trying to rate cannot be found.");
        if (!Arrays.asList("like", "dislike", "none").contains(rating)) throw invalid("rating", rating);
        List<Item> liked = playlists.get("LL").entries;
        liked.removeIf(it -> it.videoId().equals(id));
        dislikes.remove(id);
        if (rating.equals("like")) liked.add(0, new Item("LL", id, "r" + ++serial, now()));
        if (rating.equals("dislike")) dislikes.add(id);
    }

    private JsonObject playlists(GoogleServer.Request r, String scope) {
        Set<String> parts = parts(r);
        String filter = filter(r, "channelId", "id", "mine"), owner = filter.equals("mine") ? user.channel : r.get("channelId");
        if (filter.equals("mine")) need(scope, false);
        if (filter.equals("channelId") && !channels.containsKey(owner)) {
            throw refuse(404, "channelNotFound", "The channel specified in the channelId parameter cannot be found.");
        }
        List<Playlist> list = new ArrayList<>();
        if (filter.equals("id")) {
            Arrays.stream(r.get("id").split(",")).map(id -> playlist(id.trim())).forEach(list::add);
        } else {
            playlists.values().stream().filter(p -> p.channel.equals(owner) && !p.hidden).forEach(list::add);
        }
        list.removeIf(p -> p == null || !visible(p, scope));
        return page("youtube#playlistListResponse", list, r, !filter.equals("id"), p -> obj("kind", "youtube#playlist", "id", p.id,
                "snippet", !parts.contains("snippet") ? null : obj("publishedAt", p.publishedAt, "channelId", p.channel,
                        "title", p.title, "description", p.description, "thumbnails",
                        thumbnails(p.entries.isEmpty() ? null : p.entries.get(0).videoId()), "channelTitle",
                        channels.get(p.channel).title, "localized", obj("title", p.title, "description", p.description)),
                "contentDetails", !parts.contains("contentDetails") ? null : obj("itemCount", p.entries.size()),
                "status", !parts.contains("status") ? null : obj("privacyStatus", p.privacy)));
    }

    /** By playlistId (and videoId); a private list only for its owner, signed in. */
    private JsonObject playlistItems(GoogleServer.Request r, String scope) {
        Set<String> parts = parts(r);
        Playlist p = playlist(r.get("playlistId"));
        // Only the playlistId filter is served, so a request that filters by id alone is refused
        // here, while the real API lists the items with those ids.
        if (r.get("playlistId") == null) throw refuse(400, "missingRequiredParameter", "No filter selected. Expected one of: playlistId, id");
        if (p == null || !visible(p, scope)) {
            throw refuse(404, "playlistNotFound", "The playlist identified with the request's <code>playlistId</code> parameter cannot be found.");
        }
        List<Item> list = p.entries.stream().filter(it -> r.get("videoId") == null || r.get("videoId").equals(it.videoId()))
                .collect(Collectors.toList());
        return page("youtube#playlistItemListResponse", list, r, true, it -> item(p, it, parts));
    }

    private JsonObject item(Playlist p, Item it, Set<String> parts) {
        Video v = videos.get(it.videoId());
        return obj("kind", "youtube#playlistItem", "id", it.id(), "snippet", !parts.contains("snippet") ? null
                        : obj("publishedAt", it.addedAt(), "channelId", p.channel, "title", v.title, "description", "",
                        "thumbnails", thumbnails(v.id), "channelTitle", channels.get(p.channel).title, "playlistId", p.id,
                        "position", p.entries.indexOf(it), "resourceId", obj("kind", "youtube#video", "videoId", v.id),
                        "videoOwnerChannelTitle", channels.get(v.channel).title, "videoOwnerChannelId", v.channel),
                "contentDetails", !parts.contains("contentDetails") ? null : obj("videoId", v.id, "videoPublishedAt", v.publishedAt),
                "status", !parts.contains("status") ? null : obj("privacyStatus", "public"));
    }

    /** Body: {"snippet": {"playlistId": ..., "resourceId": {"kind": "youtube#video", "videoId": ...}, "position"?}}. */
    private JsonObject insertItem(GoogleServer.Request r, Set<String> parts) {
        JsonObject snippet = member(body(r), "snippet");
        Playlist p = playlist(str(snippet, "playlistId"));
        String videoId = str(member(snippet, "resourceId"), "videoId");
        if (str(snippet, "playlistId") == null) throw refuse(400, "playlistIdRequired", "The request does not specify a playlist.");
        if (p == null || !visible(p, SCOPE)) throw refuse(404, "playlistNotFound", "Playlist not found."); // signed in here
        if (p.readOnly || !p.channel.equals(user.channel)) {
            throw refuse(403, "playlistItemsNotAccessible", "The request is not properly authorized to insert the specified playlist item.");
        }
        if (videoId == null || !videos.containsKey(videoId)) throw refuse(404, "videoNotFound", "Video not found.");
        int position = snippet.has("position") ? snippet.get("position").getAsInt() : p.entries.size();
        if (position < 0 || position > p.entries.size()) throw invalid("snippet.position", String.valueOf(position));
        Item it = new Item(p.id, videoId, "i" + ++serial, now());
        p.entries.add(position, it);
        return tag(item(p, it, parts));
    }

    private void deleteItem(String id) {
        for (Playlist p : playlists.values()) {
            Item it = p.entries.stream().filter(e -> e.id().equals(id)).findFirst().orElse(null);
            if (it != null && (p.readOnly || !p.channel.equals(user.channel))) {
                throw refuse(403, "playlistItemsNotAccessible", "The request is not properly authorized to delete the specified playlist item.");
            }
            if (it != null && p.entries.remove(it)) return;
        }
        throw refuse(404, "playlistItemNotFound", "Playlist item not found.");
    }

    private JsonObject channels(GoogleServer.Request r, String scope) {
        Set<String> parts = parts(r);
        List<Channel> list = new ArrayList<>();
        if (filter(r, "id", "mine").equals("mine")) {
            need(scope, false);
            list.add(channels.get(user.channel));
        } else {
            Arrays.stream(r.get("id").split(",")).map(String::trim).filter(channels::containsKey).map(channels::get).forEach(list::add);
        }
        return page("youtube#channelListResponse", list, r, false, c -> {
            List<Video> uploads = uploads(c.id);
            boolean own = scope != null && c.id.equals(user.channel);
            long subscribers = c.subscribers + (findSubscription(null, c.id) != null ? 1 : 0) - (subscribedAtStart.contains(c.id) ? 1 : 0);
            return obj("kind", "youtube#channel", "id", c.id, "snippet", !parts.contains("snippet") ? null
                            : obj("title", c.title, "description", c.description, "customUrl",
                            "@" + c.title.toLowerCase(Locale.ROOT).replace(" ", ""), "publishedAt", c.publishedAt,
                            "thumbnails", avatars(c), "localized", obj("title", c.title, "description", c.description)),
                    "contentDetails", !parts.contains("contentDetails") ? null : obj("relatedPlaylists", obj("likes",
                            own ? "LL" : "", "uploads", "UU" + c.id.substring(2), "watchLater", own ? "WL" : null)),
                    "statistics", !parts.contains("statistics") ? null : obj("viewCount",
                            String.valueOf(uploads.stream().mapToLong(v -> v.views).sum()), "subscriberCount",
                            String.valueOf(subscribers), "hiddenSubscriberCount", false, "videoCount", String.valueOf(uploads.size())),
                    "brandingSettings", !parts.contains("brandingSettings") ? null : obj("channel", obj("title", c.title,
                            "description", c.description), "image", obj("bannerExternalUrl", c.banner)));
        });
    }

    /** The account's subscriptions (mine=true), newest first, optionally only those to forChannelId's channels. */
    private JsonObject subscriptions(GoogleServer.Request r) {
        Set<String> parts = parts(r);
        // Only mine=true is served, whereas the real API also lists subscriptions by id or by
        // channelId.
        if (!"true".equals(r.get("mine"))) throw refuse(400, "missingRequiredParameter", "No filter selected. Expected one of: mine, id, channelId");
        List<String> only = r.get("forChannelId") == null ? null : Arrays.asList(r.get("forChannelId").split(","));
        List<Subscription> list = subscriptions.stream().filter(s -> only == null || only.contains(s.channel)).collect(Collectors.toList());
        return page("youtube#subscriptionListResponse", list, r, true, s -> subscription(s, parts));
    }

    private JsonObject subscription(Subscription s, Set<String> parts) {
        Channel c = channels.get(s.channel);
        return obj("kind", "youtube#subscription", "id", s.id, "snippet", !parts.contains("snippet") ? null
                        : obj("publishedAt", s.publishedAt, "title", c.title, "description", c.description, "resourceId",
                        obj("kind", "youtube#channel", "channelId", c.id), "channelId", user.channel, "thumbnails", avatars(c)),
                "contentDetails", !parts.contains("contentDetails") ? null
                        : obj("totalItemCount", uploads(c.id).size(), "newItemCount", 0, "activityType", "all"));
    }

    /** Body: {"snippet": {"resourceId": {"kind": "youtube#channel", "channelId": ...}}}; answers the subscription. */
    private JsonObject subscribe(GoogleServer.Request r, Set<String> parts) {
        String channelId = str(member(member(body(r), "snippet"), "resourceId"), "channelId");
        if (channelId == null || !channels.containsKey(channelId)) {
            throw refuse(404, "publisherNotFound", "The resource specified by the request's resourceId cannot be found.");
        }
        if (channelId.equals(user.channel)) throw refuse(400, "subscriptionForbidden", "You cannot subscribe to your own channel.");
        if (findSubscription(null, channelId) != null) {
            throw refuse(400, "subscriptionDuplicate", "The subscription that you are trying to create already exists.");
        }
        Subscription s = new Subscription();
        s.id = GoogleServer.random(43);
        s.channel = channelId;
        s.publishedAt = now();
        subscriptions.add(0, s);
        return tag(subscription(s, parts));
    }

    /** The suggestion service's list: titles (lower case) with a word starting with q, most viewed first. */
    JsonArray suggest(String q) {
        return GSON.toJsonTree(videos.values().stream().sorted(Comparator.comparingLong((Video v) -> v.views).reversed())
                .map(v -> v.title.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}'-]+", " ").trim())
                .filter(t -> !q.isEmpty() && (t.startsWith(q) || t.contains(" " + q))).distinct().limit(10)
                .map(t -> new Object[]{t, 0}).toArray()).getAsJsonArray();
    }

    JsonObject userInfo() {
        return obj("sub", user.sub, "name", user.name, "given_name", user.given_name, "family_name", user.family_name,
                "picture", user.picture, "email", user.email, "email_verified", true, "locale", "en");
    }

    // ---------------------------------------------------------------- paging and JSON

    /** One page of a listing: maxResults (default 5, 0..50) from pageToken's offset; unpaged lists come whole. */
    private static <T> JsonObject page(String kind, List<T> all, GoogleServer.Request r, boolean paged, Function<T, JsonObject> item) {
        String m = r.get("maxResults");
        int max = !paged ? all.size() : m == null ? 5 : m.matches("\\d{1,2}") ? Integer.parseInt(m) : -1;
        if (max < 0 || max > 50 && paged) throw refuse(400, "invalidParameter", "Invalid value '" + m + "'. Values must be within the range: [0, 50]");
        int from = paged ? offset(r.get("pageToken")) : 0, to = Math.min(all.size(), from + max);
        JsonArray items = new JsonArray();
        all.subList(Math.min(from, to), to).forEach(t -> items.add(tag(item.apply(t))));
        return tag(obj("kind", kind, "nextPageToken", to < all.size() ? pageToken(to, 0) : null,
                "prevPageToken", from > 0 ? pageToken(Math.max(0, from - max), 1) : null,
                "pageInfo", obj("totalResults", all.size(), "resultsPerPage", max), "items", items));
    }

    /** Page tokens in the real API's style (e.g. "CAUQAA"): a base64 protobuf holding the page's first offset. */
    private static String pageToken(int offset, int backwards) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x08);
        for (int v = offset; ; v >>>= 7) {
            b.write(v < 0x80 ? v : v & 0x7f | 0x80);
            if (v < 0x80) break;
        }
        b.write(0x10);
        b.write(backwards);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b.toByteArray());
    }

    private static int offset(String token) {
        if (token == null || token.isEmpty()) return 0;
        try {
            byte[] b = Base64.getUrlDecoder().decode(token);
            if (b[0] != 0x08) throw new IllegalArgumentException(token);
            for (int i = 1, shift = 0, value = 0; ; i++, shift += 7) {
                value |= (b[i] & 0x7f) << shift;
                if ((b[i] & 0x80) == 0) return value;
            }
        } catch (RuntimeException e) {
            throw refuse(400, "invalidPageToken", "The request specifies an invalid page token.");
        }
    }

    private static Set<String> parts(GoogleServer.Request r) {
        if (GoogleServer.empty(r.get("part"))) throw refuse(400, "required", "Required parameter: part");
        return Arrays.stream(r.get("part").split(",")).map(String::trim).collect(Collectors.toSet());
    }

    /** The one filter parameter a list request names (400 for none or several); mine counts when it is "true". */
    private static String filter(GoogleServer.Request r, String... names) {
        List<String> given = Arrays.stream(names).filter(n -> r.get(n) != null && (!n.equals("mine") || "true".equals(r.get(n))))
                .collect(Collectors.toList());
        if (given.isEmpty()) throw refuse(400, "missingRequiredParameter", "No filter selected. Expected one of: " + String.join(", ", names));
        if (given.size() > 1) throw refuse(400, "incompatibleParameters", "Incompatible parameters specified in the request: " + String.join(", ", given));
        return given.get(0);
    }

    private static GoogleServer.Refusal refuse(int code, String reason, String message) {
        return GoogleServer.Refusal.api(code, reason, message);
    }

    private static GoogleServer.Refusal invalid(String name, String value) {
        return refuse(400, "invalidParameter", "Invalid value '" + value + "' for parameter " + name);
    }

    private static JsonObject body(GoogleServer.Request r) {
        try {
            JsonObject o = GSON.fromJson(r.body, JsonObject.class);
            if (o != null) return o;
        } catch (RuntimeException e) {
            // answered below
        }
        throw refuse(400, "parseError", "Parse Error");
    }

    private static JsonObject member(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    /** A video's snippet, with the extra key, value pairs of the resource at hand. */
    private JsonObject snippet(Video v, Object... extra) {
        JsonObject o = obj("publishedAt", v.publishedAt, "channelId", v.channel, "title", v.title, "description", "",
                "thumbnails", thumbnails(v.id), "channelTitle", channels.get(v.channel).title);
        obj(extra).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private static JsonObject thumbnails(String videoId) {
        Function<String, String> url = name -> videoId == null ? "https://i.ytimg.com/img/no_thumbnail.jpg"
                : "https://i.ytimg.com/vi/" + videoId + "/" + name;
        return obj("default", obj("url", url.apply("default.jpg"), "width", 120, "height", 90),
                "medium", obj("url", url.apply("mqdefault.jpg"), "width", 320, "height", 180),
                "high", obj("url", url.apply("hqdefault.jpg"), "width", 480, "height", 360));
    }

    private static JsonObject avatars(Channel c) {
        return obj("default", obj("url", c.avatar, "width", 88, "height", 88),
                "medium", obj("url", c.avatar.replace("=s88", "=s240"), "width", 240, "height", 240),
                "high", obj("url", c.avatar.replace("=s88", "=s800"), "width", 800, "height", 800));
    }

    /** ISO-8601 duration as the API gives it: PT#H#M#S without the zero parts. */
    private static String duration(int s) {
        return "PT" + (s >= 3600 ? s / 3600 + "H" : "") + (s % 3600 >= 60 ? s % 3600 / 60 + "M" : "")
                + (s % 60 > 0 || s == 0 ? s % 60 + "S" : "");
    }

    private static List<String> words(String text) {
        return Arrays.stream((text == null ? "" : text.toLowerCase(Locale.ROOT)).split("[^\\p{L}\\p{N}]+"))
                .filter(w -> !w.isEmpty()).collect(Collectors.toList());
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static JsonObject tag(JsonObject o) {
        o.addProperty("etag", GoogleServer.hash(o.toString()).substring(0, 27));
        return o;
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement ? (JsonElement) pairs[i + 1] : GSON.toJsonTree(pairs[i + 1]));
            }
        }
        return o;
    }
}
