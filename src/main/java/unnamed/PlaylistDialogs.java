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
        openChoosePlaylistDialog(activity, video);
    }

    public static void showCreatePlaylistDialog(Activity activity) {
    }

    public static void showRenamePlaylistDialog(Context context, PlaylistEntity playlist) {
    }

    public static void showDeletePlaylistDialog(Context context, PlaylistEntity playlist) {
    }

    public static void removeFromPlaylist(Activity activity, VideoObject video) {
    }

    // ---- the account's YouTube playlists (showChoosePlaylistDialog, PlaybackController) ----

    /**
     * Lists the account's playlists cached by MainActivity; the pick inserts the video into that playlist.
     * Not connected: the toast and the sign-in request. Returns the dialog shown, or null when none is.
     */
    static android.app.Dialog openChoosePlaylistDialog(final Activity activity, final VideoObject video) {
        AppPreferences prefs = new AppPreferences(activity);
        if (!prefs.isConnected()) {
            AppUtils.showToast(activity, "You need to sign into your google account first");
            activity.sendBroadcast(new android.content.Intent("action.music.ytfor.signin.account"));
            return null;
        }
        final java.util.ArrayList<VideoItem> playlists = prefs.getPlaylist();
        if (video == null || playlists == null || playlists.isEmpty()) {
            AppUtils.showToast(activity, "No playlist found in your account");
            return null;
        }
        String[] titles = new String[playlists.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlists.get(i).getPlainTitle();
        }
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle("Add to playlist")
                .setItems(titles, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        addToYoutubePlaylist(activity, playlists.get(which).getId(), video.getVideoId());
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        dialog.show();
        return dialog;
    }

    private static void addToYoutubePlaylist(final Activity activity, final String playlistId, final String videoId) {
        final String accessToken = new AppPreferences(activity).getAccessToken();
        new CancellableTask(activity) {
            boolean added;

            @Override
            protected void doWork() {
                added = insertPlaylistItem(accessToken, playlistId, videoId);
            }

            @Override
            protected void onFinished() {
                if (added) {
                    AppUtils.showToast(activity, "Added to playlist");
                    activity.sendBroadcast(new android.content.Intent("action.music.ytfor.reload.youtube.playlist"));
                } else {
                    AppUtils.showToast(activity, "Fail! An error occurred, please try again.");
                }
            }
        }.start();
    }

    /** POST playlistItems with the Bearer token; true on a 2xx answer. */
    private static boolean insertPlaylistItem(String accessToken, String playlistId, String videoId) {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                .build();
        try {
            org.json.JSONObject resourceId = new org.json.JSONObject().put("kind", "youtube#video").put("videoId", videoId);
            org.json.JSONObject snippet = new org.json.JSONObject().put("playlistId", playlistId).put("resourceId", resourceId);
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet")
                    .header("Authorization", "Bearer " + accessToken)
                    .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"),
                            new org.json.JSONObject().put("snippet", snippet).toString()))
                    .build();
            okhttp3.Response response = client.newCall(request).execute();
            response.close();
            return response.isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }
}
