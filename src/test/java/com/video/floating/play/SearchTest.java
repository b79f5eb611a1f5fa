/*
 * Drives SearchActivity under Robolectric and checks what its SearchView, result RecyclerView,
 * history list and trending TagFlowLayout show after each action. Lists update after the action
 * returns, so each such expectation is awaited with BrowseSupport.waitFor rather than asserted at
 * once. The first test is one ordered sequence whose history checks count the queries submitted
 * earlier in it, so moving or dropping a submit changes them. The second builds the activity twice
 * so the visible one starts after the keywords were seeded.
 */
package com.video.floating.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.video.floating.play.object.VideoObject;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.SearchHistoryManager;
import unnamed.VideoListAdapter3;

/** Search: suggestions, results, paging, sort order, music only, empty submit, history, trending keywords. */
@RunWith(AppTestRunner.class)
public class SearchTest {

    /** Fresh stand-in data. */
    @Before
    public void setUp() {
        BrowseSupport.startServer();
    }

    @Test
    public void searchesSortsFiltersPagesAndKeepsHistory() {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        Menu menu = ((Toolbar) search.findViewById(R.id.toolbar)).getMenu();
        // The SearchView is the action view of the search menu item, so it is reached through the
        // toolbar menu rather than findViewById.
        SearchView box = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // The suggestion query runs directly on the test thread, without typing; column 1 of the
        // cursor must hold a suggestion containing the typed prefix, compared in lower case.
        Cursor suggestions = box.getSuggestionsAdapter().runQueryOnBackgroundThread("musi");
        assertTrue(suggestions.moveToFirst());
        assertTrue(suggestions.getString(1).toLowerCase().contains("musi"));

        box.setQuery("", true); // an empty submit keeps the trending view
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_trending).getVisibility());
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.card_recycler_view);
        box.setQuery("music", true);
        BrowseSupport.waitFor(() -> results.getAdapter().getItemCount() == 20);
        assertEquals("My First Music Video: Paper Moon", title(results, 0));
        // Position 19 is the last of the first 20 results; scrolling there loads the next page,
        // and a total of 24 means that page brought 4.
        results.scrollToPosition(19);
        BrowseSupport.waitFor(() -> results.getAdapter().getItemCount() == 24); // then no next page token

        search.onOptionsItemSelected(menu.findItem(R.id.menu_sort_by));
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().setItemChecked(1, true); // Upload Date
        // Checking an item only selects it; the positive button applies it, after which a
        // different video heads the list.
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BrowseSupport.waitFor(() -> "Ukulele Cover Music Session".equals(title(results, 0)));

        // A new query replaces the list: "my" gives 5 videos, and turning on music only leaves 1
        // of them.
        box.setQuery("my", true);
        BrowseSupport.waitFor(() -> results.getAdapter().getItemCount() == 5);
        search.onOptionsItemSelected(menu.findItem(R.id.menu_music_only));
        BrowseSupport.waitFor(() -> results.getAdapter().getItemCount() == 1);

        box.findViewById(R.id.search_close_btn).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_trending).getVisibility());
        final RecyclerView history = (RecyclerView) search.findViewById(R.id.recycler_view_history_search);
        BrowseSupport.waitFor(() -> history.getAdapter().getItemCount() == 2); // "my", "music"
        ChannelBrowseTest.row(history, 0).findViewById(R.id.btn_clear).performClick(); // the x removes "my"
        // A fresh SearchHistoryManager is asked, so the removal must reach what it reads, not only
        // the adapter.
        assertEquals(1, new SearchHistoryManager(search).getSearches().size());
        ChannelBrowseTest.row(history, 0).performClick(); // "music" searches again
        assertEquals("music", box.getQuery().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_search).getVisibility());
        BrowseSupport.waitFor(() -> results.getAdapter().getItemCount() > 1);

        box.findViewById(R.id.search_close_btn).performClick();
        search.findViewById(R.id.txt_clear).performClick();
        BrowseSupport.waitFor(() -> search.findViewById(R.id.layout_search_history).getVisibility() == View.GONE);
    }

    @Test
    public void trendingKeywordsSeedOnceAddOpenAndDelete() {
        Robolectric.buildActivity(SearchActivity.class).setup(); // the first start seeds the defaults
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        final TagFlowLayout tags = (TagFlowLayout) search.findViewById(R.id.id_flowlayout);
        BrowseSupport.waitFor(() -> tags.getChildCount() == 22); // not seeded again
        assertEquals("Bank Account", tag(tags, 0));

        // The empty keyword gets the first toast; of "Rock" and "music" one already exists and
        // gets the second. The count goes from 22 to 23 with "music" first, so "music" is the one
        // added and new keywords go to the front.
        for (String keyword : new String[]{"", "Rock", "music"}) {
            search.findViewById(R.id.txt_add).performClick();
            AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
            // The field is found by position: the first child of the R.id.custom frame is the
            // dialog's own layout, and its first child is the EditText.
            ViewGroup custom = (ViewGroup) ((ViewGroup) add.findViewById(R.id.custom)).getChildAt(0);
            ((EditText) custom.getChildAt(0)).setText(keyword);
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        BrowseSupport.waitFor(() -> tags.getChildCount() == 23 && "music".equals(tag(tags, 0)));
        assertTrue(ShadowToast.showedToast("Fail. Keyword can not be null!"));
        assertTrue(ShadowToast.showedToast("Fail! This keyword is exits, please try again."));

        ListView options = tagOptions(tags);
        assertEquals("Open search", options.getAdapter().getItem(0));
        options.performItemClick(null, 0, 0);
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.card_recycler_view);
        BrowseSupport.waitFor(() -> results.getAdapter().getItemCount() == 20);
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_search).getVisibility());

        search.onBackPressed();
        options = tagOptions(tags);
        assertEquals("Delete", options.getAdapter().getItem(1));
        options.performItemClick(null, 1, 1);
        BrowseSupport.waitFor(() -> tags.getChildCount() == 22 && "Bank Account".equals(tag(tags, 0)));
    }

    /** Taps the first trending tag and returns the list of its dialog. */
    private static ListView tagOptions(TagFlowLayout tags) {
        tags.getChildAt(0).performClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static String tag(TagFlowLayout tags, int position) {
        // TagFlowLayout adds each tag's view as a direct child, so getChildAt(position) is the tag
        // and txt_name its label.
        return ((TextView) tags.getChildAt(position).findViewById(R.id.txt_name)).getText().toString();
    }

    private static String title(RecyclerView list, int position) {
        // The title comes from the adapter's list, not the row views, so it works for rows not
        // laid out; a null entry gives null instead of throwing.
        VideoObject video = ((VideoListAdapter3) list.getAdapter()).getVideos().get(position);
        return video == null ? null : video.getTitle();
    }
}
