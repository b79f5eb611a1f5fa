/*
 * Runs a video search screen. A toolbar search view sends queries to ChannelRepository on a
 * CancellableTask, and the results fill a RecyclerView that requests further pages as the user
 * nears its end. When no query is active, a trending-keyword tag panel and a recent-search list
 * are shown instead, and showTrendingLayout swaps the two panels according to the shared
 * showTrending flag. Every search entry point (submit, suggestion, history row, trending tag, sort
 * or music toggle) sets the shared query field and then calls runSearch. Broadcasts reload
 * bookmarks, trending keys and history, and on some openings an interstitial ad is shown behind a
 * loading dialog.
 */
package com.video.floating.play;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.video.floating.play.object.VideoObject;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CancellableTask;
import unnamed.ChannelRepository;
import android.support.v4.content.ContextCompat;
import unnamed.IndexLabel;
import android.support.v4.view.MenuItemCompat;
import unnamed.MutableIndexLabel;
import unnamed.SearchHistoryAdapter;
import unnamed.SearchHistoryManager;
import unnamed.SearchSuggestionAdapter;
import com.zhy.view.flowlayout.TagAdapter;
import unnamed.TrendingKeyManager;
import unnamed.VideoListAdapter3;

/**
 * The activity reference used in several setup methods is not declared in this class, so it is
 * inherited from BaseAppCompatActivity.
 */
public class SearchActivity extends BaseAppCompatActivity {

    private ChannelRepository videoLoader;
    /**
     * State for the scroll listener: the two counts are refreshed on each scroll event, and
     * loadMoreThreshold is how many rows before the end of the list a next page is requested.
     */
    private int lastVisiblePosition, totalItemCount, loadMoreThreshold = 5;
    /**
     * Holds the current result list. performSearch replaces it with a new list for each query, and
     * loadMoreResults briefly appends a placeholder to it while a page loads.
     */
    private ArrayList<VideoObject> videos;
    private VideoListAdapter3 videoAdapter;
    private ProgressBar progressBar;
    private View emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    private View trendingLayout, searchLayout;
    private MenuItem searchMenuItem, musicOnlyItem;
    private SearchView searchView;
    private RecyclerView cardRecyclerView;
    /**
     * Gates the scroll listener. It is true while a page is loading, and it also stays true when a
     * search returns nothing or no next page exists, so scrolling requests nothing until a search
     * with results clears it.
     */
    private boolean isLoadingMore;
    /**
     * Only one search or page load is tracked at a time; starting either one cancels the task held
     * here.
     */
    public CancellableTask loadTask;
    private AppPreferences settings;
    /**
     * Shared input for runSearch, so every caller assigns it before calling runSearch.
     */
    private String query = null;
    /**
     * True while the trending and history panel replaces the results; onBackPressed reads it to
     * choose between clearing the search and finishing.
     */
    private boolean showTrending = true;
    private TextView clearHistoryButton;
    private TextView addTrendingButton;
    private View historyLayout;
    private RecyclerView historyRecyclerView;
    private TagFlowLayout tagFlowLayout;

    InputMethodManager inputMethodManager;

    /**
     * Seeds the trending store the first time it holds no keys; defaultTrendingKeys adds them in
     * reverse array order.
     */
    private String[] defaultTrendingKeywords = new String[]{"Bank Account", "eminem", "los temerarios", "prince", "Kendrick Lamar", "Younger Now", "Slow hands", "Lady GaGa", "maroon 5", "Rock", "Selena gomez", "Taylor swift", "Katy Perry", "Sia", "Adele", "Michael Jackson", "The Beatles", "Garth Brooks", "Elvis Presley", "Led Zeppelin", "Eagles", "Billy Joel"};

    private LayoutInflater inflater;

    private TrendingKeyManager trendingStore;
    /**
     * reloadTrending replaces this list rather than mutating it, and the adapter receives each new
     * list through setItems.
     */
    private ArrayList<MutableIndexLabel> trendingList;
    private TagAdapter<MutableIndexLabel> trendingAdapter;

