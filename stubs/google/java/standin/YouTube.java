// Stand-in for Google's servers used by the tests and the start: the YouTube Data API v3 part of standin.Server.
// Every answer is computed from stubs/google/data.json and the changes earlier requests made (ratings, playlist
// items, subscriptions), in the JSON shapes of the real API.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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

final class YouTube {
    private static final String SCOPE = "https://www.googleapis.com/auth/youtube";

    private static final class Video {
        String id, title, channel, category, publishedAt;
        int duration;
        long views;
    }

    private static final class Channel {
        String id, title, description, avatar, banner, publishedAt;
        long subscribers;
    }

    private static final class Item {
        final String id, videoId, addedAt;

        Item(String id, String videoId, String addedAt) {
            this.id = id;
            this.videoId = videoId;
            this.addedAt = addedAt;
        }
    }

    private static final class Playlist {
        String id, channel, title, description = "", publishedAt, privacy = "public";
        boolean hidden, readOnly; // hidden: not among mine=true (LL, WL, UU); readOnly: no item inserts/deletes
        final List<Item> items = new ArrayList<>();
    }

    private static final class Subscription {
        String id, channel, publishedAt;
    }

    private final Map<String, Video> videos = new LinkedHashMap<>();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final Set<String> subscribedAtStart = new HashSet<>(), dislikes = new HashSet<>();
    private final JsonObject user;
    private final String mine;
    private int serial;

