/*
 * Shows the videos of one genre in a paged list, using the same layout as the playlist screen; the
 * genre id and name come from the launching intent. onCreate builds the views, registers a
 * receiver that redraws rows on a bookmark reload, and calls loadVideos. The scroll listener calls
 * loadMore near the end of the list. Both loads share loadTask, so a new load cancels the running
 * one, and loadingMore keeps the listener from requesting another page while a page load runs.
 * Tapping a row broadcasts the videos list with the tapped position.
 */
package com.video.floating.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CancellableTask;
import unnamed.ChannelRepository;
import unnamed.VideoItem;
import unnamed.VideoListAdapter3;

public class VideoGenresActivity extends BaseAppCompatActivity {
    Context context;
    private ChannelRepository genreRepository;
    AppPreferences floatingStore;
    /** Loads the genre videos and further pages */
    CancellableTask loadTask;
    private VideoListAdapter3 adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ArrayList<VideoObject> videos;
    private VideoItem playlist;

    /** Layout view show empty result when not have video */
    private View emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;

    /** Load more item */
    private boolean loadingMore;
    /**
     * How many rows from the end the last visible row may be before the next page is requested.
     */
    private int loadThreshold = 5;
    private int totalItems;
    private int lastVisibleItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_of_playlistid_activity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        context = this;

        readExtras();
        if(null != playlist.getPlainTitle()) setTitle(playlist.getPlainTitle());

        floatingStore = new AppPreferences(context);

        genreRepository = new ChannelRepository(context);
        adapter = new VideoListAdapter3(this);

        videos = new ArrayList<VideoObject>();

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // This is the same LinearLayoutManager as layoutManager, read back from the view for the
        // scroll listener.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItems = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // With 30 rows, paging starts once row 25 is the last visible, since 30 <= 25 + 5.
                if (!loadingMore && totalItems <= (lastVisibleItem + loadThreshold)) {
                    loadMore();
                }
            }
        });

        adapter.setOnItemClickListener(new VideoListAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the activity's videos field, the list stored by loadVideos, with the
                // tapped position.
                AppUtils.broadcastVideoList(context, videos, position);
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

        registerReloadReceiver();
        loadVideos();
    }

    private VideoItem readExtras() {
        playlist = new VideoItem();

        Bundle extras = getIntent().getExtras();
        // Without extras the item keeps no id or title from the intent.
        if (extras != null) {
            String playlistId = extras.getString("playlistId");
            String playlistTitle = extras.getString("playlistName");

            playlist.setId(playlistId);
            playlist.setHtmlTitle(playlistTitle);
        }
        return playlist;
    }

    private void registerReloadReceiver() {
        IntentFilter intf = new IntentFilter();
        intf.addAction("action.it.com.reload.bookmark");

        // On API 33 and later the receiver is registered as not exported; earlier versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reloadReceiver, intf, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(reloadReceiver, intf);
        }
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if (str.equals("action.it.com.reload.bookmark")) {
                // A bookmark reload only redraws the rows; nothing is fetched.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with registerReloadReceiver in onCreate; the activity must unregister its receiver
        // before it is destroyed.
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    private void loadVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }

        progressBar.setVisibility(View.VISIBLE);
        // The field is replaced before the task starts, so it stays empty until doWork assigns the
        // result.
        videos = new ArrayList<VideoObject>();

        loadTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                // Counting this call, the repository is asked at most 11 times: once here and up
                // to 10 more in the loop, which stops at the first non-empty result.
                videos = genreRepository.getGenreVideos(playlist.getId());

                // retry up to 10 times while the result is empty
                for (int i = 0; i < 10; i++)
                {
                    if(videos.size() > 0) break;
                    videos = genreRepository.getGenreVideos(playlist.getId());
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();

                progressBar.setVisibility(View.GONE);

                // If the list is still empty after the retries, emptyLayout is shown instead of
                // rows.
                adapter.setVideos(videos);
                if(videos.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        loadTask.start();
    }

    /** Loads the next page of videos */
    private void loadMore() {
        // Any running load is cancelled before the guards below, so a call that then returns early
        // still stops it.
        if (loadTask != null) {
            loadTask.cancel();
        }

        if (null == genreRepository) return;

        // Stop when every result is already shown
        if (genreRepository.getTotalResults() <= adapter.getItemCount()) return;

        // Skip while fewer than 20 items are shown
        if (20 > adapter.getItemCount()) return;

        // Loading more item
        videos.add(null);
        // The null entry is the loading row at the last index; for example, it is at position 20
        // when 20 items were shown.
        adapter.notifyItemInserted(videos.size() - 1);
        loadingMore = true;

        // Load more item
        loadTask = new CancellableTask(this) {
            // Starts empty, so onFinished appends nothing if doWork leaves it unset.
            ArrayList<VideoObject> loadedVideos = new ArrayList<VideoObject>();

            @Override
            public void doWork() {
                loadedVideos = genreRepository.loadMoreVideos();
            }

            @Override
            public void onFinished() {
                super.onFinished();

                loadingMore = false;
                // Drops the loading row. With 21 entries it removes index 20 and leaves size 20,
                // which is the position passed to notifyItemRemoved.
                videos.remove(videos.size() - 1);
                adapter.notifyItemRemoved(videos.size());
                // The new page goes to the adapter after the loading row is removed.
                adapter.appendVideos(loadedVideos);
            }
        };
        loadTask.start();
    }

    @Override
    public void onBackPressed() {
        // A positive stored float status is broadcast so the floating player shows, and the
        // activity stays open; otherwise the activity finishes.
        if(floatingStore.getFloatStatus() > 0) {
            // ask the floating player to show
            Intent intent = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", floatingStore.getFloatStatus());
            sendBroadcast(intent);
        } else {
            finish();
        }
    }
}
