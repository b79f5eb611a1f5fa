/*
 * Carries one video between the database layer, the API code, the lists and the player. Its only
 * behaviour is the Parcelable round trip: writeToParcel flattens all fifteen fields, and the
 * private constructor reads them back in the same order, so a VideoObject put into an intent or a
 * parcelable list arrives with every value, including the API-only ids that SQLite does not keep.
 * The player, for example, receives a whole list of these and sends the current one on again in
 * another broadcast.
 */
package com.video.floating.play.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video: a row of the video table (VideoTable) or an item read from the YouTube Data API.
 * Strings are never null by default ("") and numbers start at 0. Parcelable only, so that
 * putExtra(String, VideoObject) stays unambiguous; every field goes into the parcel.
 */
public class VideoObject implements Parcelable {
    /**
     * The fields from title through playlistId mirror table columns. channelId, subscriptionId and
     * playlistItemId exist only in memory and in parcels.
     */
    private String title = "";
    private String author = "";
    private String thumbnailUrl = "";
    private String videoId = "";
    private int favoriteOrder = 0;
    private int history = 0;
    private int duration = 0;
    private long viewCount = 0;
    private String publishedAt = "";
    private String path = "";
    private int cache = 0;
    private int playlistId = 0;
    private String channelId = "";
    private String subscriptionId = "";
    private String playlistItemId = "";

    public VideoObject() {
    }

    /**
     * Reads the parcel in the exact order and types writeToParcel uses: four strings, three ints,
     * a long, two strings, two ints, three strings. A field out of step would shift every later
     * value and could fail on a type mismatch.
     */
    private VideoObject(Parcel in) {
        title = in.readString();
        author = in.readString();
        thumbnailUrl = in.readString();
        videoId = in.readString();
        favoriteOrder = in.readInt();
        history = in.readInt();
        duration = in.readInt();
        viewCount = in.readLong();
        publishedAt = in.readString();
        path = in.readString();
        cache = in.readInt();
        playlistId = in.readInt();
        channelId = in.readString();
        subscriptionId = in.readString();
        playlistItemId = in.readString();
    }

    /**
     * Video title (column name).
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Channel title (column author).
     */
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Thumbnail URL (column Image).
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * YouTube video id (column ytId, the key).
     */
    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Favourite order: above 0 means favourite, larger sorts first.
     */
    public int getFavoriteOrder() {
        return favoriteOrder;
    }

    public void setFavoriteOrder(int favoriteOrder) {
        this.favoriteOrder = favoriteOrder;
    }

    /**
     * Same as {@link #setFavoriteOrder(int)}.
     */
    public void setFavorite(int favoriteOrder) {
        // Writes the same field as setFavoriteOrder, so both names can be used and the value is
        // still read through getFavoriteOrder.
        setFavoriteOrder(favoriteOrder);
    }

    /**
     * History order: above 0 means in history, larger sorts first.
     */
    public int getHistory() {
        return history;
    }

    public void setHistory(int history) {
        this.history = history;
    }

    /**
     * Length in seconds.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * View count.
     */
    public long getViewCount() {
        return viewCount;
    }

    public void setViewCount(long viewCount) {
        this.viewCount = viewCount;
    }

    /**
     * Publish time, ISO-8601.
     */
    public String getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    /**
     * Column path.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Column cache.
     */
    public int getCache() {
        return cache;
    }

    public void setCache(int cache) {
        this.cache = cache;
    }

    /**
     * Id of the local playlist the row was read from.
     */
    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    /**
     * Channel id (UC...), not stored in SQLite.
     */
    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    /**
     * YouTube subscription id of that channel, not stored in SQLite.
     */
    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * YouTube playlistItem id, used to remove the video from an account playlist.
     */
    public String getPlaylistItemId() {
        return playlistItemId;
    }

    public void setPlaylistItemId(String playlistItemId) {
        this.playlistItemId = playlistItemId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is the correct flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that the parcel constructor relies on. Adding, removing or
        // reordering a field means changing both methods together, including when a field is only
        // used by the API code.
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(thumbnailUrl);
        dest.writeString(videoId);
        dest.writeInt(favoriteOrder);
        dest.writeInt(history);
        dest.writeInt(duration);
        dest.writeLong(viewCount);
        dest.writeString(publishedAt);
        dest.writeString(path);
        dest.writeInt(cache);
        dest.writeInt(playlistId);
        dest.writeString(channelId);
        dest.writeString(subscriptionId);
        dest.writeString(playlistItemId);
    }

    /**
     * Used by Parcel and Intent to rebuild single videos and typed arrays, for example when a list
     * of videos is read back with getParcelableArrayListExtra.
     */
    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel in) {
            return new VideoObject(in);
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };
}