    YouTube(JsonObject data) {
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject o = e.getAsJsonObject();
            Channel c = new Channel();
            c.id = str(o, "id");
            c.title = str(o, "title");
            c.description = str(o, "description");
            c.avatar = str(o, "avatar");
            c.banner = str(o, "banner");
            c.publishedAt = str(o, "publishedAt");
            c.subscribers = o.get("subscribers").getAsLong();
            channels.put(c.id, c);
        }
        for (JsonElement e : data.getAsJsonArray("videos")) {
            JsonObject o = e.getAsJsonObject();
            Video v = new Video();
            v.id = str(o, "id");
            v.title = str(o, "title");
            v.channel = str(o, "channel");
            v.category = str(o, "category");
            v.publishedAt = str(o, "publishedAt");
            v.duration = o.get("duration").getAsInt();
            v.views = o.get("views").getAsLong();
            videos.put(v.id, v);
        }
        for (JsonElement e : data.getAsJsonArray("playlists")) {
            JsonObject o = e.getAsJsonObject();
            Playlist p = new Playlist();
            p.id = str(o, "id");
            p.channel = str(o, "channel");
            p.title = str(o, "title");
            p.description = str(o, "description");
            p.publishedAt = str(o, "publishedAt");
            p.privacy = str(o, "privacy");
            fill(p, o.getAsJsonArray("items"), Instant.parse(p.publishedAt), 1);
            playlists.put(p.id, p);
        }
        user = data.getAsJsonObject("user");
        mine = str(user, "channel");
        // the account's own lists: liked videos (newest like first) and watch later
        Instant recently = Instant.parse(channels.get(mine).publishedAt).plus(2000, ChronoUnit.DAYS);
        fill(system("LL", "Liked videos", true), user.getAsJsonArray("likes"), recently, -1);
        fill(system("WL", "Watch later", false), user.getAsJsonArray("watchLater"), recently, -1);
        for (JsonElement e : user.getAsJsonArray("subscriptions")) {
            Subscription s = new Subscription();
            s.id = str(e.getAsJsonObject(), "id");
            s.channel = str(e.getAsJsonObject(), "channel");
            s.publishedAt = str(e.getAsJsonObject(), "publishedAt");
            subscriptions.add(s);
            subscribedAtStart.add(s.channel);
        }
    }

    private Playlist system(String id, String title, boolean readOnly) {
        Playlist p = new Playlist();
        p.id = id;
        p.channel = mine;
        p.title = title;
        p.publishedAt = channels.get(mine).publishedAt;
        p.privacy = "private";
        p.hidden = true;
        p.readOnly = readOnly;
        playlists.put(id, p);
        return p;
    }

    /** Items from the data; each added an hour after (step 1) or before (step -1) the one before it. */
    private static void fill(Playlist p, JsonArray ids, Instant first, int step) {
        for (int i = 0; i < ids.size(); i++) {
            String v = ids.get(i).getAsString();
            p.items.add(new Item(itemId(p.id, v, String.valueOf(i)), v, first.plus(step * i, ChronoUnit.HOURS).toString()));
        }
    }

    private static String itemId(String playlistId, String videoId, String n) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                (playlistId + "." + videoId + "." + n).getBytes(StandardCharsets.UTF_8));
    }

    /** The playlist with that id: a stored one, or a channel's uploads ("UU" + the channel id without "UC"). */
    private Playlist playlist(String id) {
        if (playlists.containsKey(id)) {
            return playlists.get(id);
        }
        Channel c = id.startsWith("UU") ? channels.get("UC" + id.substring(2)) : null;
        if (c == null) {
            return null;
        }
        Playlist p = new Playlist();
        p.id = id;
        p.channel = c.id;
        p.title = "Uploads from " + c.title;
        p.publishedAt = c.publishedAt;
        p.hidden = p.readOnly = true;
        for (Video v : uploads(c.id)) {
            p.items.add(new Item(itemId(id, v.id, "u"), v.id, v.publishedAt));
        }
        return p;
    }

    private List<Video> uploads(String channelId) {
        List<Video> list = new ArrayList<>();
        for (Video v : videos.values()) {
            if (v.channel.equals(channelId)) {
                list.add(v);
            }
        }
        list.sort(Comparator.comparing((Video v) -> v.publishedAt).reversed());
        return list;
    }

    private boolean visible(Playlist p, String scope) {
        return "public".equals(p.privacy) || scope != null && mine.equals(p.channel);
    }

    private Subscription subscriptionTo(String channelId) {
        for (Subscription s : subscriptions) {
            if (s.channel.equals(channelId)) {
                return s;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- requests

    /** Answers /youtube/v3/...; scope is null without a signed-in account. Null means 204 No Content. */
    JsonElement handle(Server.Request r, String scope) {
        String resource = r.method + " " + r.path.substring("/youtube/v3/".length());
        switch (resource) {
            case "GET search":
                return search(r);
            case "GET videos":
                return videos(r, scope);
            case "POST videos/rate":
                need(scope, true);
                rate(r.get("id"), r.get("rating"));
                return null;
            case "GET playlists":
                return playlists(r, scope);
            case "GET playlistItems":
                return playlistItems(r, scope);
            case "POST playlistItems":
                need(scope, true);
                return insertItem(r, parts(r));
            case "DELETE playlistItems":
                need(scope, true);
                deleteItem(r.get("id"));
                return null;
            case "GET channels":
                return channels(r, scope);
            case "GET subscriptions":
                need(scope, false);
                return subscriptions(r);
            case "POST subscriptions":
                need(scope, true);
                return subscribe(r, parts(r));
            case "DELETE subscriptions":
                need(scope, true);
                Subscription s = null;
                for (Subscription each : subscriptions) {
                    s = each.id.equals(r.get("id")) ? each : s;
                }
                if (s == null) {
                    throw Server.Refusal.api(404, "subscriptionNotFound",
                            "The subscription that you are trying to delete cannot be found.");
                }
                subscriptions.remove(s);
                return null;
            default:
                throw Server.Refusal.api(404, "notFound", "Not Found");
        }
    }

    /** An account is needed (401 without one), with a YouTube scope that allows reading or writing. */
    private static void need(String scope, boolean write) {
        if (scope == null) {
            throw Server.Refusal.api(401, "required", "Request is missing required authentication credential. "
                    + "Expected OAuth 2 access token, login cookie or other valid authentication credential.");
        }
        for (String s : scope.split(" ")) {
            if (s.equals(SCOPE) || s.equals(SCOPE + ".force-ssl") || !write && s.equals(SCOPE + ".readonly")) {
                return;
            }
        }
        throw Server.Refusal.api(403, "insufficientPermissions", "Request had insufficient authentication scopes.");
    }

    private JsonObject search(Server.Request r) {
        Set<String> parts = parts(r);
        String type = r.get("type"), category = r.get("videoCategoryId"), channel = r.get("channelId");
        String order = r.get("order") == null ? "relevance" : r.get("order");
        if (category != null && !"video".equals(type)) {
            throw Server.Refusal.api(400, "invalidSearchFilter", "The request contains an invalid combination of "
                    + "search filters and/or restrictions. Note that you must set the type parameter to video if you "
                    + "set a value for the videoCategoryId parameter.");
        }
        List<Video> hits = new ArrayList<>();
        Map<Video, Integer> score = new HashMap<>();
        Set<String> words = new LinkedHashSet<>(words(r.get("q")));
        if ("channel".equals(type)) { // channels: a word of q in the title (all without q), most subscribed first
            List<Channel> found = new ArrayList<>();
            for (Channel c : channels.values()) {
                if (words.isEmpty() || !Collections.disjoint(words, words(c.title))) {
                    found.add(c);
                }
            }
            found.sort(Comparator.comparingLong((Channel c) -> -c.subscribers));
            return page("youtube#searchListResponse", found, r, true, c -> tag(obj("kind", "youtube#searchResult",
                    "id", obj("kind", "youtube#channel", "channelId", c.id), "snippet", parts.contains("snippet")
                            ? obj("channelId", c.id, "title", c.title, "description", c.description,
                            "thumbnails", avatars(c), "channelTitle", c.title) : null)));
        }
        if (type == null || Arrays.asList(type.split(",")).contains("video")) { // only videos are searched here
            for (Video v : videos.values()) {
                List<String> title = words(v.title);
                int s = 0;
                for (String w : words) {
                    s += title.contains(w) ? 1 : 0;
                }
                if ((words.isEmpty() || s > 0) && (category == null || category.equals(v.category))
                        && (channel == null || channel.equals(v.channel))) {
                    hits.add(v);
                    score.put(v, s);
                }
            }
        }
        Comparator<Video> byViews = Comparator.comparingLong((Video v) -> v.views).reversed();
        switch (order) {
            case "relevance":
                hits.sort(Comparator.comparing((Video v) -> -score.get(v)).thenComparing(byViews));
                break;
            case "date":
                hits.sort(Comparator.comparing((Video v) -> v.publishedAt).reversed());
                break;
            case "viewCount":
            case "rating":
                hits.sort(byViews);
                break;
            case "title":
                hits.sort(Comparator.comparing((Video v) -> v.title.toLowerCase(Locale.ROOT)));
                break;
            default:
                throw invalid("order", order);
        }
        JsonObject out = page("youtube#searchListResponse", hits, r, true, v -> {
            JsonObject s = snippet(v);
            s.addProperty("liveBroadcastContent", "none");
            s.addProperty("publishTime", v.publishedAt);
            return tag(obj("kind", "youtube#searchResult", "id", obj("kind", "youtube#video", "videoId", v.id),
                    "snippet", parts.contains("snippet") ? s : null));
        });
        out.addProperty("regionCode", "US");
        return out;
    }

    private JsonObject videos(Server.Request r, String scope) {
        Set<String> parts = parts(r);
        List<Video> list = new ArrayList<>();
        String filter = filter(r, "id", "chart", "myRating");
        if (filter.equals("id")) {
            for (String id : r.get("id").split(",")) {
                if (videos.containsKey(id.trim())) {
                    list.add(videos.get(id.trim()));
                }
            }
        } else if (filter.equals("chart")) {
            if (!"mostPopular".equals(r.get("chart"))) {
                throw invalid("chart", r.get("chart"));
            }
            String category = r.get("videoCategoryId");
            for (Video v : videos.values()) {
                if (category == null || category.equals(v.category)) {
                    list.add(v);
                }
            }
            list.sort(Comparator.comparingLong((Video v) -> v.views).reversed());
        } else {
            need(scope, false);
            String rating = r.get("myRating");
            if (rating.equals("like")) {
                for (Item it : playlists.get("LL").items) {
                    list.add(videos.get(it.videoId));
                }
            } else if (rating.equals("dislike")) {
                for (String id : dislikes) {
                    list.add(videos.get(id));
                }
            } else {
                throw invalid("myRating", rating);
            }
        }
        return page("youtube#videoListResponse", list, r, !filter.equals("id"), v -> {
            JsonObject o = obj("kind", "youtube#video", "id", v.id);
            if (parts.contains("snippet")) {
                JsonObject s = snippet(v);
                s.addProperty("categoryId", v.category);
                s.addProperty("liveBroadcastContent", "none");
                s.add("localized", obj("title", v.title, "description", ""));
                o.add("snippet", s);
            }
            if (parts.contains("contentDetails")) {
                o.add("contentDetails", obj("duration", duration(v.duration), "dimension", "2d", "definition", "hd",
                        "caption", "false", "licensedContent", true, "projection", "rectangular"));
            }
            if (parts.contains("statistics")) {
                o.add("statistics", obj("viewCount", String.valueOf(v.views), "favoriteCount", "0"));
            }
            return tag(o);
        });
    }

    private void rate(String id, String rating) {
        Video v = id == null ? null : videos.get(id);
        if (v == null) {
            throw Server.Refusal.api(404, "videoNotFound", "The video that you are trying to rate cannot be found.");
        }
        if (!Arrays.asList("like", "dislike", "none").contains(rating)) {
            throw invalid("rating", rating);
        }
        List<Item> liked = playlists.get("LL").items;
        liked.removeIf(it -> it.videoId.equals(id));
        dislikes.remove(id);
        if (rating.equals("like")) {
            liked.add(0, new Item(itemId("LL", id, "r" + ++serial), id, now()));
        } else if (rating.equals("dislike")) {
            dislikes.add(id);
        }
    }

    private JsonObject playlists(Server.Request r, String scope) {
        Set<String> parts = parts(r);
        List<Playlist> list = new ArrayList<>();
        String filter = filter(r, "channelId", "id", "mine");
        if (filter.equals("mine")) {
            need(scope, false);
        } else if (filter.equals("channelId") && !channels.containsKey(r.get("channelId"))) {
            throw Server.Refusal.api(404, "channelNotFound",
                    "The channel specified in the channelId parameter cannot be found.");
        }
        if (filter.equals("id")) {
            for (String id : r.get("id").split(",")) {
                Playlist p = playlist(id.trim());
                if (p != null && visible(p, scope)) {
                    list.add(p);
                }
            }
        } else {
            String owner = filter.equals("mine") ? mine : r.get("channelId");
            for (Playlist p : playlists.values()) {
                if (p.channel.equals(owner) && !p.hidden && visible(p, scope)) {
                    list.add(p);
                }
            }
        }
        return page("youtube#playlistListResponse", list, r, !filter.equals("id"), p -> {
            JsonObject o = obj("kind", "youtube#playlist", "id", p.id);
            if (parts.contains("snippet")) {
                o.add("snippet", obj("publishedAt", p.publishedAt, "channelId", p.channel, "title", p.title,
                        "description", p.description, "thumbnails", p.items.isEmpty() ? thumbnails(null)
                                : thumbnails(p.items.get(0).videoId), "channelTitle", channels.get(p.channel).title,
                        "localized", obj("title", p.title, "description", p.description)));
            }
            if (parts.contains("contentDetails")) {
                o.add("contentDetails", obj("itemCount", p.items.size()));
            }
            if (parts.contains("status")) {
                o.add("status", obj("privacyStatus", p.privacy));
            }
            return tag(o);
        });
    }

    private JsonObject playlistItems(Server.Request r, String scope) {
        Set<String> parts = parts(r);
        String filter = filter(r, "playlistId", "id");
        List<Item> list = new ArrayList<>();
        Map<Item, Playlist> owner = new HashMap<>();
        for (Playlist p : filter.equals("id") ? playlists.values() : Arrays.asList(playlist(r.get("playlistId")))) {
            if ((p == null || !visible(p, scope)) && filter.equals("id")) {
                continue;
            } else if (p == null || !visible(p, scope)) {
                throw Server.Refusal.api(404, "playlistNotFound", "The playlist identified with the request's "
                        + "<code>playlistId</code> parameter cannot be found.");
            }
            for (Item it : p.items) {
                if ((filter.equals("playlistId") || it.id.equals(r.get("id")))
                        && (r.get("videoId") == null || r.get("videoId").equals(it.videoId))) {
                    list.add(it);
                    owner.put(it, p);
                }
            }
        }
        return page("youtube#playlistItemListResponse", list, r, true, it -> item(owner.get(it), it, parts));
    }

    private JsonObject item(Playlist p, Item it, Set<String> parts) {
        Video v = videos.get(it.videoId);
        JsonObject o = obj("kind", "youtube#playlistItem", "id", it.id);
        if (parts.contains("snippet")) {
            o.add("snippet", obj("publishedAt", it.addedAt, "channelId", p.channel, "title", v.title,
                    "description", "", "thumbnails", thumbnails(v.id), "channelTitle", channels.get(p.channel).title,
                    "playlistId", p.id, "position", p.items.indexOf(it),
                    "resourceId", obj("kind", "youtube#video", "videoId", v.id),
                    "videoOwnerChannelTitle", channels.get(v.channel).title, "videoOwnerChannelId", v.channel));
        }
        if (parts.contains("contentDetails")) {
            o.add("contentDetails", obj("videoId", v.id, "videoPublishedAt", v.publishedAt));
        }
        if (parts.contains("status")) {
            o.add("status", obj("privacyStatus", "public"));
        }
        return tag(o);
    }

    private JsonObject insertItem(Server.Request r, Set<String> parts) {
        JsonObject snippet = body(r).getAsJsonObject("snippet");
        String playlistId = snippet == null ? null : str(snippet, "playlistId");
        JsonObject resource = snippet == null ? null : snippet.getAsJsonObject("resourceId");
        String videoId = resource == null ? null : str(resource, "videoId");
        if (playlistId == null) {
            throw Server.Refusal.api(400, "playlistIdRequired", "The request does not specify a playlist.");
        }
        Playlist p = playlist(playlistId);
        if (p == null || !"public".equals(p.privacy) && !p.channel.equals(mine)) {
            throw Server.Refusal.api(404, "playlistNotFound", "Playlist not found.");
        }
        if (p.readOnly || !p.channel.equals(mine)) {
            throw Server.Refusal.api(403, "playlistItemsNotAccessible",
                    "The request is not properly authorized to insert the specified playlist item.");
        }
        if (videoId == null || !videos.containsKey(videoId)) {
            throw Server.Refusal.api(404, "videoNotFound", "Video not found.");
        }
        int position = snippet.has("position") ? snippet.get("position").getAsInt() : p.items.size();
        if (position < 0 || position > p.items.size()) {
            throw invalid("snippet.position", String.valueOf(position));
        }
        Item it = new Item(itemId(p.id, videoId, "i" + ++serial), videoId, now());
        p.items.add(position, it);
        return item(p, it, parts);
    }

    private void deleteItem(String id) {
        for (Playlist p : playlists.values()) {
            for (Item it : p.items) {
                if (it.id.equals(id)) {
                    if (p.readOnly || !p.channel.equals(mine)) {
                        throw Server.Refusal.api(403, "playlistItemsNotAccessible",
                                "The request is not properly authorized to delete the specified playlist item.");
                    }
                    p.items.remove(it);
                    return;
                }
            }
        }
        throw Server.Refusal.api(404, "playlistItemNotFound", "Playlist item not found.");
    }

    private JsonObject channels(Server.Request r, String scope) {
        Set<String> parts = parts(r);
        List<Channel> list = new ArrayList<>();
        if (filter(r, "id", "mine").equals("mine")) {
            need(scope, false);
            list.add(channels.get(mine));
        } else {
            for (String id : r.get("id").split(",")) {
                if (channels.containsKey(id.trim())) {
                    list.add(channels.get(id.trim()));
                }
            }
        }
        return page("youtube#channelListResponse", list, r, false, c -> {
            List<Video> uploads = uploads(c.id);
            boolean own = scope != null && c.id.equals(mine);
            JsonObject o = obj("kind", "youtube#channel", "id", c.id);
            if (parts.contains("snippet")) {
                o.add("snippet", obj("title", c.title, "description", c.description, "customUrl",
                        "@" + c.title.toLowerCase(Locale.ROOT).replace(" ", ""), "publishedAt", c.publishedAt,
                        "thumbnails", avatars(c), "localized", obj("title", c.title, "description", c.description)));
            }
            if (parts.contains("contentDetails")) {
                o.add("contentDetails", obj("relatedPlaylists", obj("likes", own ? "LL" : "",
                        "uploads", "UU" + c.id.substring(2), "watchLater", own ? "WL" : null)));
            }
            if (parts.contains("statistics")) {
                long views = 0;
                for (Video v : uploads) {
                    views += v.views;
                }
                long subscribers = c.subscribers + (subscriptionTo(c.id) != null ? 1 : 0)
                        - (subscribedAtStart.contains(c.id) ? 1 : 0);
                o.add("statistics", obj("viewCount", String.valueOf(views), "subscriberCount",
                        String.valueOf(subscribers), "hiddenSubscriberCount", false,
                        "videoCount", String.valueOf(uploads.size())));
            }
            if (parts.contains("brandingSettings")) {
                o.add("brandingSettings", obj("channel", obj("title", c.title, "description", c.description),
                        "image", obj("bannerExternalUrl", c.banner)));
            }
            return tag(o);
        });
    }

    private JsonObject subscriptions(Server.Request r) {
        Set<String> parts = parts(r);
        String filter = filter(r, "mine", "id");
        Set<String> only = r.get("forChannelId") == null ? null
                : new HashSet<>(Arrays.asList(r.get("forChannelId").split(",")));
        List<Subscription> list = new ArrayList<>();
        for (Subscription s : subscriptions) {
            if ((only == null || only.contains(s.channel)) && (filter.equals("mine") || s.id.equals(r.get("id")))) {
                list.add(s);
            }
        }
        if ("alphabetical".equals(r.get("order"))) {
            list.sort(Comparator.comparing(s -> channels.get(s.channel).title.toLowerCase(Locale.ROOT)));
        }
        return page("youtube#subscriptionListResponse", list, r, true, s -> subscription(s, parts));
    }

    private JsonObject subscription(Subscription s, Set<String> parts) {
        Channel c = channels.get(s.channel);
        JsonObject o = obj("kind", "youtube#subscription", "id", s.id);
        if (parts.contains("snippet")) {
            o.add("snippet", obj("publishedAt", s.publishedAt, "title", c.title, "description", c.description,
                    "resourceId", obj("kind", "youtube#channel", "channelId", c.id), "channelId", mine,
                    "thumbnails", avatars(c)));
        }
        if (parts.contains("contentDetails")) {
            o.add("contentDetails", obj("totalItemCount", uploads(c.id).size(), "newItemCount", 0,
                    "activityType", "all"));
        }
        return tag(o);
    }

    private JsonObject subscribe(Server.Request r, Set<String> parts) {
        JsonObject snippet = body(r).getAsJsonObject("snippet");
        JsonObject resource = snippet == null ? null : snippet.getAsJsonObject("resourceId");
        String channelId = resource == null ? null : str(resource, "channelId");
        if (channelId == null || !channels.containsKey(channelId)) {
            throw Server.Refusal.api(404, "publisherNotFound",
                    "The resource specified by the request's resourceId cannot be found.");
        }
        if (channelId.equals(mine)) {
            throw Server.Refusal.api(400, "subscriptionForbidden", "You cannot subscribe to your own channel.");
        }
        if (subscriptionTo(channelId) != null) {
            throw Server.Refusal.api(400, "subscriptionDuplicate",
                    "The subscription that you are trying to create already exists.");
        }
        Subscription s = new Subscription();
        s.id = Server.random(43);
        s.channel = channelId;
        s.publishedAt = now();
        subscriptions.add(0, s);
        return subscription(s, parts);
    }

    /** The suggestion service's list: titles (lower case) with a word starting with q, most viewed first. */
    JsonArray suggest(String q) {
        List<Video> byViews = new ArrayList<>(videos.values());
        byViews.sort(Comparator.comparingLong((Video v) -> v.views).reversed());
        Set<String> found = new LinkedHashSet<>();
        for (Video v : byViews) {
            String title = String.join(" ", words(v.title));
            if (!q.isEmpty() && found.size() < 10 && (title.startsWith(q) || title.contains(" " + q))) {
                found.add(title);
            }
        }
        JsonArray out = new JsonArray();
        for (String s : found) {
            JsonArray row = new JsonArray();
            row.add(s);
            row.add(0);
            out.add(row);
        }
        return out;
    }

    JsonObject userInfo() {
        return obj("sub", str(user, "sub"), "name", str(user, "name"), "given_name", str(user, "given_name"),
                "family_name", str(user, "family_name"), "picture", str(user, "picture"), "email",
                str(user, "email"), "email_verified", true, "locale", "en");
    }

    // ---------------------------------------------------------------- paging and JSON

    /** One page of a listing: maxResults (default 5, 0..50) from pageToken's offset; unpaged lists come whole. */
    private static <T> JsonObject page(String kind, List<T> all, Server.Request r, boolean paged,
                                       Function<T, JsonObject> item) {
        int max = all.size(), from = 0;
        if (paged) {
            String m = r.get("maxResults");
            try {
                max = m == null ? 5 : Integer.parseInt(m);
            } catch (NumberFormatException e) {
                max = -1;
            }
            if (max < 0 || max > 50) {
                throw Server.Refusal.api(400, "invalidParameter",
                        "Invalid value '" + m + "'. Values must be within the range: [0, 50]");
            }
            from = offset(r.get("pageToken"));
        }
        int to = Math.min(all.size(), from + max);
        JsonObject o = obj("kind", kind, "nextPageToken", to < all.size() ? pageToken(to, 0) : null,
                "prevPageToken", from > 0 ? pageToken(Math.max(0, from - max), 1) : null,
                "pageInfo", obj("totalResults", all.size(), "resultsPerPage", max));
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) {
            items.add(item.apply(all.get(i)));
        }
        o.add("items", items);
        return tag(o);
    }

    /** Page tokens in the real API's style (e.g. "CAUQAA"): a base64 protobuf holding the page's first offset. */
    private static String pageToken(int offset, int backwards) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x08);
        for (int v = offset; ; v >>>= 7) {
            b.write(v < 0x80 ? v : (v & 0x7f) | 0x80);
            if (v < 0x80) {
                break;
            }
        }
        b.write(0x10);
        b.write(backwards);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b.toByteArray());
    }

    private static int offset(String token) {
        if (token == null || token.isEmpty()) {
            return 0;
        }
        try {
            byte[] b = Base64.getUrlDecoder().decode(token);
            int value = 0, i = 1;
            if (b[0] != 0x08) {
                throw new IllegalArgumentException();
            }
            for (int shift = 0; ; shift += 7, i++) {
                value |= (b[i] & 0x7f) << shift;
                if ((b[i] & 0x80) == 0) {
                    return value;
                }
            }
        } catch (RuntimeException e) {
            throw Server.Refusal.api(400, "invalidPageToken", "The request specifies an invalid page token.");
        }
    }

    private static Set<String> parts(Server.Request r) {
        if (Server.empty(r.get("part"))) {
            throw Server.Refusal.api(400, "required", "Required parameter: part");
        }
        Set<String> parts = new HashSet<>();
        for (String p : r.get("part").split(",")) {
            parts.add(p.trim());
        }
        return parts;
    }

    /** The one filter parameter a list request names (400 for none or several). */
    private static String filter(Server.Request r, String... names) {
        List<String> given = new ArrayList<>();
        for (String n : names) {
            if (r.get(n) != null && !(n.equals("mine") && !"true".equals(r.get(n)))) {
                given.add(n);
            }
        }
        if (given.size() != 1) {
            throw Server.Refusal.api(400, given.isEmpty() ? "missingRequiredParameter" : "incompatibleParameters",
                    (given.isEmpty() ? "No filter selected. Expected one of: " : "Incompatible parameters specified "
                            + "in the request: ") + String.join(", ", given.isEmpty() ? Arrays.asList(names) : given));
        }
        return given.get(0);
    }

    private static Server.Refusal invalid(String name, String value) {
        return Server.Refusal.api(400, "invalidParameter", "Invalid value '" + value + "' for parameter " + name);
    }

    private static JsonObject body(Server.Request r) {
        try {
            return new JsonParser().parse(r.body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw Server.Refusal.api(400, "parseError", "Parse Error");
        }
    }

    private JsonObject snippet(Video v) {
        return obj("publishedAt", v.publishedAt, "channelId", v.channel, "title", v.title, "description", "",
                "thumbnails", thumbnails(v.id), "channelTitle", channels.get(v.channel).title);
    }

    private static JsonObject thumbnails(String videoId) {
        String base = videoId == null ? "https://i.ytimg.com/img/no_thumbnail" : "https://i.ytimg.com/vi/" + videoId + "/";
        return obj("default", obj("url", base + (videoId == null ? ".jpg" : "default.jpg"), "width", 120, "height", 90),
                "medium", obj("url", base + (videoId == null ? ".jpg" : "mqdefault.jpg"), "width", 320, "height", 180),
                "high", obj("url", base + (videoId == null ? ".jpg" : "hqdefault.jpg"), "width", 480, "height", 360));
    }

    private static JsonObject avatars(Channel c) {
        return obj("default", obj("url", c.avatar, "width", 88, "height", 88),
                "medium", obj("url", c.avatar.replace("=s88", "=s240"), "width", 240, "height", 240),
                "high", obj("url", c.avatar.replace("=s88", "=s800"), "width", 800, "height", 800));
    }

    /** ISO-8601 duration as the API gives it: PT#H#M#S without the zero parts. */
    private static String duration(int seconds) {
        StringBuilder b = new StringBuilder("PT");
        if (seconds >= 3600) {
            b.append(seconds / 3600).append('H');
        }
        if (seconds % 3600 >= 60) {
            b.append(seconds % 3600 / 60).append('M');
        }
        if (seconds % 60 > 0 || seconds == 0) {
            b.append(seconds % 60).append('S');
        }
        return b.toString();
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : (text == null ? "" : text.toLowerCase(Locale.ROOT)).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                out.add(w);
            }
        }
        return out;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject tag(JsonObject o) {
        o.addProperty("etag", Server.hash(o.toString()).substring(0, 27));
        return o;
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            String k = (String) pairs[i];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else if (v != null) {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }
}
