package unnamed;

import android.app.Activity;

import com.video.floating.play.object.VideoObject;

/**
 * Shows the "add to one of my YouTube playlists" dialog that the player asks for, on the resumed screen only.
 */
public class PlaybackController {

    private Activity activity;
    private VideoObject video;

    public PlaybackController(Activity activity) {
        this.activity = activity;
    }

    public void setVideo(VideoObject video) {
        this.video = video;
    }

    public void showDialog() {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
