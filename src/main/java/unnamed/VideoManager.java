/*
 * Gives the rest of the app its video storage operations. Each call makes a fresh VideoTable over
 * Database.getDatabase(context) and forwards to it. saveVideo is the only write run between
 * Database.beginTransaction and Database.endTransaction. getPlaylistVideos is the only method that
 * reshapes the table's result before returning it.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

public class VideoManager {
    private Context context;

    public VideoManager(Context context) {
        this.context = context;
    }

    /**
     * ytId is the table's primary key and the insert ignores conflicts, so saving a video whose
     * ytId is already stored leaves the stored row untouched. Use updateHistory or updateFavorite
     * to change those columns.
     */
    public void saveVideo(VideoObject video) {
        VideoTable videoTable = new VideoTable(Database.getDatabase(context), context);
        Database.beginTransaction();
        videoTable.insertVideo(video);
        Database.endTransaction();
    }

    public ArrayList<VideoObject> getFavorites() {
        VideoTable videoTable = new VideoTable(Database.getDatabase(context), context);
        return videoTable.getFavorites();
    }

    public ArrayList<VideoObject> getHistory() {
        VideoTable videoTable = new VideoTable(Database.getDatabase(context), context);
        return videoTable.getHistory();
    }

    public ArrayList<VideoObject> getPlaylistVideos(int playlistId) {
        VideoTable videoTable = new VideoTable(Database.getDatabase(context), context);
        ArrayList<VideoObject> playlist = videoTable.getPlaylistVideos(playlistId);
        ArrayList<VideoObject> correct = new ArrayList<>();
        // The table returns rows by Id descending, and walking from the end reverses that: Ids 5,
        // 3, 1 come back as 1, 3, 5. An empty result gives an empty list.
        if (playlist.size() > 0) {
            for (int i = playlist.size() - 1; i >= 0; i--) {
                correct.add(playlist.get(i));
            }
        }
        return correct;
    }

    public void updateHistory(VideoObject video) {
        VideoTable videoTable = new VideoTable(Database.getDatabase(context), context);
        videoTable.updateHistory(video);
    }

    public void updateFavorite(VideoObject video) {
        VideoTable videoTable = new VideoTable(Database.getDatabase(context), context);
        videoTable.updateFavorite(video);
    }

    /**
     * An empty getVideoId() on the found object means no row matched, which gives false. Otherwise any
     * positive favorite counts. The id matches by substring, as in findByYtId.
     */
    public boolean isFavorite(String id) {
        VideoTable videoTable = new VideoTable(Database.getDatabase(context), context);
        VideoObject result = videoTable.findByYtId(id);
        if (!TextUtils.isEmpty(result.getVideoId())) {
            return result.getFavoriteOrder() > 0;
        }
        return false;
    }

    /**
     * Like isFavorite, this matches the id as a substring of ytId.
     */
    public boolean existsVideo(String id) {
        VideoTable videoTable = new VideoTable(Database.getDatabase(context), context);
        return videoTable.existsByYtId(id);
    }
}
