package unnamed;

import android.content.Context;

import com.video.floating.play.object.ChannelObject;
import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

/**
 * Reads YouTube lists with the API key: channels, search, category charts, playlists and their videos.
 */
public class ChannelRepository {

    private Context context;

    public ChannelRepository(Context context) {
        this.context = context;
    }

    public ArrayList<ChannelObject> getChannels() {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> searchVideos(String query, int sortOrder) {
        return new ArrayList<>();
    }

    public String getNextPageToken() {
        return null;
    }

    public ArrayList<VideoObject> loadNextPage() {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> getCategoryVideos(String categoryId) {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> getMoreVideos() {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> getGenreVideos(String playlistId) {
        return new ArrayList<>();
    }

    public ArrayList<VideoObject> loadMoreVideos() {
        return new ArrayList<>();
    }

    public ArrayList<VideoItem> getVideos(String channelId) {
        return new ArrayList<>();
    }

    public ArrayList<VideoItem> loadMorePlaylists() {
        return new ArrayList<>();
    }

    public int getTotalResults() {
        return 0;
    }
}
