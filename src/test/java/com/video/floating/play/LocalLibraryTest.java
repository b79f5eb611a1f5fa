/*
 * Covers the local library in the app's SQLite database: favourites, history and user playlists,
 * through their screens and through VideoManager, SearchHistoryHelper and PlaylistSongManager
 * directly. Screens reload off the main thread when a change is broadcast, so helpers run the main
 * looper, join the app's threads and run it again before reading rows. holder also lays the list
 * out at a fixed size so that a holder exists for each position. Rows are moved and swiped through
 * ItemTouchCallback, popup items are picked from the newest window, and dialogs are filled through
 * the latest one.
 */
package com.video.floating.play;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.video.floating.play.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.Database;
import unnamed.ImmutableIndexLabel;
import unnamed.ItemTouchCallback;
import unnamed.PlaylistDialogs;
import unnamed.PlaylistEntity;
import unnamed.PlaylistSongManager;
import unnamed.SearchHistoryHelper;
import unnamed.SelectionListener;
import unnamed.VideoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, history and local playlists, on Robolectric's SQLite. */
@RunWith(AppTestRunner.class)
public class LocalLibraryTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void favourites() {
        FavoriteActivity a = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        PlaylistDialogs.addToFavorite(a, video("A"));
        PlaylistDialogs.addToFavorite(a, video("B"));
        PlaylistDialogs.addToFavorite(a, video("A"));
        // The second add of A only shows a toast; the list keeps one A.
        assertEquals("Already in favorites", ShadowToast.getTextOfLatestToast());
        settle(a);
        RecyclerView rv = a.findViewById(R.id.card_recycler_view);
        // The newest favourite comes first: B was added after A.
        assertEquals("[B, A]", ids(shownVideos(rv)));

        // A bare callback over the screen's adapter is driven with onMove and onSwiped as a drag
        // would drive it, with no touch helper involved.
        ItemTouchCallback touch = new ItemTouchCallback((SelectionListener) rv.getAdapter());
        touch.onMove(rv, holder(rv, 0), holder(rv, 1));
        // Moving row 0 onto row 1 turns [B, A] into [A, B], and the new order is written to the
        // database at once.
        assertEquals("[A, B]", ids(new VideoManager(app).getFavorites()));
        touch.onSwiped(holder(rv, 0), ItemTouchHelper.START);
        // A swipe on row 0 removes A from the favourites table, not just from the screen.
        assertEquals("[B]", ids(new VideoManager(app).getFavorites()));

        holder(rv, 0).itemView.performClick();
        // The click plays the shown list; lastPlayed also checks that the start position is 0, the
        // clicked row.
        assertEquals("[B]", ids(lastPlayed()));

        clearAll(a);
        assertEquals("[]", ids(new VideoManager(app).getFavorites()));
        assertEmptyText(a, "You haven't any favorite video");

