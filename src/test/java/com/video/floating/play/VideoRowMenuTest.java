/*
 * Loads VideoGenresActivity for one playlist, waits for its 20 videos, and works the per-row popup
 * menu through pick. Play now is checked among the broadcasts the application has sent, and Share
 * through the chooser the activity starts.
 */
package com.video.floating.play;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The video row menu: Play now broadcasts the list from that row; Share sends the watch URL. */
@RunWith(AppTestRunner.class)
public class VideoRowMenuTest {

    @Test
    public void playNowAndShare() {
        BrowseSupport.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoGenresActivity.class)
                .putExtra("playlistId", ChannelRepositoryTest.BEST_OF_LUMEN).putExtra("playlistName", "Best of");
        VideoGenresActivity screen = Robolectric.buildActivity(VideoGenresActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.card_recycler_view);
        BrowseSupport.waitFor(() -> list.getAdapter().getItemCount() == 20);

        pick(list, 2, 0); // Play now
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Play now's broadcast is taken as the second-to-last sent, so one more broadcast follows
        // it.
        Intent play = sent.get(sent.size() - 2);
        assertEquals("action.it.com.item.listview.clicked", play.getAction());
        assertEquals(2, play.getIntExtra("videoPosition", -1));
        // Row 2 gives videoPosition 2 and a videoLists holding all 20 loaded videos.
        assertEquals(20, play.getParcelableArrayListExtra("videoLists").size());

        pick(list, 0, 4); // Share
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The share intent sits inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youtube.com/watch?v=FJors_6ILi8", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the row's menu and picks an item by its position. */
    private static void pick(RecyclerView list, int row, int item) {
        ChannelBrowseTest.row(list, row).findViewById(R.id.btn_option).performClick();
        // The content view may wrap the ListView in other ViewGroups, so the loop follows first
        // children down to it.
        View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(view instanceof ListView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        ((ListView) view).performItemClick(null, item, item);
    }
}
