package unnamed;

import android.app.Activity;
import android.content.Context;

import com.video.floating.play.object.VideoObject;

/**
 * Dialogs and actions for favourites, local playlists and the account's YouTube playlists.
 */
public class PlaylistDialogs {

    public static void addToFavorite(Activity activity, VideoObject video) {
    }

    public static void showAddToPlaylistDialog(Activity activity, VideoObject video) {
    }

    public static void showChoosePlaylistDialog(Activity activity, VideoObject video) {
    }

    public static void showCreatePlaylistDialog(Activity activity) {
    }

    public static void showRenamePlaylistDialog(Context context, PlaylistEntity playlist) {
    }

    public static void showDeletePlaylistDialog(Context context, PlaylistEntity playlist) {
    }

    public static void removeFromPlaylist(Activity activity, VideoObject video) {
    }
}
