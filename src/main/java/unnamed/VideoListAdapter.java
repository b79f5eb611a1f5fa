/*
 * Shows VideoObject entries in a RecyclerView, where a null entry becomes a loading row with an
 * indeterminate progress bar. Video rows show a title, an author, an age, a view count, a duration
 * and a Picasso thumbnail. Each row's option button opens a popup menu built by showItemMenu. The
 * menu's actions call PlaylistDialogs and AppUtils helpers or send broadcasts through the
 * activity. Whether the delete item appears depends on listTitle, which setVideos stores along
 * with the list. Row taps go to the registered listener with the adapter position.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference. addVideos appends to it, so setVideos must first have supplied a
     * non-null, mutable list.
     */
    private ArrayList<VideoObject> videos;
    private final int viewTypeVideo = 0;
    private final int viewTypeLoading = 1;
    
    OnItemClickListener itemClickListener;
    private Activity activity;
    private VideoManager helper;
    /**
     * Created from the activity in the constructor. The add-to-account-playlist action asks it
     * whether an account is connected.
     */
    private AppPreferences accountManager;

    public ArrayList<VideoObject> getVideos() { return this.videos; }

    /**
     * The title goes into listTitle, which showItemMenu compares with equals. A null title would
     * make that comparison throw when a menu opens.
     */
    public void setVideos(ArrayList<VideoObject> videos, String title) {
        this.videos = videos;
        this.listTitle = title;
        notifyDataSetChanged();
    }

    public void addVideos(ArrayList<VideoObject> videos) {
        // addAll runs on the current list and is followed by a full refresh of every row.
        this.videos.addAll(videos);

        notifyDataSetChanged();
    }

    public VideoListAdapter(Activity activity) {
        this.activity = activity;

        helper = new VideoManager(activity);
        accountManager = new AppPreferences(this.activity);
    }

    @Override
    public int getItemCount() { return this.getVideos() == null ? 0 : this.getVideos().size(); }

    @Override
    public int getItemViewType(int position) { return getVideos().get(position) == null ? viewTypeLoading : viewTypeVideo; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VideoHolder) {
            final VideoHolder itemHolder = (VideoHolder) holder;
            final VideoObject video = getVideos().get(position);

            itemHolder.nameText.setText(video.getTitle());
            itemHolder.authorText.setText(video.getAuthor());
            itemHolder.dateText.setText(AppUtils.formatTimeAgo(video.getPublishedAt()));
            itemHolder.viewsText.setText(AppUtils.formatCount(video.getViewCount()) + " views");
            itemHolder.durationText.setText(TimeUtils.formatSeconds(video.getDuration()));
            // The duration background is set again on every bind, along with all the text fields.
            itemHolder.durationText.setBackgroundResource(R.drawable.time_item_background);

            String imgUrl = video.getThumbnailUrl();
            // With an empty URL no load starts, and the ImageView is left as it was.
            if (!TextUtils.isEmpty(imgUrl)) {
                try {
                    Picasso.with(activity).load(imgUrl)
                            .placeholder(R.drawable.item_video_img_thumb)
                            .error(R.drawable.item_video_img_thumb)
                            .into(itemHolder.thumb);
                } catch (Exception ex) {
                    // A failed image load is printed and does not stop the option button from
                    // being wired below.
                    ex.printStackTrace();
                }
            }

            // The listener is set again on each bind so it captures this row's video and its
            // position at bind time. It keeps that position until the row is bound again.
            itemHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, video, position);
                }
            });

        } else if (holder instanceof LoadingHolder) {
            ((LoadingHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Starts as the empty string, so before setVideos is called the delete item is shown.
     */
    String listTitle = "";

    protected void showItemMenu(View v, final VideoObject video, final int position)    {
        // The ContextThemeWrapper applies the popup overlay style to the menu.
        PopupMenu popup = new PopupMenu(new ContextThemeWrapper(this.activity, R.style.AppTheme_PopupOverlay), v);
        popup.getMenuInflater().inflate(R.menu.menu_video_of_playlist_item, popup.getMenu());

        MenuItem menuDelete = popup.getMenu().findItem(R.id.menu_delete);
        // The delete item is hidden only for lists titled "What To Watch" or "Uploaded". For
        // example, setVideos(list, "Liked Videos") shows it.
        if (!listTitle.equals("What To Watch") && !listTitle.equals("Uploaded")) {
            menuDelete.setVisible(true);

        } else {
            menuDelete.setVisible(false);

        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_play_now:
                    {
                        // Passes the whole current list along with the tapped index.
                        AppUtils.broadcastVideoList(
                                activity,
                                getVideos(),
                                position);
                        return true;
                    }

                    case R.id.menu_add_favorite:
                    {
                        PlaylistDialogs.addToFavorite(activity, video);
                        return true;
                    }

                    case R.id.menu_add_playlist:
                    {
                        PlaylistDialogs.showAddToPlaylistDialog(activity, video);
                        return true;
                    }

                    case R.id.menu_add_playlist_account:
                    {
                        // When no account is connected, the user gets a toast and a broadcast with
                        // the sign-in action in place of the dialog.
                        if (accountManager.isConnected()) {
                            PlaylistDialogs.showChoosePlaylistDialog(activity, video);

                        } else {
                            AppUtils.showToast(activity, "You need to sign into your google account first");
                            Intent intent = new Intent("action.music.ytfor.signin.account");
                            activity.sendBroadcast(intent);
                        }

                        return true;
                    }

                    case R.id.menu_delete:
                    {
                        Intent intent = new Intent("action.music.ytfor.remove.video.account");
                        // putExtra only accepts objects that are Serializable or Parcelable, so
                        // VideoObject must be one of them. The receiver reads the video under the
                        // key "videoObject".
                        intent.putExtra("videoObject", video);

                        activity.sendBroadcast(intent);

                        return true;
                    }

                    case R.id.menu_share:
                    {
                        // The shared text is a watch-page URL with the video id filled in through
                        // String.format.
                        String shareURL = String.format("https://www.youtube.com/watch?v=%s", video.getVideoId());

                        AppUtils.shareText(activity, shareURL);
                        return true;
                    }
                }

                // Returning false for any other item id reports the click as not handled.
                return false;
            }
        });
        popup.show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeVideo) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_video, parent, false);

            return new VideoHolder(view);
        }

        else if (viewType == viewTypeLoading) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);

            return new LoadingHolder(view);
        }
        // Reached only for a view type other than the two constants.
        return null;
    }

    public class LoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingHolder(View v) {
            super(v);

            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    public class VideoHolder extends RecyclerView.ViewHolder {

        ImageView thumb;
        TextView nameText;
        TextView authorText;
        TextView viewsText;
        TextView dateText;
        TextView durationText;
        View optionButton;

        public VideoHolder(View itemView) {
            super(itemView);

            thumb = itemView.findViewById(R.id.img_thumb);
            nameText = itemView.findViewById(R.id.txt_name);
            authorText = itemView.findViewById(R.id.txt_author);

            viewsText = itemView.findViewById(R.id.txt_view);

            dateText = itemView.findViewById(R.id.txt_date);
            durationText = itemView.findViewById(R.id.txt_duration);

            optionButton = itemView.findViewById(R.id.btn_option);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This can be RecyclerView.NO_POSITION (-1) for a row being removed; it is
                    // passed on unchanged.
                    int position = getAdapterPosition();

                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, position);
                    }
                }
            });
        }
    }

    /**
     * Replaces any earlier listener; null stops click forwarding.
     */
    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
