/*
 * Shows a channel's playlists in a RecyclerView and fetches them through a ChannelRepository on a
 * CancellableTask, off the UI thread. initViews wires up the list and starts the first load.
 * Scrolling near the end calls loadMore, which asks the same repository for its next page, so
 * paging depends on the state that getPlaylists left there. One loadTask field holds whichever
 * load is running, and starting either load cancels the other. The loadingMore flag and a null
 * placeholder row mark a page that is still loading.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.floating.play.R;
import com.video.floating.play.VideoGenresActivity;
import com.video.floating.play.object.ChannelObject;

import java.util.ArrayList;

/**
 * The channel page's Playlists tab: the channel's playlists, paged as PlaylistOfChannelActivity
 * pages; a tap opens the playlist's videos in VideoGenresActivity.
 */
public class ChannelPlaylistsFragment extends BaseFragment {

    private ChannelRepository repository;
    private PlaylistSummaryAdapter adapter;
    private ArrayList<VideoItem> items = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView emptyText;
    private CancellableTask loadTask;
    private boolean loadingMore;
    /**
     * The number of rows from the end at which paging starts: with 20 rows and the last visible
     * row at index 15, 20 <= 15 + 5 triggers loadMore.
     */
    private int visibleThreshold = 5;

    /**
     * The argument key must match the one loadPlaylists reads back.
     */
    public static ChannelPlaylistsFragment newInstance(ChannelObject channel) {
        ChannelPlaylistsFragment fragment = new ChannelPlaylistsFragment();
        Bundle args = new Bundle();
        args.putParcelable("channelObject", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_channel_list;
    }

    @Override
    protected void initViews(View view) {
        repository = new ChannelRepository(activity);
        adapter = new PlaylistSummaryAdapter(activity);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyText = (TextView) view.findViewById(R.id.txt_empty);
        emptyText.setVisibility(View.GONE);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // loadingMore keeps each scroll event during a page load from starting another
                // load.
                if (!loadingMore && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    loadMore();
                }
            }
        });
        adapter.setOnItemClickListener(new PlaylistSummaryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The null check skips the placeholder row that loadMore appends.
                if (position >= 0 && items.get(position) != null) {
                    openPlaylist(items.get(position));
                }
            }
        });
        recyclerView.setAdapter(adapter);
        loadPlaylists();
    }

    protected void openPlaylist(VideoItem item) {
        Intent intent = new Intent(activity, VideoGenresActivity.class);
        intent.putExtra("playlistId", item.getId());
        intent.putExtra("playlistName", item.getPlainTitle());
        startActivity(intent);
    }

    private void loadPlaylists() {
        ChannelObject channel = getArguments().getParcelable("channelObject");
        final String channelId = channel == null ? "" : channel.getId();
        // A reload cancels any first load or page still running, so that result cannot overwrite
        // this one.
        if (loadTask != null) loadTask.cancel();
        progressBar.setVisibility(View.VISIBLE);
        items = new ArrayList<>();
        loadTask = new CancellableTask(activity) {
            ArrayList<VideoItem> loaded;

            @Override
            protected void doWork() {
                loaded = repository.getPlaylists(channelId);
                // Topped up to 20 rows, so that scrolling can page, as PlaylistOfChannelActivity does.
                for (int i = 0; i < 10 && loaded.size() < 20 && loaded.size() < repository.getTotalResults(); i++) {
                    // Example: a first page of 8 rows with 30 in total loads two more pages and
                    // stops at 24 rows, because 24 is no longer under 20.
                    ArrayList<VideoItem> more = repository.loadMorePlaylists();
                    // An empty page means no token is left or a request failed, so further tries
                    // would add nothing.
                    if (more.isEmpty()) break;
                    loaded.addAll(more);
                }
            }

            @Override
            protected void onFinished() {
                // The fragment may have been detached while the request ran, and its views and
                // activity must not be touched then.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                items = loaded;
                adapter.setItems(items);
                emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }
        };
        loadTask.start();
    }

    /** The next page, with a loading row at the end while it loads. */
    private void loadMore() {
        // There is nothing more to fetch once the adapter holds the listing's total, for example
        // 40 rows of a total of 40.
        if (repository.getTotalResults() <= adapter.getItemCount()) return;
        // Fewer than 20 rows means the first page never filled, so paging is not attempted.
        if (20 > adapter.getItemCount()) return;
        if (loadTask != null) loadTask.cancel();

        // The null entry is the loading row until onFinished removes it.
        items.add(null);
        adapter.notifyItemInserted(items.size() - 1);
        loadingMore = true;
        loadTask = new CancellableTask(activity) {
            ArrayList<VideoItem> results = new ArrayList<>();

            @Override
            protected void doWork() {
                results = repository.loadMorePlaylists();
            }

            @Override
            protected void onFinished() {
                if (!isAdded()) return;
                loadingMore = false;
                // The placeholder is taken off before the new page is appended, so it never sits
                // between pages; notifyItemRemoved gets its old index, which now equals the size.
                items.remove(items.size() - 1);
                adapter.notifyItemRemoved(items.size());
                adapter.addItems(results);
            }
        };
        loadTask.start();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late result from reaching views that are gone.
        if (loadTask != null) loadTask.cancel();
        super.onDestroyView();
    }
}
