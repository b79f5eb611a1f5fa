/*
 * Shows a list of videos in a RecyclerView, with null entries as loading rows, and keeps each
 * video's stored favorite order in step with the move and dismiss callbacks of SelectionListener.
 * Rows show the title, author, publish time, view count, duration and a thumbnail loaded by
 * Picasso. The option button opens a popup menu that plays the video, adds it to playlists or
 * favorites, shares it or removes it. Moves rotate favoriteOrder values through the moved range
 * and save each changed video via VideoManager. Removals reset a video's order to 0 and save it.
 * setVideos must be called before anything shows, and it also sets the list's playlist id.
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

public class VideoListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SelectionListener {

    private Activity activity;
    private ArrayList<VideoObject> videos;
    private VideoManager videoStore;
    private AppPreferences prefs;

    private final int itemViewType = 0;
    private final int loadingViewType = 1;
    /**
     * Set by setVideos; -1 hides the add-to-favorite menu entry, and any other value shows it.
     */
    int playlistId = 0;

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoObject> videos, int playlistId) {
        this.videos = videos;
        this.playlistId = playlistId;
        notifyDataSetChanged();
    }

    public VideoListAdapter2(Activity activity) {
        this.activity = activity;
        videoStore = new VideoManager(activity);
        prefs = new AppPreferences(this.activity);
    }

    @Override
    public int getItemCount() {
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Called only for positions below getItemCount, so videos is non-null here; a null entry
        // picks the loading layout.
        return getVideos().get(position) == null ? loadingViewType : itemViewType;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;

            final VideoObject video = getVideos().get(position);
            final int index = position;

            videoHolder.nameText.setText(video.getTitle());
            videoHolder.authorText.setText(video.getAuthor());
            videoHolder.dateText.setText(AppUtils.formatTimeAgo(video.getPublishedAt()));
            videoHolder.viewsText.setText(AppUtils.formatCount(video.getViewCount()) + " views");
            videoHolder.durationText.setText(TimeUtils.formatSeconds(video.getDuration()));

            try {
                // Display thumbnail from thumbnail URL
                Picasso.with(activity).load(video.getThumbnailUrl())
                        .placeholder(R.drawable.item_video_img_thumb)
                        .error(R.drawable.item_video_img_thumb)
                        .into(videoHolder.thumb);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Replaced on every bind, so the menu acts on the video this recycled row currently
            // shows.
            videoHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVideoMenu(v, video, index);
                }
            });

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    protected void showVideoMenu(View v, final VideoObject video, int position) {
        // Resolved by video id when the menu opens, so it reflects moves made since the row was
        // bound; if no id matches, the result is 0.
        final int index = indexOfVideo(video);
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(activity, R.style.AppTheme_PopupOverlay), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_video_of_playlist_item, popupMenu.getMenu());

        MenuItem favoriteItem = popupMenu.getMenu().findItem(R.id.menu_add_favorite);
        if (playlistId == -1) favoriteItem.setVisible(false);
        else favoriteItem.setVisible(true);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_play_now: {
                        // Broadcasts the whole current list with this video's index as the
                        // starting point.
                        AppUtils.broadcastVideoList(activity, getVideos(), index);
                        return true;
                    }
                    case R.id.menu_add_playlist: {
                        PlaylistDialogs.showAddToPlaylistDialog(activity, video);
                        return true;
                    }
                    case R.id.menu_add_playlist_account: {
                        // Choosing an account playlist needs a signed-in user; otherwise a login
                        // message is shown and a sign-in broadcast is sent instead of the dialog.
                        if (prefs.isConnected()) {
                            PlaylistDialogs.showChoosePlaylistDialog(activity, video);
                        } else {
                            AppUtils.showToast(activity, activity.getResources().getString(R.string.message_login));
                            activity.sendBroadcast(new Intent("action.music.ytfor.signin.account"));
                        }
                        return true;
                    }
                    case R.id.menu_add_favorite: {
                        PlaylistDialogs.addToFavorite(activity, video);
                        return true;
                    }
                    case R.id.menu_delete: {
                        removeVideo(index, video);
                        return true;
                    }
                    case R.id.menu_share: {
                        // Shares a watch URL built by putting the video id into the format string.
                        AppUtils.shareText(activity, String.format("https://www.youtube.com/watch?v=%s", video.getVideoId()));
                        return true;
                    }
                    default:
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Removes the video by index from the list, refreshes all rows, then sets its favorite order
     * to 0 and saves it; a list that is now empty triggers a reload broadcast.
     */
    protected void removeVideo(int position, VideoObject video) {
        getVideos().remove(position);
        notifyDataSetChanged();
        video.setFavoriteOrder(0);
        videoStore.updateFavorite(video);
        if (getVideos().size() <= 0)
            activity.sendBroadcast(new Intent("action.it.com.reload.bookmark"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == itemViewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_video_drag, parent, false);
            return new VideoViewHolder(v);
        } else if (viewType == loadingViewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(v);
        }

        return null;
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView nameText;
        TextView authorText;
        TextView viewsText;
        TextView dateText;
        TextView durationText;
        View optionButton;

        public VideoViewHolder(View itemView) {
            super(itemView);

            thumb = (ImageView) itemView.findViewById(R.id.img_thumb);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            authorText = (TextView) itemView.findViewById(R.id.txt_author);
            viewsText = (TextView) itemView.findViewById(R.id.txt_view);
            dateText = (TextView) itemView.findViewById(R.id.txt_date);
            durationText = (TextView) itemView.findViewById(R.id.txt_duration);
            optionButton = itemView.findViewById(R.id.btn_option);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
        }
    }

    OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Animates a single removal with notifyItemRemoved, then resets the stored favorite order to 0
     * and saves it, as removeVideo does.
     */
    @Override
    public void onItemDismissed(int position) {
        VideoObject video = getVideos().get(position);
        getVideos().remove(position);
        notifyItemRemoved(position);
        video.setFavoriteOrder(0);
        videoStore.updateFavorite(video);
    }

    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        // The move comes first, so shiftVideoPositions reads the list in its new order.
        getVideos().add(toPosition, getVideos().remove(fromPosition));
        // Notifies only the moved row, so its animation runs without rebinding the others.
        notifyItemMoved(fromPosition, toPosition);
        // Called with the original indices: after the move, from holds the neighbour that slid
        // into the vacated slot.
        shiftVideoPositions(fromPosition, toPosition);

        return true;
    }

    /**
     * Reassigns the existing favoriteOrder values so they rise along the list across the moved
     * range, as long as they rose before the move. Starting from the video now at from, each step
     * swaps its order with the next video toward to and saves that neighbour, carrying the value
     * along; the starting video is saved last. Trace: orders A1 B2 C3, with A moved from 0 to 2,
     * give the list B C A and current B. k=1 swaps B and C to B3 C2, and k=2 swaps B and A to B1
     * A3, ending B1 C2 A3.
     */
    public void shiftVideoPositions(int from, int to) {
        // An empty or missing list has nothing to reorder, so the method returns before indexing.
        if (getVideos() == null || getVideos().size() <= 0) return;
        else {
            VideoObject current = getVideos().get(from);
            // Moving up (from > to) walks down from from-1 to to; moving down walks up from from+1
            // to to.
            if (from > to) {
                for (int k = from - 1; k >= to; k--) {
                    int p = current.getFavoriteOrder();
                    VideoObject pre = getVideos().get(k);
                    current.setFavoriteOrder(pre.getFavoriteOrder());
                    pre.setFavoriteOrder(p);
                    videoStore.updateFavorite(pre);
                }
            } else {
                for (int k = from + 1; k <= to; k++) {
                    int p = current.getFavoriteOrder();
                    VideoObject next = getVideos().get(k);
                    current.setFavoriteOrder(next.getFavoriteOrder());
                    next.setFavoriteOrder(p);
                    videoStore.updateFavorite(next);
                }
            }
            videoStore.updateFavorite(current);
        }
    }

    /**
     * Matches by videoId with equals, so a different object for the same video still matches, and
     * the first match wins.
     */
    private int indexOfVideo(VideoObject video) {
        for (int i = 0; i < getVideos().size(); i++) {
            VideoObject videoOb = getVideos().get(i);
            if (videoOb.getVideoId().equals(video.getVideoId())) {
                return i;
            }
        }
        // No match falls back to 0, the first row.
        return 0;
    }
}
