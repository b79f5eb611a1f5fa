/*
 * Shows the watch history in a list, loading it through a CancellableTask and loading it again
 * whenever the "action.it.com.refresh.history" broadcast arrives. The setup matches the favorites
 * screen, but it uses DraggableVideoAdapter and reads the history from VideoManager. The videos
 * field holds the last loaded list; both the menu's size check and the clear-all loop read it.
 * Clearing sets each video's history value to 0, saves it, and sends the refresh broadcast, which
 * makes this screen reload from the database.
 */
package com.video.floating.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CancellableTask;
import unnamed.DraggableVideoAdapter;
import unnamed.ItemTouchCallback;
import unnamed.VideoManager;

/**
 * Act listing the videos in the watch history
 */
public class HistoryActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    private DraggableVideoAdapter adapter;

    private VideoManager database;

    /**
     * Swapped for an empty list when a load starts and for the database result when it ends; the
     * clear-all loop reads whatever list was set last.
     */
    private ArrayList<VideoObject> videos;
    private ProgressBar progressBar;
    private ItemTouchHelper touchHelper;

    private View emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    AppPreferences settings;
    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_of_playlistid_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setTitle("History");
        settings = new AppPreferences(this);
        adapter = new DraggableVideoAdapter(this);
        database = new VideoManager(this);
        videos = new ArrayList<>();
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter.setOnItemClickListener(new DraggableVideoAdapter.OnItemClickListener() {


            @Override
            public void onItemClick(View view, int position) {
                // Passes the full current list and the tapped position, so the broadcast carries
                // the whole history in its present order.
                AppUtils.broadcastVideoList(getApplicationContext(),adapter.getVideos(), position);
            }
        });
        recyclerView.setAdapter(adapter);

        ItemTouchCallback callback = new ItemTouchCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        // ItemTouchCallback is given this adapter, so gestures change the list through it.
        touchHelper.attachToRecyclerView(recyclerView);

        // Paired with unregisterReceiver in onDestroy; any change to one must keep the other in
        // step.
        registerActionReceiver();

        emptyLayout = findViewById(R.id.layout_empty);
        emptyLayout.setVisibility(View.GONE);

        emptyImage = findViewById(R.id.img_empty);
        // Only the empty-state text is used here; the image is hidden for good.
        emptyImage.setVisibility(View.GONE);

        emptyText = findViewById(R.id.txt_empty);
        emptyText.setText("You haven't any history video");

        loadHistory();
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.it.com.refresh.history");
        registerReceiver(reloadReceiver, intentFilter);
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any action other than the history refresh, even though the filter registers
            // only that one.
            if (intent.getAction().equals("action.it.com.refresh.history")) {
                loadHistory();
            }
        }
    };

    @Override
    public void onDestroy() {
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A float status of zero or below finishes the activity. Any higher value keeps it open
        // and broadcasts the value under "showFloat".
        if (this.settings.getFloatStatus() <= 0) {
            finish();
            return;
        }
        Intent intent = new Intent("action.it.com.INTENT_FLOAT_SHOW");
        intent.putExtra("showFloat", this.settings.getFloatStatus());
        sendBroadcast(intent);
    }


    /**
     * onPause and onStop only call the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    CancellableTask loadTask;

    /**
     * Cancels any earlier task before starting a new one, then keeps the new task in loadTask so
     * the next call can cancel it.
     */
    public void loadHistory() {
        if (loadTask != null) {
            loadTask.cancel();
        }

        // While the task runs, the list is empty, so "Clear all" does nothing until the load
        // finishes.
        videos = new ArrayList<>();
        progressBar.setVisibility(View.VISIBLE);

        loadTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                videos = database.getHistory();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // Uses -2 where the favorites screen uses -1; the adapter decides what the value
                // means.
                adapter.setVideos(videos, -2);
                progressBar.setVisibility(View.GONE);
                // Example: an empty history makes size 0, so the "You haven't any history video"
                // layout appears; any entry hides it.
                if(videos.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                }else{
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        loadTask.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_watched, menu);
        MenuItem item = menu.findItem(R.id.action_menu);
        // The shared main_watched menu item is renamed for this screen.
        item.setTitle("Clear all");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_menu:
                // The item is always consumed; the confirm dialog appears only when at least one
                // video is loaded.
                if(videos.size() > 0) {
                    confirmClearAll();
                }
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void confirmClearAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Clear all history?");
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For example, 5 loaded videos give 5 setHistory(0) and updateHistory pairs, then
                // one refresh broadcast.
                for (int i = 0; i < videos.size(); i++) {
                    VideoObject video = videos.get(i);
                    video.setHistory(0);
                    database.updateHistory(video);
                }
                // The screen is not changed directly; the broadcast reaches this activity's own
                // receiver, which reloads from the database.
                sendBroadcast(new Intent("action.it.com.refresh.history"));
            }
        });
        AlertDialog dialog = builder.create();

        // The dialog window gets the overlay window type only when overlay drawing is permitted.
        if (AppUtils.canDrawOverlays(this)) dialog.getWindow().setType(AppUtils.getOverlayWindowType());

        dialog.show();
    }
}
