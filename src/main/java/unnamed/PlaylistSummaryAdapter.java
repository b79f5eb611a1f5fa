/*
 * Lists video items as playlist summaries in a RecyclerView, treating a null entry as a loading
 * row with a spinning progress bar. Each summary row shows two title variants, a count line and a
 * thumbnail loaded by Picasso. A tap reports the adapter position to the registered
 * OnItemClickListener. setItems installs the list and addItems appends to it, and both refresh the
 * whole view.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floating.play.R;

import java.util.ArrayList;

public class PlaylistSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Held by reference and null until setItems is called; getItemCount reports that as zero rows.
     */
    private ArrayList<VideoItem> items;

    private final int itemViewType = 0;
    private final int loadingViewType = 1;

    public ArrayList<VideoItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<VideoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<VideoItem> videos) {
        // setItems must have been called first, because this appends into the existing list; since
        // the list object is shared, the appended items also appear in the caller's list.
        items.addAll(videos);
        notifyDataSetChanged();
    }

    public PlaylistSummaryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return getItems() == null ? 0 : getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Called only for positions below getItemCount, so items is non-null; a null element
        // selects the loading layout. For example, [v1, v2, null] yields 0, 0, 1.
        return getItems().get(position) == null ? loadingViewType : itemViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof SummaryViewHolder) {
            SummaryViewHolder itemHolder = (SummaryViewHolder) holder;

            final VideoItem item = getItems().get(position);

            // nameText gets the plain title and authorText the full title. The count line is built
            // from the item's duration value, run through TimeUtils.formatCount, with " Videos"
            // appended.
            itemHolder.nameText.setText(item.getPlainTitle());
            itemHolder.authorText.setText(item.getTitle());
            itemHolder.videoCountText.setText(TimeUtils.formatCount(item.getDuration()) + " Videos");

            try {
                // Display thumbnail from thumbnail URL
                Picasso.with(context).load(item.getThumbnailUrl())
                        .placeholder(R.drawable.item_video_img_thumb)
                        .error(R.drawable.item_video_img_thumb)
                        .into(itemHolder.thumb);
            } catch (Exception e) {
                // A failure while building the image request is logged so the bind completes; the
                // text fields above are already set by then.
                e.printStackTrace();
            }

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == itemViewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false);
            return new SummaryViewHolder(v);
        } else if (viewType == loadingViewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(v);
        }

        // Unreachable for the view types this adapter produces.
        return null;
    }

    public class SummaryViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView nameText;
        TextView authorText;
        TextView videoCountText;

        public SummaryViewHolder(View itemView) {
            super(itemView);

            thumb = (ImageView) itemView.findViewById(R.id.img_thumb);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            authorText = (TextView) itemView.findViewById(R.id.txt_author);
            videoCountText = (TextView) itemView.findViewById(R.id.txt_video_count);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time and can be RecyclerView.NO_POSITION (-1) if
                    // the row is being removed; the listener receives it as is.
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
}
