/*
 * Shows one of three account playlists, chosen by the "playlistName" extra, and loads the first
 * page into a RecyclerView, then appends more pages as the user scrolls near the end. Every load
 * goes through the one loadTask slot: loadVideos, reloadAfterDelay and loadMore each cancel
 * whatever task is in it. Each task's onFinished then hands its list to the adapter and sets the
 * progress bar and empty view. A registered receiver redraws the rows on a bookmark broadcast, and
 * on a remove broadcast runs a separate removeTask, whose success starts a delayed full reload.
 * onCreate must build every view and set ready before any load runs.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.CancellableTask;
import unnamed.PlaylistRepository;
import unnamed.AppPreferences;
import unnamed.VideoListAdapter;

public class VideoYoutubeActivity extends BaseAppCompatActivity {
    private RecyclerView recyclerView;
    private VideoListAdapter videoAdapter;
    private ProgressBar progressBar;
    /**
     * Holds the one load in progress; each load method cancels the task held here before replacing
     * it, so an older request's onFinished is meant not to overwrite a newer one.
     */
    CancellableTask loadTask;
    CancellableTask removeTask;
    AppPreferences accountPrefs;
    /**
     * The list handed to the adapter through setVideos; full loads replace it with a new instance,
     * and a trailing null entry stands for the loading row while a page is fetched.
     */
    private ArrayList<VideoObject> videos;
    private PlaylistRepository videoLoader;

    private View emptyLayout;
    private ImageView emptyImage;
    private TextView emptyText;

    /**
     * Refreshed from the layout manager on every scroll. With loadThreshold 5, a list of 25 rows
     * asks for the next page once the last visible position reaches 20, because 25 <= 20 + 5.
     */
    private int lastVisiblePosition, totalItemCount;
    private int loadThreshold = 5;
    /**
     * True from the moment the loading row is appended until a page load or reload finishes, so a
     * burst of scroll events requests only one page.
     */
    private boolean loadingMore;
    /**
     * Guards loadVideos and reloadAfterDelay so they run only after onCreate has created the
     * adapter, the progress bar and the empty view.
     */
    private boolean ready = false;
    private String playlistName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_of_playlistid_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With no extras readExtras calls finish(), but onCreate still runs on to the end; the
        // name stays "" and the load finds nothing.
        readExtras();
        // getString returns null when the extra is missing; appending "" turns that null into the
        // text "null" rather than passing null.
        setTitle(playlistName + "");


        if (videoLoader == null) {
            videoLoader = new PlaylistRepository(this);
        }
        accountPrefs = new AppPreferences(this);
        videoAdapter = new VideoListAdapter(this);
        videos = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Near the end of the list: append a loading row and fetch the next page
                if (!loadingMore && totalItemCount <= (lastVisiblePosition + loadThreshold)) {
                    // Fewer than 20 rows are treated as a complete list, so no page is requested.
                    // The flag is not set on this path, so later scrolls check again.
                    if (20 > videoAdapter.getItemCount()) {
                        return;
                    }
                    // The null entry is the loading row; loadMore's onFinished removes the last
                    // entry on the assumption that it is this row.
                    videos.add(null);
                    videoAdapter.notifyItemInserted(videos.size() - 1);
                    loadingMore = true;
                    loadMore();
                }
            }
        });

        videoAdapter.setOnItemClickListener(new VideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the whole current list and the tapped index to
                // AppUtils.broadcastVideoList.
                AppUtils.broadcastVideoList(VideoYoutubeActivity.this, videos, position);
            }

        });


        recyclerView.setAdapter(videoAdapter);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);


        emptyLayout = (View) findViewById(R.id.layout_empty);
        emptyLayout.setVisibility(View.GONE);

        emptyImage = (ImageView) findViewById(R.id.img_empty);
        emptyImage.setVisibility(View.GONE);

        emptyText = (TextView) findViewById(R.id.txt_empty);
        emptyText.setText("No result");

        // Set only now, after every view exists, so the load methods and the receiver registered
        // next can use them.
        ready = true;
        loadVideos();
        registerReloadReceiver();
    }

    /**
     * The name read here selects the loader calls in every task; an absent extra leaves it "" and
     * finishes the activity.
     */
    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            playlistName = bundle.getString("playlistName");
        } else {
            finish();
        }
    }

    /**
     * Both actions are handled by reloadReceiver, which stays registered until onDestroy
     * unregisters it.
     */
    private void registerReloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.com.reload.bookmark");
        filter.addAction("action.music.ytfor.remove.video.account");
        // Only the app's own broadcasts may remove a video: not exported from API 33, and below it
        // the sender needs the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.reloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.reloadReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(this.reloadReceiver);
        super.onDestroy();
    }

    /**
     * A positive float status broadcasts a request to show the floating player with that status
     * and keeps this activity open; a status of zero or less just finishes it.
     */
    @Override
    public void onBackPressed() {
        int show = accountPrefs.getFloatStatus();
        if (show > 0) {
            Intent intent = new Intent("action.it.com.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", accountPrefs.getFloatStatus());
            sendBroadcast(intent);
        } else {
            finish();
        }
    }

    /**
     * Clears the adapter, shows progress, then replaces any running load with a first-page fetch.
     * A name that is not one of the three known playlists leaves the list empty, so the empty view
     * appears.
     */
    private void loadVideos() {
        if (!this.ready) {
            return;
        }
        videos = new ArrayList<>();
        videoAdapter.setVideos(videos, "");
        progressBar.setVisibility(View.VISIBLE);
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                if(!TextUtils.isEmpty(playlistName)) {
                    if(playlistName.equals("What To Watch")){
                        // doWork assigns the field itself, and onFinished later passes that new
                        // list to the adapter in place of the empty one set above.
                        videos = videoLoader.getWatchLaterVideos();
                    }else if(playlistName.equals("Uploaded")){
                        videos = videoLoader.getUploadedVideos();
                    }else if(playlistName.equals("Liked Videos")){
                        videos = videoLoader.getLikedVideos();
                    }
                }

            }

            @Override
            public void onFinished() {
                super.onFinished();
                progressBar.setVisibility(View.GONE);
                videoAdapter.setVideos(videos, playlistName);
                if (videos.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        loadTask.start();


    }

    /**
     * Works like loadVideos but waits four seconds before fetching; it runs only after a
     * successful removal. It also clears loadingMore, because cancelling a page load skips that
     * load's reset.
     */
    private void reloadAfterDelay() {
        if (!this.ready) {
            return;
        }
        videos = new ArrayList<>();
        videoAdapter.setVideos(videos, "");
        progressBar.setVisibility(View.VISIBLE);
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                // Reload after a short delay
                try {
                    // If the sleep is interrupted, the stack trace is printed and the fetch goes
                    // ahead at once.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!TextUtils.isEmpty(playlistName)) {
                    if(playlistName.equals("What To Watch")){
                        videos = videoLoader.getWatchLaterVideos();
                    }else if(playlistName.equals("Uploaded")){
                        videos = videoLoader.getUploadedVideos();
                    }else if(playlistName.equals("Liked Videos")){
                        videos = videoLoader.getLikedVideos();
                    }
                }

            }

            @Override
            public void onFinished() {
                super.onFinished();
                // the reload cancelled any page load, whose onFinished would clear the flag
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                videoAdapter.setVideos(videos, playlistName);
                if (videos.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        loadTask.start();


    }

    /**
     * Replaces whatever task is in loadTask with a fetch of the next page from the matching
     * getMore loader method. The result lands in newVideos, which stays an empty list for an
     * unknown name.
     */
    private void loadMore() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new CancellableTask(this) {
            ArrayList<VideoObject> newVideos = new ArrayList<>();

            @Override
            public void doWork() {
                if(!TextUtils.isEmpty(playlistName)) {
                    if(playlistName.equals("What To Watch")){
                        newVideos = videoLoader.getMoreWatchLaterVideos();
                    }else if(playlistName.equals("Uploaded")){
                        newVideos = videoLoader.getMoreUploadedVideos();
                    }else if(playlistName.equals("Liked Videos")){
                        newVideos = videoLoader.getMoreLikedVideos();
                    }
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                loadingMore = false;
                // Drop the loading row before appending the new page
                videos.remove(videos.size() - 1);
                // After the removal, the old last index equals the new size. For example, 21
                // entries with the null at index 20 become 20, and row 20 is reported removed.
                videoAdapter.notifyItemRemoved(videos.size());
                videoAdapter.addVideos(newVideos);
            }
        };
        loadTask.start();
    }


    /**
     * A bookmark broadcast only redraws the existing rows. A remove broadcast carries the video to
     * delete in the "videoObject" parcelable extra.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.it.com.reload.bookmark")) {
                videoAdapter.notifyDataSetChanged();
            } else if (action.equals("action.music.ytfor.remove.video.account")) {
                VideoObject videoObject = intent.getParcelableExtra("videoObject");
                removeVideo(videoObject);
            }
        }
    };

    /**
     * Passes the result from removeTask's doWork to its onFinished. It is reset to false after a
     * success so that the next removal starts from false.
     */
    boolean removeSucceeded = false;

    /**
     * Cancels any earlier removal, then shows progress and a wait toast before asking the loader
     * to remove the video. Success shows a toast and reloads the list after the delay; failure
     * only shows an error toast and leaves the list unchanged.
     */
    protected void removeVideo(VideoObject videoObject) {
        if (removeTask != null) {
            removeTask.cancel();
            removeTask = null;
        }

        progressBar.setVisibility(View.VISIBLE);
        Toast.makeText(VideoYoutubeActivity.this, "Please wait process!", Toast.LENGTH_SHORT).show();

        removeTask = new CancellableTask(this) {
            @Override
            public void doWork() {
                removeSucceeded = videoLoader.removeFromPlaylist(videoObject);
            }

            @Override
            public void onFinished() {
                super.onFinished();
                progressBar.setVisibility(View.GONE);
                if (removeSucceeded) {
                    Toast.makeText(VideoYoutubeActivity.this, "Remove video from list success!", Toast.LENGTH_SHORT).show();
                    reloadAfterDelay();
                    removeSucceeded = false;
                } else {
                    Toast.makeText(VideoYoutubeActivity.this, "Fail! An error occurred, please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        removeTask.start();

    }
}
