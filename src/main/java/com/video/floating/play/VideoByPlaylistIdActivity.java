/*
 * Lists the videos of one stored playlist, whose id and name come from the launching intent, and
 * lets the user clear that playlist from the menu. onCreate reads the extras, builds the stores
 * and the adapter, registers a bookmark receiver, and starts loadVideos. A tap on a row broadcasts
 * the whole video list together with the tapped position. The menu action runs deletePlaylist,
 * which calls clearPlaylist and then empties the adapter.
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

import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CancellableTask;
import unnamed.PlaylistEntity;
import unnamed.PlaylistSongManager;
import unnamed.PlaylistVideoAdapter;
import unnamed.SearchHistoryHelper;
import unnamed.VideoManager;

public class VideoByPlaylistIdActivity extends BaseAppCompatActivity {
    /**
     * Set to this activity in onCreate and used as the Context for every helper and broadcast.
     */
    Context appContext;
    PlaylistSongManager playlistStore;
    private ArrayList<VideoObject> videos;
    private RecyclerView recyclerView;
    private PlaylistVideoAdapter adapter;
    private ProgressBar progressBar;
    private VideoManager playlistVideoLoader;
    /**
     * Stays 0 when the intent has no playlistId extra, and that 0 is then used for loading and
     * clearing.
     */
    private int playlistId = 0;
    private View emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;
    private SearchHistoryHelper playlistRepo;
    /**
     * Only loadVideos stores its task here; deletePlaylist starts a separate one.
     */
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

        appContext = this;
        // Must run before loadVideos because the load reads playlistId.
        playlistId = readExtras();
        floatManager = new AppPreferences(appContext);
        playlistVideoLoader = new VideoManager(appContext);
        playlistRepo = new SearchHistoryHelper(appContext);
        playlistStore=new PlaylistSongManager(appContext);
        adapter = new PlaylistVideoAdapter(this);
        videos = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter.setOnItemClickListener(new PlaylistVideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Sends the full list and the index so the receiver can play from the tapped video
                // onward.
                AppUtils.broadcastVideoList(appContext, videos, position);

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
        registerActionReceiver();
        loadVideos();
    }

    /**
     * Returns the extra when present, otherwise the current field value, which is 0 on first call.
     */
    private int readExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("playlistId")) {
            playlistId = extras.getInt("playlistId");
            // The title is set only when playlistId is present, so with no extras the toolbar
            // keeps its default title.
            setTitle(extras.getString("playlistName"));
        }
        return playlistId;
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.com.reload.bookmark");

        // Unregistered in onDestroy; both calls must stay paired.
        registerReceiver(bookmarkReceiver, filter);
    }
    private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.it.com.reload.bookmark")) {
                // Only rebinds the existing rows so their bookmark state is redrawn; the list is
                // not reloaded.
                adapter.notifyDataSetChanged();
            }

        }
    };

    @Override
    public void onDestroy() {
        unregisterReceiver(bookmarkReceiver);
        super.onDestroy();
    }

    private void loadVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        // Cleared before the task starts, so a tap during loading sees an empty list.
        videos = new ArrayList<>();
        loadTask = new CancellableTask(this) {

            @Override
            public void doWork() {
                // The field is replaced in doWork and handed to the adapter only in onFinished.
                videos = playlistVideoLoader.getPlaylistVideos(playlistId);
            }

            @Override
            public void onFinished() {
                super.onFinished();
                progressBar.setVisibility(View.GONE);
                // The id goes with the videos so the adapter knows which playlist the rows belong
                // to.
                adapter.setVideos(videos, playlistId);
                // An empty playlist shows the empty layout with its No result text.
                if (videos.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        };

        loadTask.start();
    }

    @Override
    public void onBackPressed() {

        // When float status is above 0 the float broadcast is sent and the activity stays open.
        if (floatManager.getFloatStatus() > 0) {
            Intent intentBroadcast = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            intentBroadcast.putExtra("showFloat", floatManager.getFloatStatus());
            sendBroadcast(intentBroadcast);
        } else finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_watched, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_menu) {
            // Returns true so the selection is not passed on to the superclass.
            deletePlaylist();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * doWork runs clearPlaylist, and onFinished then empties the list shown by the adapter. The task
     * is not stored in loadTask, so a running load is not cancelled here.
     */
    private void deletePlaylist() {
        new CancellableTask(this)
        {
            @Override
            public void doWork() {
                clearPlaylist();
            }

            @Override
            public void onFinished() {
                super.onFinished();
                videos = new ArrayList<>();
                adapter.setVideos(videos, playlistId);
            }
        }.start();

    }

    /**
     * Removes the playlist's songs from playlistStore and stores an entry with this id, empty
     * strings and 0 in playlistRepo. It then broadcasts so other screens refresh their playlists.
     */
    public void clearPlaylist() {
        playlistStore.removePlaylistSongs(playlistId);
        // Writes the count as 0 and both strings as empty for this id.
        playlistRepo.updateCountAndImage(new PlaylistEntity(playlistId,"","",0));
        Intent intent = new Intent("action.it.com.refesh.my.playlist");
        // Sent through appContext, the same activity this method runs in.
        appContext.sendBroadcast(intent);
    }
}
