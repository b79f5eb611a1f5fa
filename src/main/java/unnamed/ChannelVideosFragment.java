/*
 * Shows a channel's uploaded videos by turning the channel id into its uploads playlist id with
 * AppUtils.convertUcToUu, then reading that playlist through ChannelRepository on a
 * CancellableTask. The first load retries while the answer is empty. Scrolling near the end pages
 * through the same repository, whose state getGenreVideos set. One loadTask field holds whichever
 * load is running, and a null row together with loadingMore marks a page that is still loading.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.floating.play.R;
import com.video.floating.play.object.ChannelObject;
import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

/**
 * The channel page's Videos tab: the channel's uploads (its "UU" playlist), paged as
 * VideoGenresActivity pages; a tap plays the list from that row.
 */
public class ChannelVideosFragment extends BaseFragment {

    private ChannelRepository repository;
    private VideoListAdapter3 adapter;
    private ArrayList<VideoObject> videos = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView emptyText;
    private CancellableTask loadTask;
    private boolean loadingMore;
    /**
     * Paging starts when the last visible row is within 5 of the end, for example index 15 of 20
     * rows.
     */
    private int loadThreshold = 5;

    public static ChannelVideosFragment newInstance(ChannelObject channel) {
        ChannelVideosFragment fragment = new ChannelVideosFragment();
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
        adapter = new VideoListAdapter3(activity);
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
                int totalItems = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (!loadingMore && totalItems <= lastVisibleItem + loadThreshold) {
                    loadMore();
                }
            }
        });
        adapter.setOnItemClickListener(new VideoListAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The null check skips the loading row; the whole list is broadcast with the
                // tapped index.
                if (position >= 0 && videos.get(position) != null) {
                    AppUtils.broadcastVideoList(activity, videos, position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        loadVideos();
    }

    private void loadVideos() {
        // Reads the key that newInstance stored; a missing channel becomes an empty id.
        ChannelObject channel = getArguments().getParcelable("channelObject");
        final String channelId = channel == null ? "" : channel.getId();
        if (loadTask != null) loadTask.cancel();
        // Ids shorter than two characters count as no channel: the empty text shows and no request
        // is made.
        if (channelId == null || channelId.length() < 2) {
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        final String uploads = AppUtils.convertUcToUu(channelId);
        progressBar.setVisibility(View.VISIBLE);
        videos = new ArrayList<>();
        loadTask = new CancellableTask(activity) {
            ArrayList<VideoObject> loaded;

            @Override
            protected void doWork() {
                // Retried while empty, as the other lists do (each request takes another key).
                loaded = repository.getGenreVideos(uploads);
                // At most 10 retries, so 11 requests in all; a channel with no uploads still costs
                // all of them.
                for (int i = 0; i < 10 && loaded.isEmpty(); i++) {
                    loaded = repository.getGenreVideos(uploads);
                }
            }

            @Override
            protected void onFinished() {
                // Skips the update when the fragment is no longer attached.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                videos = loaded;
                adapter.setVideos(videos);
                emptyText.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
            }
        };
        loadTask.start();
    }

    /** The next page, with a loading row at the end while it loads. */
    private void loadMore() {
        // Stops once the adapter holds the playlist's total, or when a first page of fewer than 20
        // rows shows that there is no more.
        if (repository.getTotalResults() <= adapter.getItemCount()) return;
        if (20 > adapter.getItemCount()) return;
        // Cancelling the previous task keeps two loads from both writing to the list.
        if (loadTask != null) loadTask.cancel();

        // The null entry is the loading row, which onFinished removes before appending.
        videos.add(null);
        adapter.notifyItemInserted(videos.size() - 1);
        loadingMore = true;
        loadTask = new CancellableTask(activity) {
            ArrayList<VideoObject> more = new ArrayList<>();

            @Override
            protected void doWork() {
                more = repository.loadMoreVideos();
            }

            @Override
            protected void onFinished() {
                if (!isAdded()) return;
                loadingMore = false;
                // Removing the placeholder first keeps it from ending up between pages; its old
                // index equals the new size.
                videos.remove(videos.size() - 1);
                adapter.notifyItemRemoved(videos.size());
                adapter.appendVideos(more);
            }
        };
        loadTask.start();
    }

    @Override
    public void onDestroyView() {
        // Stops a late result from reaching views that are gone.
        if (loadTask != null) loadTask.cancel();
        super.onDestroyView();
    }
}
