package unnamed;

import android.content.Context;

import com.video.floating.play.object.ChannelObject;
import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

/**
 * Reads and changes the signed-in account's YouTube lists with its access token.
 */
public class PlaylistRepository {

    private Context context;

    public PlaylistRepository(Context context) {
        this.context = context;
    }

    public ArrayList<VideoItem> getPlaylistItems() {
        return new ArrayList<>();
    }

    public ArrayList<VideoItem> loadPlaylists() {
        return new ArrayList<>();
    }

    public ArrayList<VideoItem> loadMorePlaylists() {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> getWatchLaterVideos() {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> getUploadedVideos() {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> getLikedVideos() {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> getMoreWatchLaterVideos() {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> getMoreUploadedVideos() {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> getMoreLikedVideos() {
        return new ArrayList<>();
    }

    public boolean removeFromPlaylist(VideoObject video) {
        return false;
    }

    public ArrayList<VideoObject> getPlaylistVideos(String playlistId) {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> loadMoreVideos() {
        return new ArrayList<>();
    }

    public boolean removeVideo(VideoObject video) {
        return false;
    }

    public ArrayList<ChannelObject> getSubscriptions() {
        return new ArrayList<>();
    }

    public ArrayList<ChannelObject> getMoreSubscriptions() {
        return new ArrayList<>();
    }

    public int getTotalResults() {
        return 0;
    }

    public boolean isSubscribed(VideoObject video) {
        return false;
    }

    public boolean subscribe(VideoObject video) {
        return false;
    }

    public boolean unsubscribe(String subscriptionId) {
        return false;
    }
}