    /**
     * Builds only the content views; the search box is created later in onCreateOptionsMenu, so
     * searchView stays null until the menu exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.search_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // The toolbar up arrow finishes at once and skips the return-to-trending step that
        // onBackPressed performs.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        settings = new AppPreferences(this);

        this.videoLoader = new ChannelRepository(this);
        this.videoAdapter = new VideoListAdapter3(this);
        this.videos = new ArrayList<>();

        this.cardRecyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        this.cardRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.cardRecyclerView.setLayoutManager(layoutManager);
        // The scroll listener captures this final reference to read the item count and last
        // visible position.
        final LinearLayoutManager currentLayoutManager = (LinearLayoutManager) this.cardRecyclerView.getLayoutManager();

        this.cardRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = currentLayoutManager.getItemCount();
                lastVisiblePosition = currentLayoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and the last visible position at 14, the test 20 <= 19
                // fails; at position 15, 20 <= 20 holds and a page is requested. An empty list
                // reports position -1, and 0 <= 4 holds, so isLoadingMore must already be set for
                // empty results. The flag is set before the call so that later scroll events
                // cannot start a second load.
                if (!isLoadingMore && ((totalItemCount) <= lastVisiblePosition + loadMoreThreshold)) {
                    isLoadingMore = true;
                    loadMoreResults();
                }
            }
        });

        this.videoAdapter.setOnItemClickListener(new VideoListAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Hands AppUtils the whole current result list together with the tapped index, not
                // just the one video.
                AppUtils.broadcastVideoList(SearchActivity.this, SearchActivity.this.videos, position);
            }
        });
        this.cardRecyclerView.setAdapter(this.videoAdapter);

        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.GONE);

        this.emptyLayout = findViewById(R.id.layout_empty);
        this.emptyLayout.setVisibility(View.GONE);

        this.emptyImage = (ImageView) findViewById(R.id.img_empty);
        this.emptyImage.setVisibility(View.GONE);

        this.emptyText = (TextView) findViewById(R.id.txt_empty);
        this.emptyText.setText("No result");

        searchLayout = findViewById(R.id.layout_search);
        trendingLayout = findViewById(R.id.layout_trending);
        // The loading dialog must be built before showAdOnOpening, since showAd may need it at
        // once. If the order is swapped, the null check in showLoadingDialog silently skips the
        // dialog.
        initLoadingDialog();

        showAdOnOpening();

        // Starts in trending mode because showTrending is initially true.
        showTrendingLayout(showTrending);

        setupTrending();

        setupSearchHistory();

        // Registered last because its handlers call reloadTrending and reloadSearchHistory, which
        // need the stores and adapters built just above.
        registerReloadReceiver();
    }

    /**
     * Listens for three app-wide actions; reloadReceiver dispatches on them.
     */
    private void registerReloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.com.reload.bookmark");
        filter.addAction("action.it.com.INTENT_SEARCH_HISTORY_NULL");
        filter.addAction("action.it.com.ACTION_RELOAD_TRENDING");
        this.registerReceiver(reloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // This releases the receiver registered by registerReloadReceiver.
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    /**
     * searchView is assigned only here, so runSearch and hideKeyboard depend on the menu having
     * been created first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu_main, menu);

        musicOnlyItem = menu.findItem(R.id.menu_music_only);
        // The check mark mirrors the stored music-only preference, and onOptionsItemSelected flips
        // both together.
        musicOnlyItem.setChecked(settings.isOnlyMusic());

        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        SearchManager searchManager = (SearchManager) SearchActivity.this.getSystemService(Context.SEARCH_SERVICE);
        // Links this SearchView to the activity's searchable configuration through SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(SearchActivity.this.getComponentName()));

        AutoCompleteTextView searchBox = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

        // Any failure, for example the private field not existing on a platform version, is only
        // logged. The default cursor then stays, and the dropdown background is skipped as well
        // because it is set after the reflection call.
        try {
            // Swap the search box cursor drawable through reflection
            Field cursor = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursor.setAccessible(true);
            cursor.set(searchBox, R.drawable.cursor_text);
            searchBox.setDropDownBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_popup_shadow_dark));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView close = (ImageView) searchView.findViewById(R.id.search_close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text does not clear the results; switching back to the trending
                // panel hides them.
                searchView.setQuery("", false);
                searchView.clearFocus();
                showTrending = true;
                showTrendingLayout(showTrending);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // runSearch runs even for empty text. performSearch ignores empty text, and the
                // block below returns to the trending panel.
                query = queryText;
                runSearch();
                if (TextUtils.isEmpty(queryText)) {
                    showTrending = true;
                    showTrendingLayout(showTrending);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves the text change to the SearchView's default handling.
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search action is routed through onBackPressed, so it behaves like
                // the back key. Returning false suppresses the collapse and keeps the box
                // expanded.
                onBackPressed();
                return false;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true allows the expansion requested at the end of this method.
                return true;
            }
        });

        final SearchSuggestionAdapter suggestionAdapter = new SearchSuggestionAdapter(this);
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // Reads the suggestion text from the cursor column "name". If the adapter has no
                // cursor, the click is still consumed but no search runs.
                Cursor cursor = suggestionAdapter.getCursor();
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    query = cursor.getString(cursor.getColumnIndex("name")).trim();
                    runSearch();
                }
                return true;
            }
        });

        // Expands the search box as soon as the menu is built, then drops its focus so the screen
        // opens on the trending panel without the box focused.
        searchMenuItem.expandActionView();
        searchView.clearFocus();
        return true;
    }

    /**
     * Handles the actions registered in registerReloadReceiver: a bookmark change only redraws the
     * result rows, while the other two reload trending keys or history from their stores.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.it.com.reload.bookmark")) {
                videoAdapter.notifyDataSetChanged();
            } else if ("action.it.com.ACTION_RELOAD_TRENDING".equals(action)) {
                reloadTrending();
            } else if ("action.it.com.INTENT_SEARCH_HISTORY_NULL".equals(action)) {
                reloadSearchHistory();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        if (id == R.id.menu_music_only) {
            // Flips the preference and the check mark together, then reruns the current query so
            // the filter applies at once.
            if (musicOnlyItem.isChecked()) {
                settings.setOnlyMusic(false);
                musicOnlyItem.setChecked(false);
            } else {
                settings.setOnlyMusic(true);
                musicOnlyItem.setChecked(true);
            }
            runSearch();
            return true;
        }

        if (id == R.id.menu_sort_by) {
            showSortDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Index into sortOptions, passed to searchVideos as the sort mode: 0 Relevance, 1 Upload Date,
     * 2 View Count.
     */
    public int sortOrder = 0;
    public CharSequence[] sortOptions = {"Relevance", "Upload Date", "View Count"};

    public void showSortDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog_Custom));
        alert.setTitle("Sort by");
        // The empty listener only lets the list track the highlighted row. The choice is read when
        // Ok is pressed, so Cancel leaves sortOrder unchanged.
        alert.setSingleChoiceItems(sortOptions, sortOrder, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            }
        });
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The row checked in the dialog's list becomes the sort mode for this search and
                // all later ones.
                sortOrder = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                runSearch();
            }
        });
        alert.setNegativeButton("Cancel", null);
        alert.create().show();
    }

    /**
     * Starts a fresh first-page search for text; null or empty text does nothing and leaves the
     * panels as they are.
     */
    private void performSearch(final String text) {

        this.query = text;
        if (!TextUtils.isEmpty(text)) {
            showTrending = false;
            // Saving before the task starts moves a repeated query to the newest history index.
            saveSearchHistory(text);
            showTrendingLayout(showTrending);
            // Stops any earlier search or page load before this search starts.
            if (this.loadTask != null) {
                this.loadTask.cancel();
            }

            this.hideKeyboard();
            // A new list object replaces the old one, so paging works on this query's results
            // only.
            this.videos = new ArrayList<>();
            this.progressBar.setVisibility(View.VISIBLE);
            // The spinner replaces the list until onFinished swaps them back.
            this.cardRecyclerView.setVisibility(View.GONE);
            this.emptyLayout.setVisibility(View.GONE);

            this.loadTask = new CancellableTask(this) {

                @Override
                public void doWork() {
                    // doWork reassigns the videos field, and onFinished then reads that same
                    // field.
                    videos = videoLoader.searchVideos(text, sortOrder);
                    // Retry up to ten times while the search comes back empty
                    if (videos.size() <= 0) {
                        // With the call above, this makes at most eleven searchVideos calls in
                        // all, stopping at the first non-empty result.
                        for (int i = 0; i < 10; i++) {
                            videos = videoLoader.searchVideos(text, sortOrder);
                            if (videos.size() > 0) {
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onFinished() {
                    super.onFinished();

                    progressBar.setVisibility(View.GONE);
                    // The adapter receives the list even when it is empty, so rows from an earlier
                    // search are replaced.
                    videoAdapter.setVideos(videos);
                    cardRecyclerView.setVisibility(View.VISIBLE);

                    if (videos.size() > 0) {
                        isLoadingMore = false;
                        emptyLayout.setVisibility(View.GONE);
                    } else {
                        // With no results, isLoadingMore stays true, so the scroll listener never
                        // asks for a next page of an empty search.
                        isLoadingMore = true;
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            };
            this.loadTask.start();
        }
    }

    /**
     * Appends the next page of the current search. The page token comes from videoLoader, which
     * keeps it from the last search or page it loaded.
     */
    private void loadMoreResults() {
        if (this.loadTask != null) {
            this.loadTask.cancel();
        }

        if (this.videoLoader == null) {
            this.isLoadingMore = true;
            return;
        }

        // A null token means the results are exhausted; isLoadingMore stays true, so scrolling
        // requests nothing more until a new search clears it.
        if (this.videoLoader.getNextPageToken() == null) {
            this.isLoadingMore = true;
            return;
        }

        // A null entry shows the loading row at the end of the list
        this.videos.add(null);
        // The insert notice is posted instead of sent at once because this runs from inside
        // onScrolled, and RecyclerView does not allow adapter changes during a scroll callback.
        this.cardRecyclerView.post(new Runnable() {
            public void run() {
                videoAdapter.notifyItemInserted(videos.size() - 1);
            }
        });

        this.loadTask = new CancellableTask(this) {

            // Holds the page fetched in doWork until onFinished appends it.
            ArrayList<VideoObject> moreVideos = new ArrayList<>();

            @Override
            public void doWork() {
                this.moreVideos = videoLoader.loadNextPage();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Clearing the flag first re-arms the scroll listener for the page after this one.
                isLoadingMore = false;
                // Removes the placeholder from the end and reports its old index. After removal,
                // the size equals that index: 21 entries with the placeholder at 20 become 20
                // entries, and notifyItemRemoved(20) is sent.
                videos.remove(videos.size() - 1);
                videoAdapter.notifyItemRemoved(videos.size());
                videoAdapter.appendVideos(moreVideos);
            }
        };
        this.loadTask.start();
    }

    private void hideKeyboard() {
        // Uses the search view's window token, so it needs searchView to have been assigned in
        // onCreateOptionsMenu.
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * With a stored float status above zero, back only broadcasts that status and neither clears
     * the search nor finishes. Otherwise, a first back leaves the results for the trending panel
     * and a second back closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (this.settings.getFloatStatus() > 0) {
            Intent intent = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            // The extra carries the stored float status value unchanged.
            intent.putExtra("showFloat", this.settings.getFloatStatus());
            sendBroadcast(intent);
        } else {
            if (!showTrending) {
                searchView.setQuery("", false);
                searchView.clearFocus();
                showTrending = true;
                showTrendingLayout(showTrending);
            } else {
                finish();
            }
        }
    }

    /**
     * Walks the default array from last to first and gives each key the next value of a persisted
     * counter. With 22 keywords and a counter at 0, the last keyword gets index 0, the first gets
     * 21, and the counter ends at 22 after 22 writes.
     */
    private ArrayList<MutableIndexLabel> defaultTrendingKeys() {
        ArrayList<MutableIndexLabel> keys = new ArrayList<>();
        for (int i = this.defaultTrendingKeywords.length; i > 0; i--) {
            keys.add(new MutableIndexLabel(this.settings.getCountTrendingSearch(), this.defaultTrendingKeywords[i - 1]));
            this.settings.setCountTrendingSearch(this.settings.getCountTrendingSearch() + 1);
        }
        return keys;
    }

    /**
     * Seeds the store with defaults only when it holds no keys, wires the add button and the tag
     * flow, then loads the keys into the adapter with a task; the adapter starts on an empty list.
     */
    public void setupTrending() {
        trendingStore = new TrendingKeyManager(activity);
        trendingList = new ArrayList<>();

        if (!trendingStore.hasAny()) {
            trendingStore.addKeys(defaultTrendingKeys());
        }

        addTrendingButton = (TextView) findViewById(R.id.txt_add);
        addTrendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showAddKeywordDialog(activity);
            }
        });

        inflater = LayoutInflater.from(this);
        // The adapter is created over the empty trendingList; reloadTrending later passes it the
        // loaded list through setItems.
        trendingAdapter = new TagAdapter<MutableIndexLabel>(trendingList) {
            @Override
            public View getView(FlowLayout parent, int position, MutableIndexLabel keyword) {
                // Inflated against the flow layout only for its layout parameters, without
                // attaching; the view is returned to the flow layout.
                View view = inflater.inflate(R.layout.item_search_trending, tagFlowLayout, false);
                TextView tv = (TextView) view.findViewById(R.id.txt_name);
                String name = keyword.getLabel();
                tv.setText(name);

                View root = view.findViewById(R.id.root);
                // The first three tags get the selected state. With fewer than three keys, only
                // those present are marked.
                if (position == 0 || position == 1 || position == 2) {
                    root.setSelected(true);
                } else {
                    root.setSelected(false);
                }
                return view;
            }
        };

        tagFlowLayout = (TagFlowLayout) findViewById(R.id.id_flowlayout);
        tagFlowLayout.setAdapter(trendingAdapter);
        tagFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Tapping a tag opens an options dialog instead of searching straight away.
                MutableIndexLabel keyword = trendingAdapter.getItem(position);
                showTrendingOptions(keyword);
                return true;
            }
        });
        reloadTrending();
    }

    private void showTrendingOptions(final MutableIndexLabel keyword) {
        String[] options = new String[]{"Open search", "Delete"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Open search sets the shared query before runSearch reads it.
                        SearchActivity.this.query = keyword.getLabel().trim();
                        runSearch();
                        break;
                    case 1:
                        trendingStore.removeKey(keyword);
                        // The reload goes through the broadcast that reloadReceiver handles, which
                        // ends in reloadTrending.
                        activity.sendBroadcast(new Intent("action.it.com.ACTION_RELOAD_TRENDING"));
                        break;
                }
            }
        });
        builder.create().show();
    }

    private void reloadTrending() {
        // The field is reset at once, but the adapter keeps showing its previous items until
        // onFinished passes it the loaded list.
        this.trendingList = new ArrayList<>();

        CancellableTask task = new CancellableTask(activity) {
            @Override
            public void doWork() {
                // trendingList is reassigned inside doWork and read back in onFinished.
                SearchActivity.this.trendingList = trendingStore.getKeys();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                trendingAdapter.setItems(SearchActivity.this.trendingList);
            }
        };
        task.start();
    }

    /**
     * After each call, exactly one of the two panels is visible.
     */
    private void showTrendingLayout(boolean showTrending) {
        if (showTrending) {
            searchLayout.setVisibility(View.GONE);
            trendingLayout.setVisibility(View.VISIBLE);
        } else {
            searchLayout.setVisibility(View.VISIBLE);
            trendingLayout.setVisibility(View.GONE);
        }
    }

    ArrayList<IndexLabel> historyList;
    SearchHistoryAdapter historyAdapter;
    private SearchHistoryManager historyStore;

    /**
     * Builds the recent-search list, where tapping a row reruns that search and the clear button
     * empties the store, then loads the entries.
     */
    public void setupSearchHistory() {
        historyLayout = findViewById(R.id.layout_search_history);
        historyStore = new SearchHistoryManager(this);
        historyAdapter = new SearchHistoryAdapter(this);
        historyRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_history_search);

        this.historyRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        this.historyRecyclerView.setLayoutManager(layoutManager);

        this.historyAdapter.setOnItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reads the label from the adapter's own items, so the position matches the row on
                // screen.
                SearchActivity.this.query = SearchActivity.this.historyAdapter.getItems().get(position).getLabel().trim();
                runSearch();
            }
        });
        this.historyRecyclerView.setAdapter(this.historyAdapter);

        clearHistoryButton = (TextView) findViewById(R.id.txt_clear);
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the store and then reloads, which hides the now empty section.
                historyStore.clearSearches();
                reloadSearchHistory();
            }
        });

        reloadSearchHistory();
    }

    /**
     * Loads saved searches with a task and hides the whole history section when there are none, so
     * no empty header or clear button is shown.
     */
    public void reloadSearchHistory() {
        this.historyList = new ArrayList<>();
        new CancellableTask(this) {
            @Override
            public void doWork() {
                SearchActivity.this.historyList = historyStore.getSearches();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                SearchActivity.this.historyAdapter.setItems(SearchActivity.this.historyList);
                // A size of zero or less hides the section.
                if (SearchActivity.this.historyList.size() <= 0) {
                    historyLayout.setVisibility(View.GONE);
                } else {
                    historyLayout.setVisibility(View.VISIBLE);
                }
            }
        }.start();
    }

    /**
     * Stores a query with a fresh index from a persisted counter; an existing entry found for the
     * same text is removed first, so each query is kept once. Example: with the counter at 7 and
     * an earlier entry for the text, the old entry is deleted, the new one gets index 7, and the
     * counter becomes 8.
     */
    public void saveSearchHistory(String history) {

        IndexLabel entry = historyStore.getSearch(history);
        if (entry != null) {
            historyStore.removeSearch(entry);
        }

        entry = new IndexLabel();
        entry.setLabel(history);
        entry.setIndex(settings.getSearchHistory());
        settings.setSearchHistory(settings.getSearchHistory() + 1);
        historyStore.addSearch(entry);


        reloadSearchHistory();
    }

    /**
     * Picks one ad network from the stored setting: 0 StartApp, 1 Facebook, 2 AdMob; any other
     * value shows no ad. Each branch first shows the loading dialog, which the network callbacks
     * later dismiss.
     */
    private void showAd() {
        if (settings.getAdsSearchClicked() == 0) {
            showLoadingDialog();
            showStartAppAd();
        } else if (settings.getAdsSearchClicked() == 1) {
            showLoadingDialog();
            showFacebookAd();
        } else if (settings.getAdsSearchClicked() == 2) {
            showLoadingDialog();
            showAdMobAd();
        }
    }

    private boolean showStartAppAdShown = false;

    private void showStartAppAd() {
        showStartAppAdShown = false;
        // The SDK is initialised on each call, with automatic interstitials and the splash turned
        // off before the ad below is loaded.
        StartAppSDK.init(this, this.getString(R.string.startapp_app_id), false);
        StartAppAd.disableAutoInterstitial();
        StartAppAd.disableSplash();
        final StartAppAd startAppAd = new StartAppAd(this);
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                // The ad is shown as soon as it loads. The loading dialog closes when the ad is
                // displayed, when it is not displayed, or when it fails to load.
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                    }

                    @Override
                    public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                        hideLoadingDialog();
                    }

                    @Override
                    public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {
                    }

                    @Override
                    public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                        hideLoadingDialog();
                    }
                });
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                hideLoadingDialog();
            }
        });
    }

    private InterstitialAd facebookInterstitial;

    private void showFacebookAd() {
        // Any earlier interstitial is destroyed before a new one replaces it.
        if (this.facebookInterstitial != null) {
            this.facebookInterstitial.destroy();
        }
        // The placement id comes from preferences rather than from resources.
        this.facebookInterstitial = new InterstitialAd(this, this.settings.getInterstitialId());
        this.facebookInterstitial.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                // Sends the show broadcast once the ad closes, pairing with the hide broadcast
                // sent just before the ad appears.
                sendBroadcast(new Intent("action.it.com.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE"));
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
                // On error this falls back to StartApp. The loading dialog stays up until the
                // StartApp callbacks close it.
                facebookInterstitial.destroy();
                showStartAppAd();
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // The dialog is closed and the hide broadcast sent before show is called.
                hideLoadingDialog();
                sendBroadcast(new Intent("action.it.com.INTENT_HIDE_FLOATING_FOR_SHOW_ADS"));
                facebookInterstitial.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }
        });
        this.facebookInterstitial.loadAd();
    }

    private com.google.android.gms.ads.InterstitialAd adMobInterstitial;

    private void showAdMobAd() {
        showLoadingDialog();
        // Initialises AdMob on each call, then creates a new interstitial that replaces the one
        // held in the field.
        MobileAds.initialize(activity, getString(R.string.admob_app_id));

        this.adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(activity);
        this.adMobInterstitial.setAdUnitId(getString(R.string.admob_unitid_intertistial));
        this.adMobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                sendBroadcast(new Intent("action.it.com.INTENT_SHOW_FLOATING_AFTER_ADS_CLOSE"));
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                hideLoadingDialog();
                sendBroadcast(new Intent("action.it.com.INTENT_HIDE_FLOATING_FOR_SHOW_ADS"));
                adMobInterstitial.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                hideLoadingDialog();
            }
        });

        loadAdMobRequest();
    }

    private void loadAdMobRequest() {
        // Skips a new request while one is loading or an ad is already loaded.
        if (!adMobInterstitial.isLoading() && !adMobInterstitial.isLoaded()) {
            // Devices listed as test devices receive test ads instead of live ones.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("5505BC2231AB107ADE148F0463315F45")
                    .addTestDevice("2F8B27387DD0ACBC48B47ABCB0508AF5")
                    .build();
            adMobInterstitial.loadAd(adRequest);
        }
    }

    private AlertDialog loadingDialog;

    /**
     * Built once in onCreate. The dialog is not cancelable, so back presses and outside taps leave
     * it open and only hideLoadingDialog closes it.
     */
    private void initLoadingDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(view);

        loadingDialog = builder.create();
        // A transparent window background leaves only the inflated layout visible.
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        // The isShowing check lets this be called when the dialog is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The count is stored one higher after every check, so from the fourth opening on the
     * condition never holds again.
     */
    public void showAdOnOpening() {
        // Ads are shown on the first and third opening only
        if (this.settings.getSearchCount() == 0 || this.settings.getSearchCount() == 2) {
            showAd();
        }
        this.settings.setSearchCount(this.settings.getSearchCount() + 1);
    }

    /**
     * Searches the shared query and writes it back into the search box, so searches started from
     * history, tags or suggestions show their text.
     */
    private void runSearch() {
        performSearch(query);
        // Passing false keeps setQuery from firing onQueryTextSubmit, which would otherwise call
        // runSearch again.
        searchView.setQuery(query, false);
        searchView.clearFocus();
    }
}
