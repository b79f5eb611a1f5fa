/*
 * Drives the main screen's category tags end to end under Robolectric. A tag tap must start
 * VideoCategoryActivity. Its list fills a first page of 20 rows, loads the next page when scrolled
 * to its last row, and on a row click broadcasts the whole loaded list with the clicked position.
 * One test walks the Music, All and an empty category in turn on one main activity. The other
 * checks that a category still opens when the ad answer arrives after the main screen is
 * destroyed.
 */
package com.video.floating.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.video.floating.play.object.VideoObject;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppUtils;

/** Top tab: a category tag opens the category's most popular videos, paged; a row plays. */
@RunWith(AppTestRunner.class)
public class CategoryTest {

    @Test
    public void categoryTagListsPagesAndPlays() {
        BrowseSupport.startServer();
        new AppPreferences(RuntimeEnvironment.getApplication()).setCountCate(1); // no ad before the category
        MainActivityFloatingWebview main = Robolectric.buildActivity(MainActivityFloatingWebview.class).setup().get();

        // Index 5 is the sixth child of the flow layout; the second test ties this same index to
        // the name "Music".
        VideoCategoryActivity music = open(main, 5); // "Music"
        final RecyclerView list = (RecyclerView) music.findViewById(R.id.card_recycler_view);
        // The page loads off the main thread, so the count is polled; 20 is one page, which also
        // shows the first answer is not the whole set of 24.
        BrowseSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("My First Music Video: Paper Moon", text(row, R.id.txt_name));
        assertEquals("Robin Tinker", text(row, R.id.txt_author));
        assertEquals("2.4M views", text(row, R.id.txt_view));
        assertEquals("15:26", text(row, R.id.txt_duration));
        assertEquals(AppUtils.formatTimeAgo("2024-01-20T20:00:00Z"), text(row, R.id.txt_date));

        // Row 19 is the last row of the first page, and reaching it starts the next load: 20 + 4 =
        // 24, so the second page is also the last.
        list.scrollToPosition(19);
        BrowseSupport.waitFor(() -> list.getAdapter().getItemCount() == 24); // the last page: 24 music videos

        list.scrollToPosition(0);
        // A holder exists only for a row that has been laid out again after the scroll back, so
        // this waits before clicking.
        BrowseSupport.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The play intent is taken as the second-to-last broadcast, so the click is expected to
        // send exactly one more broadcast after it.
        Intent play = sent.get(sent.size() - 2);
        assertEquals("action.it.com.item.listview.clicked", play.getAction());
        assertEquals(1, play.getIntExtra("videoPosition", -1));
        ArrayList<VideoObject> played = play.getParcelableArrayListExtra("videoLists");
        // The broadcast carries all 24 loaded rows, not only the visible ones; position 1 matches
        // the clicked row.
        assertEquals(24, played.size());
        assertEquals("Live Music Session: Harbor Lights", played.get(1).getTitle());

        // The same main activity is reused, and open reads its next started activity, so each tag
        // tap must start one activity.
        final RecyclerView all = (RecyclerView) open(main, 0).findViewById(R.id.card_recycler_view);
        BrowseSupport.waitFor(() -> all.getAdapter().getItemCount() == 20);
        all.scrollToPosition(19);
        // Only one further page is checked: 20 + 20 = 40 of the 65, so a page of 20 and one of 5
        // would remain.
        BrowseSupport.waitFor(() -> all.getAdapter().getItemCount() == 40); // "All" pages through the 65 videos

        final VideoCategoryActivity autos = open(main, 1); // no videos
        // With no rows, the category screen shows its empty layout in place of the list once the
        // background load answers.
        BrowseSupport.waitFor(() -> autos.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
        assertEquals("No result", text(autos.getWindow().getDecorView(), R.id.txt_empty));
    }

    @Test
    public void adAnswerAfterTheScreenIsGoneStillOpensTheCategory() {
        // The controller is kept so the screen can be taken through pause, stop and destroy before
        // the ad answers.
        ActivityController<MainActivityFloatingWebview> screen = Robolectric.buildActivity(MainActivityFloatingWebview.class).setup();
        ((TagFlowLayout) screen.get().findViewById(R.id.id_flowlayout2)).getChildAt(5).performClick(); // the first tap loads an ad
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle(); // the ad's "no ad" answer comes
        // The start is still recorded on the destroyed activity's shadow, and its "name" extra
        // carries the tag's label.
        assertEquals("Music", shadowOf(screen.get()).getNextStartedActivity().getStringExtra("name"));
    }

    /**
     * Clicks the tag at a child index, asserts that a VideoCategoryActivity was started, and
     * builds that activity from the very intent the click produced, so its extras reach the
     * screen.
     */
    private static VideoCategoryActivity open(MainActivityFloatingWebview main, int tag) {
        ((TagFlowLayout) main.findViewById(R.id.id_flowlayout2)).getChildAt(tag).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().endsWith("VideoCategoryActivity"));
        return Robolectric.buildActivity(VideoCategoryActivity.class, intent).setup().get();
    }

    /**
     * A wrong id or a view that is not a TextView fails with an exception rather than an assertion
     * message.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
