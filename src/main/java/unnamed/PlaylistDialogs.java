/*
 * Builds the app's playlist dialogs and applies the choices to local storage or to the account's
 * YouTube playlists. Local changes go through SearchHistoryHelper for playlist rows,
 * PlaylistSongManager for video links and VideoManager for stored videos. Each then sends
 * ACTION_RELOAD_BOOKMARK or ACTION_REFRESH_MY_PLAYLIST so open screens reload. Typed names pass
 * through showNameDialog and checkName before createPlaylist or a rename writes anything. Account
 * playlists come from the list cached in AppPreferences, and an insert runs as a background POST
 * whose outcome is reported by a toast.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.video.floating.play.R;
import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Dialogs and actions for favourites, local playlists and the account's YouTube playlists.
 * Local playlists live in mPlaylistTable (through SearchHistoryHelper) and their videos in
 * joinTable (through PlaylistSongManager). Each change ends with the broadcast its screen reloads on.
 */
public class PlaylistDialogs {
    /**
     * Sent only by addToFavorite, after the favourite order has been written.
     */
    static final String ACTION_RELOAD_BOOKMARK = "action.it.com.reload.bookmark";
    /**
     * Sent after every local playlist change made here: create, rename, delete, add and remove.
     */
    static final String ACTION_REFRESH_MY_PLAYLIST = "action.it.com.refesh.my.playlist";

    /**
     * Stores the video and gives it the next favourite order, so it lists first. A video that is
     * already a favourite keeps its row and order.
     */
    public static void addToFavorite(Activity activity, VideoObject video) {
        VideoManager videos = new VideoManager(activity);
        if (videos.isFavorite(video.getVideoId())) {
            AppUtils.showToast(activity, "Already in favorites");
            return;
        }
        AppPreferences prefs = new AppPreferences(activity);
        // The stored count is the next order to hand out. With a stored 7, this video gets order 7
        // and the counter becomes 8.
        int order = prefs.getCountBookmark();
        videos.saveVideo(video);
        video.setFavoriteOrder(order);
        videos.updateFavorite(video);
        // The counter only moves after the video is stored, so the early return for an existing
        // favourite leaves it unchanged.
        prefs.setCountBookmark(order + 1);
        AppUtils.showToast(activity, "Added to favorites");
        activity.sendBroadcast(new Intent(ACTION_RELOAD_BOOKMARK));
    }

