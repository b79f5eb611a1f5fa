/*
 * Shows ChannelObject entries as genre cards, each with a circular image sized to about a third of
 * the screen width. The constructor computes that width once from the display and stores it in
 * itemWidth, and each ChannelHolder applies it to its image when created. onCreateViewHolder and
 * onBindViewHolder delegate to createHolder and bindHolder. setChannels sets the list by
 * reference, and a tap passes the adapter position to the registered listener.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floating.play.R;
import com.video.floating.play.object.ChannelObject;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class GenreAdapter extends RecyclerView.Adapter {

    private ArrayList<ChannelObject> channels;
    private Activity activity;
    /**
     * Set in the constructor. For example, a screen 1080 px wide with dpToPx(activity, 15)
     * returning 45 gives 1080 / 3 - 45 = 315 px.
     */
    private int itemWidth = 0;

    OnItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // This cast holds because createHolder always returns a ChannelHolder.
        ChannelHolder viewHolder = (ChannelHolder) holder;

        bindHolder(viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Returns the default display's width in pixels, which getSize writes into the Point. The
     * NewApi suppression silences lint's API-level check on this call.
     */
    @SuppressLint("NewApi")
    public int getScreenWidth() {
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        return size.x;
    }

    public ArrayList<ChannelObject> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<ChannelObject> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    public GenreAdapter(Activity activity) {
        this.activity = activity;

        // activity must be assigned first, because getScreenWidth reads it. Integer division drops
        // the remainder before the padding is subtracted.
        itemWidth = getScreenWidth() / 3 - AppUtils.dpToPx(activity, 15);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so bindHolder is never reached without a list.
        return getChannels() == null ? 0 : getChannels().size();
    }

    public void bindHolder(ChannelHolder holder, int position) {
        // Reads from the current list at bind time, so setChannels must have supplied it.
        final ChannelObject channel = getChannels().get(position);

        holder.nameText.setText(channel.getName());
        holder.subsText.setText(AppUtils.formatCount(channel.getSubscriberCount()));

        try {

            // The URL is passed to Picasso without an empty check. Any exception from the load is
            // printed, and the row keeps its name and count.
            Picasso.with(activity).load(channel.getThumbnailUrl())
                    .placeholder(R.drawable.item_video_img_thumb)
                    .error(R.drawable.item_video_img_thumb)
                    .into(holder.imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ChannelHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context rather than the stored activity.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_genres, parent, false);

        return new ChannelHolder(view);
    }

    public class ChannelHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public TextView subsText;
        public CircleImageView imageView;

        public ChannelHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.txt_name);
            subsText = itemView.findViewById(R.id.txt_subs);
            imageView = itemView.findViewById(R.id.image);

            // setup thumb
            imageView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemWidth));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This can be RecyclerView.NO_POSITION (-1) while the row is being removed; it
                    // is forwarded unchanged.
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
