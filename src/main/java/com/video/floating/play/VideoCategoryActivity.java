/*
 * Shows the videos of one category, named by the id and name extras, as a list that pages in more
 * results near its end. onCreate reads the extras, builds the loader and adapter, attaches a
 * scroll listener, registers a bookmark receiver, then runs loadVideos, which retries while the
 * first page comes back empty. loadMore checks the page limits itself, adds a null placeholder
 * row, and appends the next page when its task finishes. Both loads share loadTask, the videos
 * list and the loadingMore flag.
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

import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CancellableTask;
import unnamed.ChannelRepository;
import unnamed.VideoListAdapter3;

public class VideoCategoryActivity extends BaseAppCompatActivity {

    private ArrayList<VideoObject> videos;
    private RecyclerView recyclerView;
    private VideoListAdapter3 adapter;
    private ProgressBar progressBar;
    private ChannelRepository categoryVideoLoader;
    /**
     * Set true only inside loadMore once a page is really requested, and false again in that
     * page's onFinished.
     */
    private boolean loadingMore;
    private int lastVisibleItem;
    private int totalItemCount;
    /**
     * Example: 25 rows and last visible position 20 gives 25 <= 25, so loadMore is called.
     */
    private int loadThreshold = 5;
    private View emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    /**
     * Null when the intent has no extras, and the first load then asks for a null id.
     */
    String categoryId = null;
    String categoryName = null;

    CancellableTask loadTask;
    AppPreferences floatManager;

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

        // Must run before loadVideos, because the first load reads categoryId.
        readExtras();
        floatManager = new AppPreferences(activity);

        categoryVideoLoader = new ChannelRepository(activity);
        adapter = new VideoListAdapter3(this);
        videos = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(mLayoutManager);

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // The page limits are checked inside loadMore, not here.
                if (!loadingMore && totalItemCount <= (lastVisibleItem + loadThreshold)) {
                    // This can run on many scroll events; calls that fail loadMore's checks still
                    // cancel the current task first.
                    loadMore();
                }
            }
        });
        adapter.setOnItemClickListener(new VideoListAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Sends the whole list and the tapped index.
                AppUtils.broadcastVideoList(activity, videos, position);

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
        // Runs after loadVideos has started; a null categoryName becomes the text null through
        // string concatenation.
        setTitle("" + categoryName);
    }

    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both keys are read whenever extras exist; a missing key leaves that field null.
            categoryId = extras.getString("id");
            categoryName = extras.getString("name");
        }
    }


    private void registerReloadReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.com.reload.bookmark");
        registerReceiver(reloadReceiver, filter);
    }


    @Override
    public void onDestroy() {
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    private void loadVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        videos = new ArrayList<>();
        loadTask = new CancellableTask(this) {

            @Override
            public void doWork() {

                // The result replaces the field directly, and the adapter is given it in
                // onFinished.
                videos = categoryVideoLoader.getCategoryVideos(categoryId);
                // retry up to 10 more times while the result is empty
                if (videos.size() <= 0) {
                    // The loop ends at the first non-empty result: if the third call returns
                    // videos, only two extra calls were made.
                    for (int i = 0; i < 10; i++) {
                        videos = categoryVideoLoader.getCategoryVideos(categoryId);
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
                // The retried result is shown whether or not it is empty, and the empty layout
                // depends on its size.
                adapter.setVideos(videos);
                if (videos.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

            }
        };

        loadTask.start();
    }


    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.it.com.reload.bookmark")) {
                // Rebinds the current rows to redraw bookmark state without loading again.
                adapter.notifyDataSetChanged();
            }

        }
    };


    private void loadMore() {
        // Cancelling comes before the limit checks, so even a call that returns early stops any
        // pending load.
        if (loadTask != null) {
            loadTask.cancel();
        }
        if (categoryVideoLoader == null) {
            return;
        }
        // Stops when the loader's total is already reached, e.g. total 50 with 50 rows in the
        // adapter.
        if (categoryVideoLoader.getTotalResults() <= adapter.getItemCount()) {
            return;
        }
        // With fewer than 20 rows no further page is requested.
        if (20 > adapter.getItemCount()) {
            return;
        }

        // placeholder row for the loading indicator
        videos.add(null);
        // The placeholder sits at the last index, size - 1.
        adapter.notifyItemInserted(videos.size() - 1);
        loadingMore = true;
        loadTask = new CancellableTask(this) {
            ArrayList<VideoObject> moreVideos = new ArrayList<>();

            @Override
            public void doWork() {
                moreVideos = categoryVideoLoader.getMoreVideos();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                loadingMore = false;
                // Removes the placeholder: with 21 entries the null at index 20 is dropped, and
                // 20, the new size, is its old position.
                videos.remove(videos.size() - 1);
                adapter.notifyItemRemoved(videos.size());
                // New videos go after the existing rows.
                adapter.appendVideos(moreVideos);
            }
        };

        loadTask.start();
    }

    @Override
    public void onBackPressed() {

        // When float status is above 0 the float broadcast is sent and the activity does not
        // finish.
        if (floatManager.getFloatStatus() > 0) {
            Intent intentBroadcast = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            intentBroadcast.putExtra("showFloat", floatManager.getFloatStatus());
            sendBroadcast(intentBroadcast);
        } else finish();

    }
}
