/*
 * Shows playlists in a RecyclerView, where a null entry in the item list stands for a loading row
 * with a spinning progress bar. Each playlist row shows a name, a video count and a thumbnail
 * loaded by Picasso. Its option button opens a popup menu that renames or deletes the playlist
 * through PlaylistDialogs, or plays it by reading its videos from a VideoManager and broadcasting
 * them. setItems must be called before any row appears, and row taps go to the registered
 * OnItemClickListener with the adapter position.
 */
package unnamed;

import android.content.Context;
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
import com.video.floating.play.utils.UnderlinedTextView;

import java.util.ArrayList;

public class PlaylistAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<PlaylistEntity> items;
    private VideoManager playlistStore;

    /**
     * View type codes: getItemViewType returns only these two, and onCreateViewHolder switches on
     * them.
     */
    private final int itemViewType = 0;
    private final int loadingViewType = 1;

    public ArrayList<PlaylistEntity> getItems() {
        return items;
    }

    public void setItems(ArrayList<PlaylistEntity> items) {
        this.items = items;
        // The list is held by reference, so later changes the caller makes to it need another
        // notify call before they show.
        notifyDataSetChanged();
    }

    public PlaylistAdapter2(Context context) {
        this.context = context;
        playlistStore = new VideoManager(context);
    }

    @Override
    public int getItemCount() {
        return getItems() == null ? 0 : getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only reached for positions below getItemCount, so items is non-null here; a null element
        // marks the loading row. For example, [p1, p2, null] gives types 0, 0, 1.
        return getItems().get(position) == null ? loadingViewType : itemViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            final PlaylistEntity playlist = getItems().get(position);

            itemHolder.nameText.setText(playlist.getName());
            // Concatenating with an empty string turns the int count into text; passing the int
            // straight to setText would make it be read as a string resource id.
            itemHolder.countText.setText(playlist.getCount() + "");

            // Only a non-empty image URL goes to Picasso; otherwise the thumbnail is cleared so a
            // recycled row does not keep the previous playlist's picture.
            if (!TextUtils.isEmpty(playlist.getImage()) && !playlist.getImage().equals("")) {
                try {
                    // Display thumbnail from image URL
                    Picasso.with(context).load(playlist.getImage())
                            .placeholder(R.drawable.item_video_img_thumb)
                            .error(R.drawable.item_video_img_thumb)
                            .into(itemHolder.thumb);
                } catch (Exception e) {
                    // A failure while building the image request is logged, so binding still goes
                    // on and the option button listener below is still set.
                    e.printStackTrace();
                }
            } else {
                itemHolder.thumb.setImageBitmap(null);
            }

            // A new listener is set on every bind and replaces the one from the row's earlier use,
            // so the menu always acts on the playlist bound here.
            itemHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, playlist, position);
                }
            });

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Wraps the context in the popup-overlay theme and inflates the playlist item menu into the
     * popup. Each handled item returns true to mark the click as consumed, and unknown ids return
     * false.
     */
    protected void showItemMenu(View v, final PlaylistEntity playlist, final int position) {
        PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(context, R.style.AppTheme_PopupOverlay), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_playlist_item, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_rename: {
                        PlaylistDialogs.showRenamePlaylistDialog(context, playlist);
                        return true;
                    }
                    case R.id.menu_play_all: {
                        // Loads the playlist's videos and broadcasts them with start index 0, so
                        // playback begins at the first video.
                        ArrayList<VideoObject> videos = getVideos(playlist, position);
                        AppUtils.broadcastVideoList(context, videos, 0);
                        return true;
                    }
                    case R.id.menu_delete: {
                        PlaylistDialogs.showDeletePlaylistDialog(context, playlist);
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

    protected ArrayList<VideoObject> getVideos(PlaylistEntity playlist, int position) {
        // Looks the videos up in the VideoManager store by the playlist's id.
        return playlistStore.getPlaylistVideos(playlist.getPlaylistId());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == itemViewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_playlist_created, parent, false);
            return new ItemViewHolder(v);
        } else if (viewType == loadingViewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(v);
        }

        // Not reached for the view types this adapter produces, since getItemViewType yields only
        // the two codes above.
        return null;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        public TextView nameText;
        public UnderlinedTextView countText;
        public View optionButton;

        public ItemViewHolder(View itemView) {
            super(itemView);

            thumb = (ImageView) itemView.findViewById(R.id.img_thumb);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            countText = (UnderlinedTextView) itemView.findViewById(R.id.txt_number_video);
            optionButton = itemView.findViewById(R.id.btn_option);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so the reported index follows the row's
                    // current place; nothing happens until a listener is set.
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
        void onItemClick(View view, int position);
    }
}
