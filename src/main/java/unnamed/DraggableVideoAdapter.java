/*
 * Binds a list of VideoObject entries to a RecyclerView, drawing null entries as loading rows and
 * the rest as video rows with an option button. The list comes in through setVideos by reference,
 * so removals and moves made here also change the caller's list. Swipes arrive through
 * onItemDismissed, and drags through onItemMoved, which moves the entry and then calls moveVideo.
 * Both, like the popup menu's delete, write history values back through
 * VideoManager.updateHistory. The popup menu can also play the list from the chosen entry, add the
 * video to favorites or a playlist, and share a watch link.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floating.play.R;
import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

/**
 * Adapter for a list that can be dragged and swiped. Each drag step moves one entry and writes the
 * history values of the entries it passes back through updateHistory, so the stored values follow
 * the order on screen.
 */
public class DraggableVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SelectionListener {
    /**
     * Set together with the list in setVideos; the value -1 hides the add-to-favorite menu item,
     * and any other value shows it.
     */
    int displayMode = 0;
    OnItemClickListener listener;
    private Activity activity;
    private ArrayList<VideoObject> videos;
    private VideoManager videoDao;
    private AppPreferences accountManager;
    /**
     * A null entry in the list gets viewTypeLoading and any other entry gets viewTypeVideo; see
     * getItemViewType.
     */
    private final int viewTypeVideo = 0;
    private final int viewTypeLoading = 1;

