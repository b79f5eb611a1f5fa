/*
 * Ties one screen's choose-playlist dialog to that screen's lifecycle. onResume allows showing,
 * and setVideo supplies the video. showDialog opens at most one dialog through
 * PlaylistDialogs.openChoosePlaylistDialog, and onPause dismisses it and forgets it.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;

import com.video.floating.play.object.VideoObject;

/**
 * Shows the "add to one of my YouTube playlists" dialog that the player asks for, on the resumed screen only.
 * Every live screen receives the player's request, so only a resumed screen without such a dialog already
 * showing answers it.
 */
public class PlaybackController {

    private Activity activity;
    private VideoObject video;
    private boolean resumed;
    private Dialog dialog;

    public PlaybackController(Activity activity) {
        this.activity = activity;
    }

    public void setVideo(VideoObject video) {
        this.video = video;
    }

    public void showDialog() {
        if (!resumed || video == null || (dialog != null && dialog.isShowing())) {
            return;
        }
        // A null return (not signed in, or no cached playlists) leaves dialog null, so the next
        // request simply tries again.
        dialog = PlaylistDialogs.openChoosePlaylistDialog(activity, video);
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
