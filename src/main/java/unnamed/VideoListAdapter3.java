/*
 * Binds a list of VideoObject entries to a RecyclerView, drawing null entries as loading rows and
 * the rest as video rows, and can grow that list with appendVideos. Each row's option button opens
 * a popup menu to play the list from that row, add the video to favorites or a playlist, or share
 * a watch link; this menu has no delete. Taps on a row go to the OnItemClickListener with the
 * row's current position.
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

public class VideoListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    OnItemClickListener listener;
    private Activity activity;
    private ArrayList<VideoObject> videos;
    private VideoManager videoDao;
    private AppPreferences accountManager;
    /**
     * getItemViewType picks viewTypeLoading for a null entry and viewTypeVideo otherwise.
     */
    private final int viewTypeVideo = 0;
    private final int viewTypeLoading = 1;

    public VideoListAdapter3(Activity activity) {
        this.activity = activity;
        videoDao = new VideoManager(activity);
        accountManager = new AppPreferences(activity);
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every row.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Requires setVideos to have been called with a non-null list. The new entries are added in
     * place to that same list, after the existing ones, and every row is redrawn.
     */
    public void appendVideos(ArrayList<VideoObject> appendVideos) {
        videos.addAll(appendVideos);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No list yet means zero rows.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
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
            try {
                // Exceptions while starting the image load are printed, so the row still binds;
                // the placeholder image stands in during loading and on error.
                Picasso.with(activity).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(viewHolder.thumbnail);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The listener is replaced on each bind and keeps that bind's position. Appending adds
            // entries only after existing rows, so earlier positions still match.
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
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(activity, R.style.AppTheme_PopupOverlay), v);
        // Inflates menu_video_item, and none of the cases below handles a delete item.
        popupMenu.getMenuInflater().inflate(R.menu.menu_video_item, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_play_now:
                        // Plays the whole current list, starting at the row's bind-time index.
                        AppUtils.broadcastVideoList(activity, getVideos(), index);
                        return true;
                    case R.id.menu_add_favorite:
                        PlaylistDialogs.addToFavorite(activity, video);
                        return true;
                    case R.id.menu_add_playlist:
                        PlaylistDialogs.showAddToPlaylistDialog(activity, video);
                        return true;
                    case R.id.menu_add_playlist_account:
                        if (accountManager.isConnected()) {
                            // The account playlist chooser opens only with a connected account;
                            // otherwise a login message shows and a sign-in action is broadcast.
                            PlaylistDialogs.showChoosePlaylistDialog(activity, video);
                        } else {
                            AppUtils.showToast(activity, activity.getResources().getString(R.string.message_login));
                            activity.sendBroadcast(new Intent("action.music.ytfor.signin.account"));
                        }
                        return true;
                    case R.id.menu_share:
                        // Shares a watch link built from the video id.
                        AppUtils.shareText(activity, String.format("https://www.youtube.com/watch?v=%s", video.getVideoId()));
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Null only for a view type that getItemViewType never returns.
        RecyclerView.ViewHolder holder = null;
        if (viewType == viewTypeVideo) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_video, viewGroup, false);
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
                    // Passes the current position, which is RecyclerView.NO_POSITION (-1) while
                    // the row is being removed.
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
            // A loading row holds only this bar, which is set indeterminate on each bind.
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