    /**
     * Lists the local playlists after a "New playlist" entry; the picked playlist gets the video.
     */
    public static void showAddToPlaylistDialog(final Activity activity, final VideoObject video) {
        final ArrayList<PlaylistEntity> playlists = new SearchHistoryHelper(activity).getPlaylists();
        // Slot 0 holds the New playlist entry, so the array is one longer and playlist i sits at
        // index i + 1. With two playlists, names has three entries.
        String[] names = new String[playlists.size() + 1];
        names[0] = "New playlist";
        for (int i = 0; i < playlists.size(); i++) {
            names[i + 1] = playlists.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(themed(activity));
        builder.setTitle("Add to playlist");
        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row, and which - 1 maps it back into playlists. Tapping row
                // 2 picks playlists.get(1).
                if (which > 0) {
                    addToPlaylist(activity, playlists.get(which - 1).getPlaylistId(), video);
                    return;
                }
                showNameDialog(activity, "New playlist", "", new NameAction() {
                    public void onName(String name) {
                        // createPlaylist returns null after its own toast when the name is empty
                        // or taken, and then no video is added.
                        PlaylistEntity created = createPlaylist(activity, name);
                        if (created != null) {
                            addToPlaylist(activity, created.getPlaylistId(), video);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", null);
        show(builder);
    }

    /**
     * Shows the same dialog as openChoosePlaylistDialog and drops the returned Dialog.
     */
    public static void showChoosePlaylistDialog(Activity activity, VideoObject video) {
        openChoosePlaylistDialog(activity, video);
    }

    public static void showCreatePlaylistDialog(final Activity activity) {
        showNameDialog(activity, "New playlist", "", new NameAction() {
            public void onName(String name) {
                createPlaylist(activity, name);
            }
        });
    }

    public static void showRenamePlaylistDialog(final Context context, final PlaylistEntity playlist) {
        showNameDialog(context, "Rename playlist", playlist.getName(), new NameAction() {
            public void onName(String name) {
                // An unchanged name returns before checkName runs, so there is no toast and no
                // write.
                if (name.equals(playlist.getName()) || !checkName(context, name)) {
                    return;
                }
                SearchHistoryHelper playlists = new SearchHistoryHelper(context);
                // The row is reloaded by id and only its name changes, so the stored image and
                // count are written back as they were.
                PlaylistEntity stored = playlists.getPlaylist(playlist.getPlaylistId());
                stored.setName(name);
                // updatePlaylist writes name, image and count by playlistId.
                playlists.updatePlaylist(stored);
                // The caller's entity is updated as well, so a list holding it shows the new name
                // even before it reloads.
                playlist.setName(name);
                context.sendBroadcast(new Intent(ACTION_REFRESH_MY_PLAYLIST));
            }
        });
    }

    /**
     * After a confirm, removes the playlist row and its links; the videos stay in VideoTable.
     */
    public static void showDeletePlaylistDialog(final Context context, final PlaylistEntity playlist) {
        AlertDialog.Builder builder = new AlertDialog.Builder(themed(context));
        builder.setTitle("Confirm");
        builder.setMessage("Delete playlist \"" + playlist.getName() + "\"?");
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new SearchHistoryHelper(context).removePlaylist(playlist.getPlaylistId());
                context.sendBroadcast(new Intent(ACTION_REFRESH_MY_PLAYLIST));
            }
        });
        show(builder);
    }

    /**
     * Removes the link between the video and the local playlist it was read from. The count and
     * image are taken from the videos left: the image is the one of the latest added.
     */
    public static void removeFromPlaylist(Activity activity, VideoObject video) {
        // The playlist id is taken from the VideoObject, so the video must come from a listing
        // that set it.
        int playlistId = video.getPlaylistId();
        new PlaylistSongManager(activity).removeSong(new ImmutableIndexLabel(playlistId, video.getVideoId()));
        // The count is recomputed from the remaining rows rather than decremented. With three
        // videos before the removal, rest has two and the count becomes 2.
        ArrayList<VideoObject> rest = new VideoManager(activity).getPlaylistVideos(playlistId);
        SearchHistoryHelper playlists = new SearchHistoryHelper(activity);
        PlaylistEntity playlist = playlists.getPlaylist(playlistId);
        playlist.setCount(rest.size());
        // A playlist left empty gets an empty image string.
        playlist.setImage(rest.isEmpty() ? "" : rest.get(0).getThumbnailUrl());
        playlists.updateCountAndImage(playlist);
        activity.sendBroadcast(new Intent(ACTION_REFRESH_MY_PLAYLIST));
    }

    /**
     * Links the video to the playlist once; a second add of the same video changes nothing.
     */
    static void addToPlaylist(Context context, int playlistId, VideoObject video) {
        SearchHistoryHelper playlists = new SearchHistoryHelper(context);
        PlaylistSongManager songs = new PlaylistSongManager(context);
        PlaylistEntity playlist = playlists.getPlaylist(playlistId);
        // The duplicate check runs before any write, so a repeated add neither stores the video
        // again nor raises the count.
        if (songs.containsSong(playlistId, video.getVideoId())) {
            AppUtils.showToast(context, "Already in " + playlist.getName());
            return;
        }
        new VideoManager(context).saveVideo(video);
        songs.addSong(new ImmutableIndexLabel(playlistId, video.getVideoId()));
        // The count rises from the stored row's value, and the image becomes this video's
        // thumbnail, so the latest added video is the cover.
        playlist.setCount(playlist.getCount() + 1);
        playlist.setImage(video.getThumbnailUrl());
        playlists.updateCountAndImage(playlist);
        AppUtils.showToast(context, "Added to " + playlist.getName());
        context.sendBroadcast(new Intent(ACTION_REFRESH_MY_PLAYLIST));
    }

    /**
     * Returns the new playlist, or null (after a message) when the name is empty or taken.
     */
    static PlaylistEntity createPlaylist(Context context, String name) {
        if (!checkName(context, name)) {
            return null;
        }
        AppPreferences prefs = new AppPreferences(context);
        // The stored value is the next id to use. A stored 4 gives this playlist id 4, and the
        // counter advances to 5 only after the row has been added.
        int playlistId = prefs.getCountPlaylistId();
        PlaylistEntity playlist = new PlaylistEntity(playlistId, name, "", 0);
        new SearchHistoryHelper(context).addPlaylist(playlist);
        prefs.setCountPlaylistId(playlistId + 1);
        context.sendBroadcast(new Intent(ACTION_REFRESH_MY_PLAYLIST));
        return playlist;
    }

    /**
     * Returns false after a toast for an empty name or one that hasPlaylist reports as used. Both
     * create and rename pass the trimmed text from showNameDialog.
     */
    private static boolean checkName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            AppUtils.showToast(context, "Playlist name can not be empty");
            return false;
        }
        if (new SearchHistoryHelper(context).hasPlaylist(name)) {
            AppUtils.showToast(context, "A playlist named \"" + name + "\" already exists");
            return false;
        }
        return true;
    }

    private interface NameAction {
        void onName(String name);
    }

