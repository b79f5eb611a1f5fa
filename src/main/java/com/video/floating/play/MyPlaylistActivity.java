/*
 * Lists the user's playlists, fetched from SearchHistoryHelper through a CancellableTask, and
 * loads them again whenever the "action.it.com.refesh.my.playlist" broadcast arrives. Tapping a
 * row opens VideoByPlaylistIdActivity with that playlist's id and name. The single menu action
 * opens the create-playlist dialog from PlaylistDialogs instead of clearing anything. Unlike the
 * video list screens, no touch helper is attached, so rows respond only to taps.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.CancellableTask;
import unnamed.PlaylistAdapter2;
import unnamed.PlaylistDialogs;
import unnamed.PlaylistEntity;
import unnamed.SearchHistoryHelper;

public class MyPlaylistActivity extends BaseAppCompatActivity {

    private RecyclerView recyclerView;
    private PlaylistAdapter2 adapter;
    private SearchHistoryHelper database;
    /**
     * Replaced by an empty list when a load starts and by the database result when the task
     * finishes.
     */
    private ArrayList<PlaylistEntity> playlists;
    private ProgressBar progressBar;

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

        setTitle("My Playlist");
        settings = new AppPreferences(this);
        adapter = new PlaylistAdapter2(this);
        database = new SearchHistoryHelper(this);
        playlists = new ArrayList<>();

        progressBar = findViewById(R.id.progressBar);

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter.setOnItemClickListener(new PlaylistAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes only the position; the playlist is looked up from the adapter when the
                // row is opened.
                openPlaylist(position);
            }
        });
        recyclerView.setAdapter(adapter);

        emptyLayout = findViewById(R.id.layout_empty);
        emptyLayout.setVisibility(View.GONE);

        emptyImage = findViewById(R.id.img_empty);
        emptyImage.setVisibility(View.GONE);

        emptyText = findViewById(R.id.txt_empty);
        emptyText.setText("You haven't any playlist");

        registerReloadReceiver();
        loadPlaylists();
    }

    private void openPlaylist(int position) {
        // Reads from the adapter's items rather than the playlists field, so the position always
        // matches the rows on screen.
        int playlistId = adapter.getItems().get(position).getPlaylistId();
        String playlistName = adapter.getItems().get(position).getName();

        Intent intent = new Intent(this, VideoByPlaylistIdActivity.class);
        intent.putExtra("playlistId", playlistId);
        intent.putExtra("playlistName", playlistName);
        startActivity(intent);
    }

    private void registerReloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // This string must match exactly, character for character, the action that senders
        // broadcast, or no reload will happen.
        intentFilter.addAction("action.it.com.refesh.my.playlist");
        registerReceiver(reloadReceiver, intentFilter);
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this one action triggers a reload; any other intent is ignored.
            if (intent.getAction().equals("action.it.com.refesh.my.playlist")) {
                loadPlaylists();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate; the two calls must stay paired.
        unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A float status above zero keeps the activity open and broadcasts the status under
        // "showFloat"; otherwise the activity finishes.
        if (this.settings.getFloatStatus() <= 0) {
            finish();
            return;
        }
        Intent intent = new Intent("action.it.com.INTENT_FLOAT_SHOW");
        intent.putExtra("showFloat", this.settings.getFloatStatus());
        sendBroadcast(intent);
    }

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
     * Cancels the previous task before starting a new one and stores the new task in loadTask.
     */
    public void loadPlaylists() {
        if (loadTask != null) {
            loadTask.cancel();
        }

        progressBar.setVisibility(View.VISIBLE);
        playlists = new ArrayList<>();

        loadTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                playlists = database.getPlaylists();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // The adapter gets the database result only once the task has finished.
                adapter.setItems(playlists);
                progressBar.setVisibility(View.GONE);
                // Example: with no saved playlists, size 0 shows the "You haven't any playlist"
                // layout; one playlist or more hides it.
                if (playlists.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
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
        // The shared main_watched item is renamed here to start playlist creation.
        item.setTitle("New Playlist");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_menu:
                // The playlist is created inside PlaylistDialogs. This screen loads again only in
                // onCreate or when the reload action is received.
                PlaylistDialogs.showCreatePlaylistDialog(this);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
