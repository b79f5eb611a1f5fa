/*
 * Shows the videos of one playlist in a paged list and lets the user remove entries; the playlist
 * id and name come from the launching intent. onCreate builds the views, registers a broadcast
 * receiver and calls loadVideos. The scroll listener then calls loadMore near the end of the list,
 * and both loads share videoLoadTask, so a new load cancels the running one. A remove request
 * arrives as a broadcast and runs removeVideo on its own task; on success it reloads the list and
 * broadcasts a playlist reload. The loadingMore flag is shared by both loads and the scroll
 * listener, and keeps the listener from paging while a load runs.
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
import android.widget.Toast;

import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CancellableTask;
import unnamed.ChannelRepository;
import unnamed.PlaylistRepository;
import unnamed.VideoItem;
import unnamed.VideoListAdapter;

public class VideoDetailsPlaylistYoutubeActivity extends BaseAppCompatActivity {
    Context context;
    PlaylistRepository playlistRepository;
    ChannelRepository genreRepository;
    AppPreferences floatingStore;
    /** Loads the playlist videos and further pages */
    CancellableTask videoLoadTask;
    /** Removes a video from the playlist */
    CancellableTask removeTask;
    private VideoListAdapter adapter;
    private RecyclerView videoRecycler;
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
     * How many rows from the end the last visible row may be before the next page is requested;
     * only the scroll listener reads it.
     */
    private int loadThreshold = 5;
    /**
     * Written by the scroll listener on each scroll event and read only there.
     */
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

        genreRepository = new ChannelRepository(VideoDetailsPlaylistYoutubeActivity.this);
        floatingStore = new AppPreferences(context);
        playlistRepository = new PlaylistRepository(VideoDetailsPlaylistYoutubeActivity.this);
        adapter = new VideoListAdapter(this);

        videos = new ArrayList<VideoObject>();

        videoRecycler = (RecyclerView) findViewById(R.id.card_recycler_view);
        videoRecycler.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        videoRecycler.setLayoutManager(layoutManager);
        // This is the same LinearLayoutManager as layoutManager, read back from the view; the
        // scroll listener captures it.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) videoRecycler.getLayoutManager();
        videoRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItems = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Pages when the last visible row is within loadThreshold rows of the end. With 25
                // rows and row 20 last visible, 25 <= 20 + 5, so loadMore runs; at row 19 it does
                // not.
                if (!loadingMore && totalItems <= (lastVisibleItem + loadThreshold)) {
                    loadMore();
                }
            }
        });

        adapter.setOnItemClickListener(new VideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the list held by the adapter, not the videos field, together with the
                // tapped position.
                AppUtils.broadcastVideoList(context, adapter.getVideos(), position);
            }
        });

        videoRecycler.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        emptyLayout = findViewById(R.id.layout_empty);
        emptyLayout.setVisibility(View.GONE);

        emptyImage = (ImageView) findViewById(R.id.img_empty);
        emptyImage.setVisibility(View.GONE);

        emptyText = (TextView) findViewById(R.id.txt_empty);
        emptyText.setText("No result");

        // The receiver is registered before the first load and stays registered until onDestroy.
        registerReloadReceiver();
        loadVideos();
    }

    private VideoItem readExtras() {
        // A fresh VideoItem each call; without extras it keeps no id or title from the intent.
        playlist = new VideoItem();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String playlistId = extras.getString("playlistId");
            String playlistTitle = extras.getString("playlistName");

            playlist.setId(playlistId);
            playlist.setHtmlTitle(playlistTitle);
        }
        return playlist;
    }

    /**
     * Listens for a bookmark reload, which only redraws the rows, and for a request to remove a
     * video.
     */
    private void registerReloadReceiver() {
        IntentFilter intf = new IntentFilter();
        intf.addAction("action.it.com.reload.bookmark");
        intf.addAction("action.music.ytfor.remove.video.account");

        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps the receiver to broadcasts sent from
        // within the app; below it the sender needs the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reloadReceiver, intf, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(reloadReceiver, intf, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if (str.equals("action.it.com.reload.bookmark")) {
                adapter.notifyDataSetChanged();
            } else if(str.equals("action.music.ytfor.remove.video.account")) {
                // The video to remove travels as a parcelable extra named videoObject and goes
                // straight to removeVideo.
                VideoObject videoObject = intent.getParcelableExtra("videoObject");
                removeVideo(videoObject);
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

    /**
     * Set by the remove task's doWork and read and reset in its onFinished; onBackPressed also
     * checks it and ignores back while it is true.
     */
    boolean videoRemoved = false;
    protected void removeVideo(final VideoObject videoObject) {
        // A second remove request cancels the first task, so only the latest request reports back.
        if(null != removeTask) {
            removeTask.cancel();
            removeTask = null;
        }
        progressBar.setVisibility(View.VISIBLE);
        Toast.makeText(context, "Please wait process!", Toast.LENGTH_SHORT).show();
        removeTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                videoRemoved = playlistRepository.removeVideo(videoObject);
            }

            @Override
            public void onFinished() {
                super.onFinished();
                progressBar.setVisibility(View.GONE);

                // The boolean returned by playlistRepository.removeVideo decides between reloading
                // the list and showing the error toast.
                if(videoRemoved) {
                    Toast.makeText(context, "Remove video from list success!", Toast.LENGTH_SHORT).show();
                    // reload this list and tell the playlist list to reload
                    loadVideos();
                    sendBroadcast(new Intent("action.music.ytfor.reload.youtube.playlist"));
                } else {
                    Toast.makeText(context, "Fail! An error occurred, please try again.", Toast.LENGTH_SHORT).show();
                }
                // Reset so that the next removal and onBackPressed start from false.
                videoRemoved = false;
            }
        };
        removeTask.start();
    }

    /**
     * Reloads the whole list. It cancels any running load, starts from an empty list and shows the
     * progress bar until the repository answers. Meanwhile loadingMore keeps the scroll listener
     * from paging.
     */
    private void loadVideos() {
        if (videoLoadTask != null) {
            videoLoadTask.cancel();
        }

        progressBar.setVisibility(View.VISIBLE);
        videos = new ArrayList<VideoObject>();
        loadingMore = true;

        videoLoadTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                // Replaces the empty list made above with the repository's result for this
                // playlist id; onFinished then hands that list to the adapter.
                videos = playlistRepository.getPlaylistVideos(playlist.getId());
            }

            @Override
            public void onFinished() {
                super.onFinished();

                loadingMore = false;
                progressBar.setVisibility(View.GONE);

                // The playlist's plain title goes to the adapter together with the rows; an empty
                // result shows emptyLayout instead.
                adapter.setVideos(videos, playlist.getPlainTitle());
                if(videos.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        videoLoadTask.start();
    }

    /** Loads the next page of videos */
    private void loadMore() {
        // Any running load is cancelled before the guards below, so a call that then returns early
        // still stops it.
        if (videoLoadTask != null) {
            videoLoadTask.cancel();
        }

        if (null == playlistRepository) return;

        // Stop when every result is already shown
        if (playlistRepository.getTotalResults() <= adapter.getItemCount()) return;

        // Skip while fewer than 20 items are shown
        if (20 > adapter.getItemCount()) return;

        // Loading more item
        videos.add(null);
        // The null entry is the loading row and sits at the last index; for example, it is at
        // position 20 when the list held 20 items.
        adapter.notifyItemInserted(videos.size() - 1);
        loadingMore = true;

        // Load more item
        videoLoadTask = new CancellableTask(this) {
            // Starts empty, so onFinished appends nothing if doWork leaves it unset.
            ArrayList<VideoObject> loadedVideos = new ArrayList<VideoObject>();

            @Override
            public void doWork() {
                loadedVideos = playlistRepository.loadMoreVideos();
            }

            @Override
            public void onFinished() {
                super.onFinished();

                loadingMore = false;
                // Drops the null loading row added before the task. With 21 entries it removes
                // index 20 and leaves size 20, which is the position passed to notifyItemRemoved.
                videos.remove(videos.size() - 1);
                adapter.notifyItemRemoved(videos.size());
                // The new page is appended to the adapter only after the loading row is gone.
                adapter.addVideos(loadedVideos);
            }
        };
        videoLoadTask.start();
    }

    @Override
    public void onBackPressed() {
        // While a removal has videoRemoved set, back does nothing.
        if(!videoRemoved) {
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
}