    /**
     * One-line name input; Ok hands the trimmed text to the action. The field is android.R.id.edit.
     */
    private static void showNameDialog(Context context, String title, String name, final NameAction action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(themed(context));
        builder.setTitle(title);
        // The field is built from the builder's themed context, so it takes the dialog's style.
        final EditText input = new EditText(builder.getContext());
        input.setId(android.R.id.edit);
        input.setSingleLine();
        input.setHint("Playlist name");
        input.setText(name);
        // Places the cursor after the prefilled text, for example at 5 for a five-letter current
        // name when renaming.
        input.setSelection(input.length());
        FrameLayout layout = new FrameLayout(builder.getContext());
        // setPadding takes pixels, so the margin around the field changes with screen density.
        layout.setPadding(50, 30, 50, 0);
        layout.addView(input);
        builder.setView(layout);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Trimming means a name made only of spaces reaches checkName as empty and is
                // rejected.
                action.onName(input.getText().toString().trim());
            }
        });
        show(builder);
    }

    private static Context themed(Context context) {
        // Every local dialog here goes through this wrapper; openChoosePlaylistDialog builds from
        // the bare activity instead.
        return new ContextThemeWrapper(context, R.style.AlertDialog_Custom);
    }

    private static void show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // When overlay drawing is allowed, the window type is switched to AppUtils' overlay type,
        // and this is done before show, while the window has not yet been added.
        if (AppUtils.canDrawOverlays(dialog.getContext())) dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        dialog.show();
    }

    // ---- the account's YouTube playlists (showChoosePlaylistDialog, PlaybackController) ----

    /**
     * Lists the account's playlists cached by MainActivity; the pick inserts the video into that playlist.
     * Not connected: the toast and the sign-in request. Returns the dialog shown, or null when none is.
     */
    static Dialog openChoosePlaylistDialog(final Activity activity, final VideoObject video) {
        AppPreferences prefs = new AppPreferences(activity);
        // When not signed in, nothing is shown and a sign-in request is broadcast. The null return
        // lets PlaybackController retry on its next request.
        if (!prefs.isConnected()) {
            AppUtils.showToast(activity, "You need to sign into your google account first");
            activity.sendBroadcast(new Intent("action.music.ytfor.signin.account"));
            return null;
        }
        final ArrayList<VideoItem> playlists = prefs.getPlaylist();
        // A null video would fail on tap, so it is rejected here together with a missing or empty
        // cache.
        if (video == null || playlists == null || playlists.isEmpty()) {
            AppUtils.showToast(activity, "No playlist found in your account");
            return null;
        }
        String[] titles = new String[playlists.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlists.get(i).getPlainTitle();
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Add to playlist")
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes titles and playlists alike, because titles was filled from
                        // playlists in the same order.
                        addToYoutubePlaylist(activity, playlists.get(which).getId(), video.getVideoId());
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        if (AppUtils.canDrawOverlays(dialog.getContext())) dialog.getWindow().setType(AppUtils.getOverlayWindowType());
        dialog.show();
        return dialog;
    }

    private static void addToYoutubePlaylist(final Activity activity, final String playlistId, final String videoId) {
        // The token is read once on the calling thread, and the background work uses this copy of
        // the string.
        final String accessToken = new AppPreferences(activity).getAccessToken();
        new CancellableTask(activity) {
            // Written in doWork and read in onFinished. It stays false when the request fails or
            // throws.
            boolean added;

            @Override
            protected void doWork() {
                added = insertPlaylistItem(accessToken, playlistId, videoId);
            }

            @Override
            protected void onFinished() {
                if (added) {
                    AppUtils.showToast(activity, "Added to playlist");
                    activity.sendBroadcast(new Intent("action.music.ytfor.reload.youtube.playlist"));
                } else {
                    AppUtils.showToast(activity, "Fail! An error occurred, please try again.");
                }
            }
        }.start();
    }

    /** POST playlistItems with the Bearer token; true on a 2xx answer. */
    private static boolean insertPlaylistItem(String accessToken, String playlistId, String videoId) {
        // A new client is built for each call, with a 15 s connect limit and a 20 s read limit.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        try {
            // Builds the body {snippet: {playlistId, resourceId: {kind, videoId}}} for the
            // playlistItems insert.
            JSONObject resourceId = new JSONObject().put("kind", "youtube#video").put("videoId", videoId);
            JSONObject snippet = new JSONObject().put("playlistId", playlistId).put("resourceId", resourceId);
            Request request = new Request.Builder()
                    .url("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet")
                    .header("Authorization", "Bearer " + accessToken)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                            new JSONObject().put("snippet", snippet).toString()))
                    .build();
            Response response = client.newCall(request).execute();
            // Closing releases the connection. isSuccessful only checks the status code, so
            // reading it after close still works.
            response.close();
            return response.isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }
}
