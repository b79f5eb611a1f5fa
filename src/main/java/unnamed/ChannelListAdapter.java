/*
 * Shows ChannelObject entries in a RecyclerView, where a null entry in the list stands for a
 * loading row with an indeterminate progress bar. getItemViewType picks the row kind from whether
 * the entry is null, and onCreateViewHolder inflates the matching layout. onBindViewHolder fills
 * channel rows with a name, a track count, a subscriber count and a thumbnail loaded through
 * Picasso. The list is held by reference: setChannels swaps it, addChannels appends to it, and
 * both refresh every row. Row taps go to the registered listener with the adapter position.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floating.play.R;
import com.video.floating.play.object.ChannelObject;

import java.util.ArrayList;

public class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setChannels is called; changes the caller makes to this same list appear after
     * the next notify.
     */
    private ArrayList<ChannelObject> channels;
    /**
     * Value returned by getItemViewType for a non-null entry; viewTypeLoading is returned for a
     * null one.
     */
    private final int viewTypeChannel = 0;
    private final int viewTypeLoading = 1;

    private Context context;
    OnItemClickListener itemClickListener;

    public ArrayList<ChannelObject> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<ChannelObject> channels) {
        this.channels = channels;
        // notifyDataSetChanged rebinds every visible row, with no per-item change animations.
        notifyDataSetChanged();
    }

    public void addChannels(ArrayList<ChannelObject> channels) {
        // Calls addAll on the current list, so setChannels must first have been given a non-null,
        // mutable list; otherwise this throws.
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }

    public ChannelListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so getItemViewType and onBindViewHolder are not reached.
        return getChannels() == null ? 0 : getChannels().size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, the list [a, b, null] shows two channel rows followed by a spinner row at
        // the bottom.
        return getChannels().get(position) == null ? viewTypeLoading : viewTypeChannel;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChannelHolder) {
            final ChannelHolder itemHolder = (ChannelHolder) holder;
            final ChannelObject item = getChannels().get(position);

            itemHolder.nameText.setText(item.getName());

            // Only counts above 1 take the plural. Both 0 and 1 use the singular and print the raw
            // number without formatCount, so 0 shows "0 track".
            if (item.getVideoCount() > 1) {
                itemHolder.tracksText.setText(TimeUtils.formatCount(item.getVideoCount()) + " tracks");

            } else {
                itemHolder.tracksText.setText(item.getVideoCount() + " track");
            }

            // Both branches format through TimeUtils.formatCount; only the suffix differs.
            if (item.getSubscriberCount() > 1) {
                itemHolder.subCountText.setText(TimeUtils.formatCount(item.getSubscriberCount()) + " subscribes");

            } else {
                itemHolder.subCountText.setText(TimeUtils.formatCount(item.getSubscriberCount()) + " subscribe");
            }

            // Any exception from the image load is printed and swallowed, so the text fields stay
            // filled.
            try {
                String imgURL = item.getThumbnailUrl();

                // Setting the placeholder directly replaces whatever image a recycled row was
                // still showing.
                if (!TextUtils.isEmpty(imgURL)) {
                    Picasso.with(context).load(imgURL)
                            .placeholder(R.drawable.item_video_img_thumb)
                            .error(R.drawable.item_video_img_thumb)
                            .into(itemHolder.thumb);

                } else {
                    itemHolder.thumb.setImageResource(R.drawable.item_video_img_thumb);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (holder instanceof LoadingHolder) {
            ((LoadingHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type gets its own holder class, and onBindViewHolder tells them apart with
        // instanceof.
        if (viewType == viewTypeChannel) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);

            return new ChannelHolder(view);
        }

        else if (viewType == viewTypeLoading) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);

            return new LoadingHolder(view);
        }
        // Reached only for a view type other than the two constants, which getItemViewType never
        // returns.
        return null;
    }

    public class LoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingHolder(View v) {
            super(v);

            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    public class ChannelHolder extends RecyclerView.ViewHolder {

        ImageView thumb;
        TextView nameText;
        TextView tracksText;
        TextView subCountText;

        public ChannelHolder(View itemView) {
            super(itemView);

            thumb = itemView.findViewById(R.id.img_thumb);
            nameText = itemView.findViewById(R.id.txt_name);
            tracksText = itemView.findViewById(R.id.txt_tracks);
            subCountText = itemView.findViewById(R.id.txt_subcount);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This can be RecyclerView.NO_POSITION (-1) for a row that is being removed;
                    // it is passed on as is.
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
