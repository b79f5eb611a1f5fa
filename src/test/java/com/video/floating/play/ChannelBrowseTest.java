/*
 * Browses channels through their screens. The genres tab's grid of channels leads to a channel's
 * playlists and then to one playlist's videos, each screen built from the intent its predecessor
 * recorded. A second test builds the channel page from a hand-made ChannelObject and checks its
 * header, its uploads and playlists fragments, and the sign-in prompt behind Subscribe. The static
 * helpers pagesToEnd and row are package-visible, and list and row wait on background loads
 * through BrowseSupport.waitFor.
 */
package com.video.floating.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.video.floating.play.object.ChannelObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppPreferences;
import unnamed.ChannelListFragment;
import unnamed.ChannelPlaylistsFragment;
import unnamed.ChannelVideosFragment;

/** Genres tab (channels, their playlists, a playlist's videos) and the channel page's two tabs. */
@RunWith(AppTestRunner.class)
public class ChannelBrowseTest {

    @Before
    public void setUp() {
        // Runs before each test because every screen here loads its lists through BrowseSupport.
        BrowseSupport.startServer();
    }

    @Test
    public void genresChannelPlaylistVideos() {
        // Set before the main activity is built; if no ChannelListFragment ends up among its
        // fragments, list throws an AssertionError.
        new AppPreferences(RuntimeEnvironment.getApplication()).setShowTab2(1);
        MainActivityFloatingWebview main = Robolectric.buildActivity(MainActivityFloatingWebview.class).setup().get();
        RecyclerView grid = list(main, ChannelListFragment.class);
        // Five channels, the same count ChannelRepositoryTest reads from getChannels.
        BrowseSupport.waitFor(() -> grid.getAdapter().getItemCount() == 5);
        View lumen = row(grid, 0);
        assertEquals("Lumen Beats", CategoryTest.text(lumen, R.id.txt_name));
        // The grid abbreviates 184000 subscribers to "184K", while the channel page shows the same
        // count grouped as "184,000".
        assertEquals("184K", CategoryTest.text(lumen, R.id.txt_subs));
        lumen.performClick();

        // next checks the started class before building it, so a tap that opens the wrong screen
        // fails here rather than later.
        PlaylistOfChannelActivity playlists = next(main, PlaylistOfChannelActivity.class);
        RecyclerView rows = (RecyclerView) playlists.findViewById(R.id.card_recycler_view);
        BrowseSupport.waitFor(() -> rows.getAdapter().getItemCount() == 3);
        assertEquals("24 Videos", CategoryTest.text(row(rows, 0), R.id.txt_video_count));
        row(rows, 0).performClick();

        VideoGenresActivity videos = next(playlists, VideoGenresActivity.class);
        // The playlist's name reaches the video screen through the intent and becomes its title.
        assertEquals("Best of Lumen Beats", videos.getTitle().toString());
        // 24 = a first page of 20 plus 4 after scrolling, matching BEST_OF_LUMEN in
        // ChannelRepositoryTest.
        pagesToEnd((RecyclerView) videos.findViewById(R.id.card_recycler_view), 24);
    }

    @Test
    public void channelPageShowsVideosAndPlaylists() {
        // The page gets its channel only through the "channelObject" extra; the header fields
        // below come from this object.
        ChannelObject channel = new ChannelObject();
        channel.setId(ChannelRepositoryTest.LUMEN);
        channel.setName("Lumen Beats");
        channel.setSubscriberCount(184000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailChannelActivity.class)
                .putExtra("channelObject", channel);
        DetailChannelActivity page = Robolectric.buildActivity(DetailChannelActivity.class, intent).setup().get();
        assertEquals("Lumen Beats", CategoryTest.text(page.getWindow().getDecorView(), R.id.txt_channel_name));
        assertEquals("Subscribers : 184,000", CategoryTest.text(page.getWindow().getDecorView(), R.id.txt_subscribed));

        // 22 uploads: a first page of 20 and a last page of 2, matching the channel's video count
        // in ChannelRepositoryTest.
        pagesToEnd(list(page, ChannelVideosFragment.class), 22); // the channel's uploads

        RecyclerView playlists = list(page, ChannelPlaylistsFragment.class);
        BrowseSupport.waitFor(() -> playlists.getAdapter().getItemCount() == 3);
        // Row 1 is the second playlist; its id and name leave as the "playlistId" and
        // "playlistName" extras of the started VideoGenresActivity.
        row(playlists, 1).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoGenresActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("PL1CuZyzaA3U2OLzu6UQBGSyLvVSskUVIN", open.getStringExtra("playlistId"));
        assertEquals("Live Sessions", open.getStringExtra("playlistName"));

        // signed out, Subscribe asks to sign in, and asks again after No
        for (int ask = 0; ask < 2; ask++) {
            // The latest dialog is recorded first, so assertNotSame proves each click shows a new
            // dialog rather than finding the old one.
            Dialog before = ShadowDialog.getLatestDialog();
            page.findViewById(R.id.btSubscribe).performClick();
            AlertDialog login = MainScreenTest.latestDialog();
            assertNotSame(before, login);
            login.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Lets the dismissal from No run before the next Subscribe click.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the first page of 20, scrolls to its end and waits for the rest. */
    static void pagesToEnd(RecyclerView list, int total) {
        BrowseSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);
        // Row 19 is the last row of the first page; reaching it starts the next load.
        list.scrollToPosition(19);
        BrowseSupport.waitFor(() -> list.getAdapter().getItemCount() == total);
    }

    /**
     * Returns the card_recycler_view of the first support fragment of the given type; that
     * fragment must already have its view, and none found throws an AssertionError naming the
     * type.
     */
    static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.card_recycler_view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View row(RecyclerView list, int position) {
        // A holder exists only for a bound, laid-out row, so this polls until the position has
        // one.
        BrowseSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Checks the recorded intent's class against type before building the activity from that
     * intent, so a wrong screen fails with both class names shown.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
