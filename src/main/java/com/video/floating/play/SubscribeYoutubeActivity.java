/*
 * Shows the signed-in account's channel subscriptions in a paged list and opens a channel's detail
 * screen when a row is tapped. onCreate wires the toolbar, adapter and scroll listener, registers
 * a reload receiver, then calls loadSubscriptions for the first page. Scrolling near the end calls
 * loadMore, which appends the next page through the same repository. Both loads share loadTask,
 * the channels list and the loadingMore flag, and each cancels the task before it.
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

import com.video.floating.play.object.ChannelObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.CancellableTask;
import unnamed.ChannelListAdapter;
import unnamed.PlaylistRepository;

public class SubscribeYoutubeActivity extends BaseAppCompatActivity {
    AppPreferences floatManager;
    /**
     * Holds the one pending load; each new load cancels it first, so only the latest result
     * reaches the adapter.
     */
    public CancellableTask loadTask;
    /**
     * Replaced by each full load; the paging path appends a null placeholder to it and later
     * removes it.
     */
    private ArrayList<ChannelObject> channels;
    private RecyclerView recyclerView;
    private ChannelListAdapter adapter;
    private ProgressBar progressBar;
    /**
     * True from the start of a full load or page load until its onFinished runs; while true, the
     * scroll listener does not start another page.
     */
    private boolean loadingMore;
    private int lastVisibleItem;
    private int totalItemCount;
    /**
     * Paging starts when the last visible position plus this value reaches the item count, e.g. 25
     * items and last visible 20 gives 25 <= 25.
     */
    private int loadThreshold = 5;
    private PlaylistRepository subscriptionRepo;
    private View emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    /**
     * Stays false until onCreate has built every view, so loadSubscriptions returns early before
     * the progress bar exists.
     */
    private boolean dataReady = false;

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

        setTitle("Subscribe");
        if (subscriptionRepo == null) {
            subscriptionRepo = new PlaylistRepository(this);
        }
        floatManager = new AppPreferences(this);
        adapter = new ChannelListAdapter(this);
        channels=new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Reads the counts on every scroll event, so a single fling can pass this test
                // many times; loadingMore stops repeats once a page has started.
                if (!loadingMore && totalItemCount <= (lastVisibleItem + loadThreshold)) {
                    if (subscriptionRepo == null) {
                        return;
                    }
                    // No more pages when the repository's reported total is already covered, e.g.
                    // total 40 and 40 rows shown.
                    if (subscriptionRepo.getTotalResults() <= adapter.getItemCount()) {
                        return;
                    }
                    // With fewer than 20 rows the list is treated as complete and no page is
                    // requested.
                    if (20 > adapter.getItemCount()) {
                        return;
                    }
                    // placeholder row for the loading indicator
                    channels.add(null);
                    // Position size - 1 is the index of the placeholder just appended.
                    adapter.notifyItemInserted(channels.size() - 1);
                    loadingMore = true;
                    loadMore();
                }
            }
        });
        adapter.setOnItemClickListener(new ChannelListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Indexes the adapter's own list, not the channels field, so the tapped row and
                // the channel opened come from the same list.
                openChannelDetail(adapter.getChannels().get(position));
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
        // Registered before dataReady is set, so a reload broadcast arriving earlier is ignored by
        // loadSubscriptions.
        registerReloadReceiver();
        dataReady = true;
        loadSubscriptions();
    }

    private void registerReloadReceiver() {
        IntentFilter filter = new IntentFilter();
        // This action string must match the one checked in onReceive.
        filter.addAction("action.music.ytfor.reload.subscription.account");
        registerReceiver(reloadReceiver, filter);
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reload replaces the whole list and resets paging through loadSubscriptions.
            if (intent.getAction().equals("action.music.ytfor.reload.subscription.account")) {
                loadSubscriptions();
            }
        }
    };


    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; removing either one breaks the pairing.
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When float status is above 0 the activity sends the float broadcast and does not finish
        // itself.
        if (floatManager.getFloatStatus() > 0) {
            Intent intentBroadcast = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            intentBroadcast.putExtra("showFloat", floatManager.getFloatStatus());
            sendBroadcast(intentBroadcast);
        } else finish();
    }

    /**
     * Replaces the list with the first page. Any running load is cancelled, the progress bar is
     * shown, and the result goes to the adapter in onFinished; until then loadingMore keeps the
     * scroll listener from paging.
     */
    private void loadSubscriptions() {
        if (!dataReady) {
            return;
        }
        if (loadTask != null) {
            loadTask.cancel();
        }
        // A fresh list is used, so a page load that was just cancelled has no list left to add to.
        channels = new ArrayList<>();
        loadingMore = true;
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new CancellableTask(this) {

            @Override
            public void doWork() {
                // doWork reassigns the field; the adapter sees the new list only in onFinished.
                channels = subscriptionRepo.getSubscriptions();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                adapter.setChannels(channels);
            }
        };
        loadTask.start();
    }

    private void loadMore() {
        // Also cancels a full load still in progress, whose onFinished then never resets the list.
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new CancellableTask(this) {
            ArrayList<ChannelObject> moreChannels = new ArrayList<>();

            @Override
            public void doWork() {
                moreChannels = subscriptionRepo.getMoreSubscriptions();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                loadingMore = false;
                // Drops the placeholder at the end: with 21 entries the null at index 20 is
                // removed, and notifyItemRemoved(20) uses the new size as its old position.
                channels.remove(channels.size() - 1);
                adapter.notifyItemRemoved(channels.size());
                adapter.addChannels(moreChannels);
            }
        };
        loadTask.start();
    }

    private void openChannelDetail(ChannelObject channel) {
        Intent intentChannel = new Intent(this,
                DetailChannelActivity.class);
        // Passes the whole channel object under the key channelObject.
        intentChannel.putExtra("channelObject", channel);
        startActivity(intentChannel);
    }
}
