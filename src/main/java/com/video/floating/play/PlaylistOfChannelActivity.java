/*
 * Shows the playlists of one channel, whose id and name arrive as intent extras, in a scrolling
 * list, and opens a tapped playlist in VideoGenresActivity. onCreate wires the views, then
 * loadPlaylists fetches a first page through ChannelRepository inside a CancellableTask and tops
 * it up toward 20 items. As the user scrolls near the end, loadMore appends a null placeholder
 * row, fetches the next page and hands the results to the adapter. Both loaders share loadTask, so
 * starting one cancels whichever task is running, and loadingMore stops the scroll listener from
 * starting overlapping appends.
 */
package com.video.floating.play;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.floating.play.object.ChannelObject;

import java.util.ArrayList;

import unnamed.CancellableTask;
import unnamed.ChannelRepository;
import unnamed.PlaylistSummaryAdapter;
import unnamed.AppPreferences;
import unnamed.VideoItem;

public class PlaylistOfChannelActivity extends BaseAppCompatActivity {
    /**
     * Read only in onBackPressed, to decide between broadcasting the float status and closing the
     * screen.
     */
    AppPreferences floatManager;
    CancellableTask loadTask;


    /*---------------------
    * Views
    *----------------------*/

    private RecyclerView recyclerView;
    private ArrayList<VideoItem> items;
    private PlaylistSummaryAdapter adapter;
    private ChannelRepository dataSource;
    private ProgressBar progressBar;
    private ChannelObject channel;
    /**
     * True from the start of an append until its onFinished runs; the scroll listener skips
     * loadMore while it is set.
     */
    private boolean loadingMore;
    private int lastVisibleItem;
    private int totalItemCount;

    /*---------------------
    * Empty list view
    *----------------------*/

    private View emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;

    /*---------------------
    * List options
    *----------------------*/

    private int visibleThreshold = 5;

    Context context;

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

        context = this;
        channel = readExtras();

        if (channel.getName() != null)
            setTitle(channel.getName());

        floatManager = new AppPreferences(context);
        dataSource = new ChannelRepository(context);
        adapter = new PlaylistSummaryAdapter(context);
        items = new ArrayList<>();

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // This is the same manager set just above, held in a final local so the anonymous listener
        // can query it.
        final LinearLayoutManager scrollLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = scrollLayoutManager.getItemCount();
                lastVisibleItem = scrollLayoutManager.findLastVisibleItemPosition();
                // Example: with 25 rows and last visible position 20, 25 <= 20 + 5 holds, so
                // loadMore runs.
                if (!loadingMore && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    loadMore();
                }
            }
        });


        adapter.setOnItemClickListener(new PlaylistSummaryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the adapter's own list, not the activity's items field.
                openPlaylist(adapter.getItems().get(position));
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

        loadPlaylists();
    }

    /**
     * With no extras the returned object keeps a null id and name, which is why the title is set
     * only when the name is non-null.
     */
    private ChannelObject readExtras() {
        ChannelObject channel = new ChannelObject();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String channelId = extras.getString("channelId");
            String channelName = extras.getString("channelName");

            channel.setId(channelId);
            channel.setName(channelName);
        }
        return channel;
    }

    /**
     * The target screen receives the playlist id and its plain title as extras.
     */
    protected void openPlaylist(VideoItem item) {
        Intent intent = new Intent(this, VideoGenresActivity.class);
        intent.putExtra("playlistId", item.getId());
        intent.putExtra("playlistName", item.getPlainTitle());
        startActivity(intent);
    }

    private void loadPlaylists() {
        // Cancelling first keeps a slower earlier task from finishing after this one.
        if (loadTask != null) loadTask.cancel();

        progressBar.setVisibility(View.VISIBLE);

        items = new ArrayList<>();
        loadingMore = false;

        loadTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                items = dataSource.getPlaylists(channel.getId());
                // Top-up rule, for example: a first page of 8 with 50 total results fetches
                // further pages until the size reaches at least 20, with at most ten extra calls;
                // if the total is no larger than the size, nothing more is fetched.
                if (items.size() < 20 && items.size() < dataSource.getTotalResults()) {
                    for (int i = 0; i < 10; i++) {
                        if (items.size() < 20) {
                            ArrayList<VideoItem> moreItems = dataSource.loadMorePlaylists();
                            items.addAll(moreItems);
                        } else
                            break;
                    }
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();

                progressBar.setVisibility(View.GONE);

                // The adapter is given the whole list at once, replacing whatever it showed
                // before.
                adapter.setItems(items);

                // The empty layout appears only when the load returned zero playlists.
                if (items.size() > 0)
                    emptyLayout.setVisibility(View.GONE);
                else
                    emptyLayout.setVisibility(View.VISIBLE);
            }
        };
        loadTask.start();
    }

    private void loadMore() {
        if (loadTask != null)
            loadTask.cancel();

        if (dataSource == null)
            return;

        int totalCount = dataSource.getTotalResults();
        // Stops once the adapter already holds every result the repository reports.
        if (totalCount <= adapter.getItemCount())
            return;

        // No paging while fewer than 20 rows are shown, the same target the initial top-up aims
        // for.
        if (20 > adapter.getItemCount())
            return;

        // placeholder row for the loading indicator
        items.add(null);
        // Notifies the insertion at the last index so the placeholder row is drawn.
        adapter.notifyItemInserted(items.size() - 1);

        loadingMore = true;
        loadTask = new CancellableTask(this) {
            ArrayList<VideoItem> results = new ArrayList<>();

            @Override
            public void doWork() {
                results = dataSource.loadMorePlaylists();
            }

            @Override
            public void onFinished() {
                super.onFinished();

                loadingMore = false;

                // The placeholder is removed before appending; after removal items.size() equals
                // the placeholder's old index, which is what notifyItemRemoved receives.
                items.remove(items.size() - 1);
                adapter.notifyItemRemoved(items.size());
                adapter.addItems(results);
            }
        };
        loadTask.start();
    }

    @Override
    public void onBackPressed() {
        // When the stored float status is positive, the screen stays open and broadcasts that
        // status instead; otherwise back closes it.
        if(floatManager.getFloatStatus()>0){
            Intent intent = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat",floatManager.getFloatStatus());
            sendBroadcast(intent);
        }
        else {
            finish();
        }
    }
}