        for (String id : new String[]{"A", "B", "C"}) {
            PlaylistDialogs.addToFavorite(a, video(id));
        }
        touch.onMove(rv, holder(rv, 0), holder(rv, 2)); // a fast drag passes two rows at once
        // Re-added as newest first, [C, B, A]; moving C from row 0 to row 2 gives [B, A, C] on
        // screen and in the database.
        assertEquals("[B, A, C]", ids(shownVideos(rv)));
        assertEquals("[B, A, C]", ids(new VideoManager(app).getFavorites()));
    }

    @Test
    public void history() {
        HistoryActivity a = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        settle(a);
        assertEmptyText(a, "You haven't any history video");
        for (String id : new String[]{"A", "B", "C"}) {
            // Each play raises the history counter, so later plays list first: [C, B, A].
            play(id);
        }
        settle(a);
        RecyclerView rv = a.findViewById(R.id.card_recycler_view);
        assertEquals("[C, B, A]", ids(shownVideos(rv)));

        ItemTouchCallback touch = new ItemTouchCallback((SelectionListener) rv.getAdapter());
        touch.onMove(rv, holder(rv, 0), holder(rv, 2)); // a fast drag passes two rows at once
        // Moving C from row 0 to row 2 gives [B, A, C], saved at once.
        assertEquals("[B, A, C]", ids(shownVideos(rv)));
        assertEquals("[B, A, C]", ids(new VideoManager(app).getHistory()));
        touch.onMove(rv, holder(rv, 2), holder(rv, 0));
        touch.onMove(rv, holder(rv, 0), holder(rv, 1));
        // From [B, A, C], row 2 to row 0 gives [C, B, A], then row 0 to row 1 gives [B, C, A].
        assertEquals("[B, C, A]", ids(new VideoManager(app).getHistory()));
        popup(holder(rv, 1).itemView.findViewById(R.id.btn_option), R.id.menu_delete);
        // Row 1 holds C, so deleting it leaves [B, A].
        assertEquals("[B, A]", ids(new VideoManager(app).getHistory()));

        clearAll(a);
        assertEquals("[]", ids(new VideoManager(app).getHistory()));
        assertEmptyText(a, "You haven't any history video");
    }

    @Test
    public void myPlaylist() {
        MyPlaylistActivity a = Robolectric.buildActivity(MyPlaylistActivity.class).setup().get();
        // On this screen the menu item opens the create-playlist dialog, as
        // showCreatePlaylistDialog does directly.
        shadowOf(a).clickMenuItem(R.id.action_menu);
        typeAndOk("Road");
        PlaylistDialogs.showCreatePlaylistDialog(a);
        typeAndOk("Home");
        VideoObject v1 = video("v1"), v2 = video("v2");
        addToPlaylist(a, v1, "Road");
        addToPlaylist(a, v2, "Road");
        addToPlaylist(a, v1, "Road");
        // The repeated v1 is refused with a toast, so Road ends with v1, v2 and v3, and Home with
        // v1.
        assertEquals("Already in Road", ShadowToast.getTextOfLatestToast());
        addToPlaylist(a, video("v3"), "Road");
        addToPlaylist(a, v1, "Home");
        settle(a);
        RecyclerView rv = a.findViewById(R.id.card_recycler_view);
        assertEquals("Home", text(holder(rv, 0), R.id.txt_name));
        // Road was created first (id 1) and Home second (id 2); the list shows Home first, with
        // Road's count as 3.
        assertEquals("Road", text(holder(rv, 1), R.id.txt_name));
        assertEquals("3", text(holder(rv, 1), R.id.txt_number_video));
        // The playlist's image is the thumbnail of the video added last.
        assertEquals("thumb-v3", new SearchHistoryHelper(app).getPlaylist(1).getImage());

        popup(holder(rv, 1).itemView.findViewById(R.id.btn_option), R.id.menu_play_all);
        // Play all sends the three videos; idSet compares them sorted because their order is not
        // defined.
        assertEquals("[v1, v2, v3]", idSet(lastPlayed()));
        holder(rv, 1).itemView.performClick();
        VideoByPlaylistIdActivity p = Robolectric.buildActivity(VideoByPlaylistIdActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        settle(p);
        RecyclerView videos = p.findViewById(R.id.card_recycler_view);
        assertEquals("[v1, v2, v3]", idSet(shownVideos(videos)));
        int second = 0;
        // Finds v2's row, since the playlist's order is not defined.
        while (!shownVideos(videos).get(second).getVideoId().equals("v2")) {
            second++;
        }
        popup(holder(videos, second).itemView.findViewById(R.id.btn_option), R.id.menu_delete);
        assertEquals("[v1, v3]", idSet(new VideoManager(app).getPlaylistVideos(1)));
        assertEquals(2, new SearchHistoryHelper(app).getPlaylist(1).getCount());
        assertEquals("thumb-v3", new SearchHistoryHelper(app).getPlaylist(1).getImage()); // the latest added left
        // Deleting v2 leaves v1 and v3 in Road with count 2, keeps v3's image, and leaves Home's
        // v1 untouched.
        assertEquals("[v1]", ids(new VideoManager(app).getPlaylistVideos(2)));

        shadowOf(p).clickMenuItem(R.id.action_menu);
        // This menu item empties the playlist in the background, so its count is polled until 0.
        waitFor(() -> new SearchHistoryHelper(app).getPlaylist(1).getCount() == 0);
        assertTrue(new VideoManager(app).getPlaylistVideos(1).isEmpty());

        settle(a);
        popup(holder(rv, 0).itemView.findViewById(R.id.btn_option), R.id.menu_rename);
        typeAndOk("Sofa");
        // Row 0 is Home (id 2), renamed to Sofa.
        assertEquals("Sofa", new SearchHistoryHelper(app).getPlaylist(2).getName());
        popup(holder(rv, 0).itemView.findViewById(R.id.btn_option), R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, new SearchHistoryHelper(app).getPlaylists().size());
        // Deleting a playlist after confirmation removes it and its links, leaving one playlist.
        assertFalse(new PlaylistSongManager(app).containsSong(2, "v1"));
    }

    /** VideoTable: insert-or-ignore keeps the first row; favorite and history order the lists. */
    @Test
    public void videoRowsAndOrderColumns() {
        VideoManager videos = new VideoManager(app);
        VideoObject a = video("a");
        a.setHistory(3);
        // a is saved with history 3.
        videos.saveVideo(a);
        VideoObject again = video("a");
        again.setTitle("other");
        again.setFavoriteOrder(9);
        // The second save of a differs in title and favourite order, but the first row is kept.
        videos.saveVideo(again);
        VideoObject b = video("b");
        b.setHistory(5);
        b.setFavoriteOrder(2);
        videos.saveVideo(b);
        // Still one row for a.
        assertEquals(1, count("SELECT * FROM VideoTable WHERE ytId = 'a'"));
        List<VideoObject> history = videos.getHistory();
        assertEquals("[b, a]", ids(history));
        assertEquals("title a", history.get(1).getTitle());
        assertEquals("[b]", ids(videos.getFavorites()));
        // b's history 5 is above a's 3, so b lists first; a keeps its first title and is not a
        // favourite.
        assertFalse(videos.isFavorite("a"));
    }

    /** joinTable: the NOT EXISTS insert links a pair once, videos keep their added order. */
    @Test
    public void playlistLinks() {
        SearchHistoryHelper playlists = new SearchHistoryHelper(app);
        PlaylistSongManager songs = new PlaylistSongManager(app);
        playlists.addPlaylist(new PlaylistEntity(1, "One", "", 0));
        playlists.addPlaylist(new PlaylistEntity(2, "Two", "", 0));
        for (String id : new String[]{"c", "a", "b", "a"}) {
            new VideoManager(app).saveVideo(video(id));
            songs.addSong(new ImmutableIndexLabel(1, id));
        }
        songs.addSong(new ImmutableIndexLabel(2, "a"));
        // Adding c, a, b, a links three pairs: the repeated a is skipped.
        assertEquals(3, count("SELECT * FROM joinTable WHERE playlistId = 1"));
        List<VideoObject> list = new VideoManager(app).getPlaylistVideos(1);
        assertEquals("[a, b, c]", idSet(list));
        // Each video read through a playlist carries that playlist's id.
        assertEquals(1, list.get(0).getPlaylistId());

        playlists.removePlaylist(2);
        assertEquals(1, playlists.getPlaylists().size());
        assertFalse(songs.containsSong(2, "a"));
        assertTrue(songs.containsSong(1, "a"));
        // Removing playlist 2 drops its links but keeps the video rows and playlist 1's link.
        assertTrue(new VideoManager(app).existsVideo("a"));
    }

    /** An empty or taken name is refused with a message; nothing is stored and the id counter stays. */
    @Test
    public void refusedPlaylistNames() {
        MyPlaylistActivity a = Robolectric.buildActivity(MyPlaylistActivity.class).setup().get();
        PlaylistDialogs.showCreatePlaylistDialog(a);
        typeAndOk("   ");
        // A name of spaces alone counts as empty.
        assertEquals("Playlist name can not be empty", ShadowToast.getTextOfLatestToast());
        PlaylistDialogs.showCreatePlaylistDialog(a);
        typeAndOk("Road");
        PlaylistDialogs.showCreatePlaylistDialog(a);
        typeAndOk("Road");
        assertEquals("A playlist named \"Road\" already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new SearchHistoryHelper(app).getPlaylists().size());
        // One name was accepted, and the counter reads 2; the two refused names did not advance
        // it.
        assertEquals(2, new AppPreferences(app).getCountPlaylistId());
    }

    // --- helpers ---

    private static VideoObject video(String id) {
        // Title and thumbnail derive from the id, so "thumb-v3" and "title a" above can be
        // predicted.
        VideoObject v = new VideoObject();
        v.setVideoId(id);
        v.setTitle("title " + id);
        v.setThumbnailUrl("thumb-" + id);
        return v;
    }

    /** What the player does on each played video. */
    private void play(String id) {
        AppPreferences prefs = new AppPreferences(app);
        VideoObject v = video(id);
        // Each play takes the current counter as its history value and then raises it, so every
        // later play sorts ahead.
        v.setHistory(prefs.getCountHistory());
        new VideoManager(app).saveVideo(v);
        new VideoManager(app).updateHistory(v);
        prefs.setCountHistory(prefs.getCountHistory() + 1);
        // This broadcast makes an open history screen reload; runLoads then runs that reload.
        app.sendBroadcast(new Intent("action.it.com.refresh.history"));
    }

    /**
     * Keeps the list's order, giving text such as "[B, A]".
     */
    private static String ids(List<VideoObject> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoObject v : videos) {
            ids.add(v.getVideoId());
        }
        return ids.toString();
    }

    /** The given SQL orders a playlist by the never-written Id column, so its order is not defined. */
    private static String idSet(List<VideoObject> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoObject v : videos) {
            ids.add(v.getVideoId());
        }
        // Sorting makes the text independent of the row order.
        Collections.sort(ids);
        return ids.toString();
    }

    /** The adapter's list (each of the three adapters has getVideos()). */
    @SuppressWarnings("unchecked")
    private static List<VideoObject> shownVideos(RecyclerView rv) {
        try {
            // Read by reflection because the adapters share no type that declares getVideos.
            return (List<VideoObject>) rv.getAdapter().getClass().getMethod("getVideos").invoke(rv.getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<VideoObject> lastPlayed() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the newest broadcast so that the latest play wins; every play checked in this
        // file starts at position 0.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("action.it.com.item.listview.clicked".equals(sent.get(i).getAction())) {
                assertEquals(0, sent.get(i).getIntExtra("videoPosition", -1));
                return sent.get(i).getParcelableArrayListExtra("videoLists");
            }
        }
        throw new AssertionError("nothing played");
    }

    /** The row after the screen's reloads (each change broadcasts one) have run. */
    private static RecyclerView.ViewHolder holder(RecyclerView rv, int position) {
        runLoads();
        // Measuring and laying out at exactly 1080 by 1920 creates holders for the rows that fit;
        // the short lists here fit entirely.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position);
    }

    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private void clearAll(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_menu);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // the overlay permission is not granted here: an overlay window type would fail to show
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, confirm.getWindow().getAttributes().type);
        // Confirming runs the clear, and settle then waits for the reload.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(a);
    }

    private static void assertEmptyText(Activity a, String text) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(text, ((TextView) a.findViewById(R.id.txt_empty)).getText().toString());
    }

    private static void typeAndOk(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted, so the store and any toast exist before the next
        // assertion.
        idle();
    }

    private static void addToPlaylist(Activity a, VideoObject video, String playlist) {
        PlaylistDialogs.showAddToPlaylistDialog(a, video);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches each item's String.valueOf against the name and clicks the first match; no
            // match fails.
            if (playlist.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no playlist " + playlist);
    }

    /** Opens the row's popup menu and picks the item with this id. */
    private static void popup(View optionButton, int itemId) {
        optionButton.performClick();
        idle();
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The newest window is taken to be the popup that the click opened.
        ListView list = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /**
     * A depth-first search that returns the first ListView found, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int count(String sql) {
        // Counts rows of a raw query on the app's database, then closes the cursor.
        Cursor c = Database.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the loads that queued broadcasts ask for, waits for their threads and shows their results. */
    private static void runLoads() {
        idle();
        // Waits for the threads the first idle started, so the second idle can show their results.
        AppTestRunner.joinAppThreads();
        idle();
    }

    /** Runs the main looper until the screen's background load has shown its result. */
    private static void settle(Activity a) {
        runLoads();
        View progress = a.findViewById(R.id.progressBar);
        // A hidden progress bar marks a load whose result has been shown.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) {
        // At most 500 rounds of about 10 ms, roughly five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
