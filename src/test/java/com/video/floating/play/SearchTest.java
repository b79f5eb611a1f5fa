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

import com.video.floating.play.object.VideoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import unnamed.VideoListAdapter3;

/** Search: suggestions, results with history, paging, sort order, music only, empty submit, history. */
@RunWith(AppTestRunner.class)
public class SearchTest {

    @Test
    public void searchesSortsFiltersPagesAndKeepsHistory() {
        BrowseSupport.startServer();
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        Menu menu = ((Toolbar) search.findViewById(R.id.toolbar)).getMenu();
        SearchView box = (SearchView) menu.findItem(R.id.action_search).getActionView();

        Cursor suggestions = box.getSuggestionsAdapter().runQueryOnBackgroundThread("musi");
        assertTrue(suggestions.moveToFirst());
        assertTrue(suggestions.getString(1).toLowerCase().contains("musi"));

        box.setQuery("", true); // an empty submit keeps the trending view
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_trending).getVisibility());
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.card_recycler_view);
        box.setQuery("music", true);
        BrowseSupport.waitFor(() -> results.getAdapter().getItemCount() == 20);
        assertEquals("My First Music Video: Paper Moon", title(results, 0));
        results.scrollToPosition(19);
        BrowseSupport.waitFor(() -> results.getAdapter().getItemCount() == 24); // then no next page token

        search.onOptionsItemSelected(menu.findItem(R.id.menu_sort_by));
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().setItemChecked(1, true); // Upload Date
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BrowseSupport.waitFor(() -> "Ukulele Cover Music Session".equals(title(results, 0)));

        box.setQuery("my", true);
        BrowseSupport.waitFor(() -> results.getAdapter().getItemCount() == 5);
        search.onOptionsItemSelected(menu.findItem(R.id.menu_music_only));
        BrowseSupport.waitFor(() -> results.getAdapter().getItemCount() == 1);

        box.findViewById(R.id.search_close_btn).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_trending).getVisibility());
        final RecyclerView history = (RecyclerView) search.findViewById(R.id.recycler_view_history_search);
        BrowseSupport.waitFor(() -> history.getAdapter().getItemCount() == 2); // "my", "music"
        search.findViewById(R.id.txt_clear).performClick();
        BrowseSupport.waitFor(() -> search.findViewById(R.id.layout_search_history).getVisibility() == View.GONE);
    }

    private static String title(RecyclerView list, int position) {
        VideoObject video = ((VideoListAdapter3) list.getAdapter()).getVideos().get(position);
        return video == null ? null : video.getTitle();
    }
}