    public DraggableVideoAdapter(Activity activity) {
        this.activity = activity;
        videoDao = new VideoManager(activity);
        accountManager = new AppPreferences(activity);
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * Keeps the given list itself rather than a copy, and redraws every row.
     */
    public void setVideos(ArrayList<VideoObject> videos, int displayMode) {
        this.videos = videos;
        this.displayMode = displayMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as zero rows.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is drawn as a loading row with an indeterminate progress bar.
        return getVideos().get(position) == null ? viewTypeLoading : viewTypeVideo;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            final VideoObject video = getVideos().get(position);

            viewHolder.nameView.setText(video.getTitle());
            viewHolder.authorView.setText(video.getAuthor());
            viewHolder.dateView.setText(AppUtils.formatTimeAgo(video.getPublishedAt()));
            viewHolder.viewsView.setText(AppUtils.formatCount(video.getViewCount()) + " views");
            viewHolder.durationView.setText(TimeUtils.formatSeconds(video.getDuration()));
            // Picasso shows the placeholder while loading and the same image on error. Any
            // exception thrown while starting the load is printed, so binding still finishes.
            try {
                Picasso.with(activity).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(viewHolder.thumbnail);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Each rebind sets a new listener, replacing the one that belonged to the row's
            // previous entry.
            viewHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, video, position);
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }
    protected void showPopupMenu(View v, final VideoObject video, final int index) {
        // Uses the current index of the entry whose getVideoId() matches, not the bind-time index. If
        // nothing matches, this is 0.
        final int indexVideo = indexOfVideo(video);
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(activity, R.style.AppTheme_PopupOverlay), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_video_of_playlist_item, popupMenu.getMenu());

        MenuItem menuItem = popupMenu.getMenu().findItem(R.id.menu_add_favorite);
        if (displayMode == -1) {
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_play_now:
                        // Sends the whole current list, with the matched index as the starting
                        // entry.
                        AppUtils.broadcastVideoList(activity, getVideos(), indexVideo);
                        return true;
                    case R.id.menu_add_favorite:
                        PlaylistDialogs.addToFavorite(activity, video);
                        return true;
                    case R.id.menu_add_playlist:
                        PlaylistDialogs.showAddToPlaylistDialog(activity, video);
                        return true;
                    case R.id.menu_add_playlist_account:
                        if (accountManager.isConnected()) {
                            PlaylistDialogs.showChoosePlaylistDialog(activity, video);
                        } else {
                            AppUtils.showToast(activity, activity.getResources().getString(R.string.message_login));
                            // Without a connected account, shows a login message and broadcasts a
                            // sign-in action instead of opening the playlist chooser.
                            activity.sendBroadcast(new Intent("action.music.ytfor.signin.account"));
                        }
                        return true;
                    case R.id.menu_delete:
                        removeVideo(indexVideo, video);
                        return true;
                    case R.id.menu_share:
                        // The share text is a watch link built from the video id.
                        AppUtils.shareText(activity, String.format("https://www.youtube.com/watch?v=%s", video.getVideoId()));
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }
    /**
     * Removes the entry, redraws the whole list, sets its history to 0, and persists
     * it. When the last entry goes, a refresh broadcast is sent.
     */
    protected void removeVideo(int indexVideo, VideoObject video) {
        getVideos().remove(indexVideo);
        // A full redraw rebinds every row, so the position captured by each row's option button is
        // refreshed after the removal.
        notifyDataSetChanged();
        video.setHistory(0);
        videoDao.updateHistory(video);
        if (getVideos().size() <= 0) {
            activity.sendBroadcast(new Intent("action.it.com.refresh.history"));
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Stays null only for a view type other than the two that getItemViewType returns.
        RecyclerView.ViewHolder holder = null;
        if (viewType == viewTypeVideo) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_video_drag, viewGroup, false);
            holder = new VideoViewHolder(view);
        } else if (viewType == viewTypeLoading) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, viewGroup, false);
            holder = new LoadingViewHolder(view);
        }
        return holder;
    }
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Swipe removal takes the entry out, animates only that row away, then resets its history to 0
     * and stores it. Unlike removeVideo, it sends no refresh broadcast when the list becomes
     * empty.
     */
    @Override
    public void onItemDismissed(int position) {
        VideoObject video = getVideos().get(position);
        getVideos().remove(position);
        notifyItemRemoved(position);
        video.setHistory(0);
        videoDao.updateHistory(video);
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // The row is moved in the list before moveVideo runs, so moveVideo reads entries at their
        // new positions.
        getVideos().add(toPosition, getVideos().remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        moveVideo(fromPosition, toPosition);
        // Always reports the move as accepted.
        return true;
    }
    /**
     * Runs after the list has already been reordered. It takes the entry now sitting at
     * fromPosition and walks toward toPosition, swapping its history with each entry passed and
     * storing that entry, then stores itself last. This keeps the history values in slot order
     * while the entries move. Example: [A,B,C] with histories 1,2,3, dragged from 0 to 2, gives
     * [B,C,A]; fromVideo is B, which swaps with C and then with A, ending with B=1, C=2, A=3.
     */
    public void moveVideo(int fromPosition, int toPosition) {
        // A null or empty list is left alone and nothing is stored.
        if (getVideos() != null && getVideos().size() > 0) {
            VideoObject fromVideo = getVideos().get(fromPosition);
            if (fromPosition > toPosition) {
                for (int i = fromPosition - 1; i >= toPosition; i--) {
                    // The value is saved first because fromVideo's history changes on every step
                    // of the loop.
                    int fromOrder = fromVideo.getHistory();
                    VideoObject toVideo = getVideos().get(i);
                    fromVideo.setHistory(toVideo.getHistory());
                    toVideo.setHistory(fromOrder);
                    videoDao.updateHistory(toVideo);
                }
            } else {
                for (int i = fromPosition + 1; i <= toPosition; i++) {
                    int fromOrder = fromVideo.getHistory();
                    VideoObject toVideo = getVideos().get(i);
                    fromVideo.setHistory(toVideo.getHistory());
                    toVideo.setHistory(fromOrder);
                    videoDao.updateHistory(toVideo);
                }
            }
            videoDao.updateHistory(fromVideo);
        }
    }

    /**
     * Compares getVideoId() values and returns the first match, so duplicates resolve to the earliest one.
     * Returns 0 when there is no match.
     */
    private int indexOfVideo(VideoObject video) {
        for (int i = 0; i < getVideos().size(); i++) {
            VideoObject item = getVideos().get(i);
            if (item.getVideoId().equals(video.getVideoId())) {
                return i;
            }
        }
        return 0;
    }
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public VideoViewHolder(View v) {
            super(v);
            thumbnail = (ImageView) v.findViewById(R.id.img_thumb);
            nameView = (TextView) v.findViewById(R.id.txt_name);
            authorView = (TextView) v.findViewById(R.id.txt_author);
            viewsView = (TextView) v.findViewById(R.id.txt_view);
            durationView = (TextView) v.findViewById(R.id.txt_duration);
            dateView = (TextView) v.findViewById(R.id.txt_date);
            optionButton = v.findViewById(R.id.btn_option);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns the row's current position, which is
                    // RecyclerView.NO_POSITION (-1) while the row is being removed; the listener
                    // receives it as is.
                    int pos = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(v, pos);
                    }
                }
            });
        }

        ImageView thumbnail;
        TextView nameView, dateView, authorView, viewsView, durationView;
        View optionButton;
    }
    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
    /**
     * Receives the tapped row view and its current adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
