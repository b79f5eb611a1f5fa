/*
 * Shows the user's playlists in a RecyclerView that pages in more rows on scroll, and opens a
 * tapped playlist in VideoDetailsPlaylistYoutubeActivity. onCreate binds the views, wires the
 * scroll and click listeners, registers a broadcast receiver and starts the first full load.
 * loadPlaylists and loadMore share the single playlistTask slot, so starting either cancels
 * whatever task was held there. The loadingMore flag is shared by both loads and the scroll
 * listener, so no new page is requested while a load is running. Either of the two registered
 * broadcast actions triggers a full reload.
 */
package com.video.floating.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.CancellableTask;
import unnamed.PlaylistSummaryAdapter;
import unnamed.PlaylistRepository;
import unnamed.AppPreferences;
import unnamed.VideoItem;

public class MyplaylistYoutubeActivity extends BaseAppCompatActivity {
    private RecyclerView recyclerView;
    private ArrayList<VideoItem> playlistItems;
    private PlaylistSummaryAdapter adapter;
    private PlaylistRepository repository;
    AppPreferences settings;
    /**
     * Set true before each load starts and cleared in that task's onFinished; the scroll listener
     * reads it so only one page request is in flight at a time.
     */
    private boolean loadingMore;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Paging begins once the last visible position comes within this many rows of the end. For
     * example, with 40 items and last visible position 35, 40 <= 35 + 5 holds, so a load is
     * triggered.
     */
    private int visibleThreshold = 5;
    private ProgressBar progressBar;
    private View emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    private boolean dataReady = false;

    /**
     * Holds the one running load, full or load-more, so a new load can cancel the previous one
     * before replacing it.
     */
    public CancellableTask playlistTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_of_playlistid_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle("My Playlist");

        if (repository == null) {
            repository = new PlaylistRepository(this);
        }
        settings = new AppPreferences(this);

    /* Init stuff */
        adapter = new PlaylistSummaryAdapter(this);
        playlistItems = new ArrayList<VideoItem>();
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        final LinearLayoutManager finalLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = finalLayoutManager.getItemCount();
                lastVisibleItem = finalLayoutManager.findLastVisibleItemPosition();
                // Runs on every scroll event, so the loadingMore check is what stops repeated
                // triggers while the threshold condition stays true.
                if (!loadingMore && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (repository == null) return;

                    // need at least 20

                    if (adapter.getItemCount() < 20)  return;

                    //totalResults
                    if (adapter.getItemCount() >= repository.getTotalResults()) return;

                    // Load more
                    playlistItems.add(null);
                    // The null entry stands for the loading row at the end of the list.
                    // loadingMore is set right after so later scroll events cannot add a second
                    // one, and loadMore's onFinished relies on this entry being the last element.
                    adapter.notifyItemInserted(playlistItems.size() - 1);
                    loadingMore = true;
                    loadMore();
                }
            }
        });

        adapter.setOnItemClickListener(new PlaylistSummaryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the adapter's own list, which is the list that setItems and
                // addItems fill.
                VideoItem item = adapter.getItems().get(position);
                openPlaylist(item);
            }
        });
        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        emptyLayout = findViewById(R.id.layout_empty);
        emptyLayout.setVisibility(View.GONE);
        emptyImage = (ImageView) findViewById(R.id.img_empty);
        emptyImage.setVisibility(View.GONE);
        emptyText = (TextView) findViewById(R.id.txt_empty);
        emptyText.setText("No result");

        // Paired with the unregisterReceiver call in onDestroy; the receiver stays active for the
        // whole life of the activity.
        registerReloadReceiver();
        // loadPlaylists returns early until this flag is set, so it only runs once the
        // views it touches are bound.
        dataReady = true;
        loadPlaylists();
    }

    protected void openPlaylist(VideoItem item) {
        Intent intent = new Intent(this,VideoDetailsPlaylistYoutubeActivity.class);
        intent.putExtra("playlistId", item.getId());
        intent.putExtra("playlistName", item.getPlainTitle());
        startActivity(intent);
    }

    private void registerReloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.reload.youtube.playlist");
        filter.addAction("action.music.ytfor.remove.video.account");
        registerReceiver(reloadReceiver,filter);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the receiver is released while the activity is
        // still in a valid state.
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions lead to the same full reload, which drops any partly paged list.
            if (action.equals("action.music.ytfor.reload.youtube.playlist")) {
                loadPlaylists();
            } else if (action.equals("action.music.ytfor.remove.video.account")) {
                loadPlaylists();
            }

        }
    };

    @Override
    public void onBackPressed() {


        // With a positive float status, back broadcasts that status and leaves the activity open;
        // only a zero or negative status finishes it.
        if (settings.getFloatStatus() > 0) {
            Intent intent = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getFloatStatus());
            sendBroadcast(intent);

        } else {
            finish();
        }


    }

    /**
     * Full reload. It cancels any running task, including a pending load-more, and replaces the
     * list with the repository's first page. Until then loadingMore keeps the scroll listener from
     * paging.
     */
    private void loadPlaylists() {
        if (!dataReady) return;

        if (playlistTask != null) {
            // Cancels whichever task the shared slot held, including a pending load-more whose
            // placeholder row is then discarded along with the old list.
            playlistTask.cancel();
        }
        playlistItems = new ArrayList<VideoItem>();
        loadingMore = true;
        progressBar.setVisibility(View.VISIBLE);
        playlistTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                // Replaces the field with the repository's first page; onFinished then passes that
                // same list to the adapter.
                playlistItems = repository.loadPlaylists();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                adapter.setItems(playlistItems);
                // An empty first page shows the empty layout, which holds the "No result" text set
                // in onCreate.
                if (playlistItems.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        };

        playlistTask.start();
    }

    private void loadMore() {
        if (playlistTask != null) {
            playlistTask.cancel();
        }

        playlistTask = new CancellableTask(this) {
            // Starts empty, so addItems receives an empty list if doWork never assigns a result.
            ArrayList<VideoItem> moreItems = new ArrayList<VideoItem>();

            @Override
            public void doWork() {
                moreItems = repository.loadMorePlaylists();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                loadingMore = false;
                // Removes the null placeholder added by the scroll listener. The removal is
                // notified at the new size, which equals the placeholder's old index: with 20 rows
                // plus the placeholder at index 20, the size drops to 20 and position 20 is
                // reported removed.
                playlistItems.remove(playlistItems.size() - 1);
                adapter.notifyItemRemoved(playlistItems.size());
                // New rows are appended only after the placeholder is gone, so they follow the
                // existing rows directly.
                adapter.addItems(moreItems);

            }
        };

        playlistTask.start();
    }

}
