/*
 * Builds rows for an AdapterView from a list of YoutubeComment items, each showing an avatar, a
 * user name and the comment text. Row count and data come from the comments field through
 * getComments, not from ArrayAdapter's own storage, because getCount is overridden. Row views are
 * recycled through convertView, with a CommentHolder stored as the row's tag so each view is
 * looked up only once. setComments swaps the list and addComments appends to it, and both refresh
 * the view.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.video.floating.play.R;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<YoutubeComment> {

    private Context context;
    /**
     * Held by reference. addComments adds to this same list, so it must be mutable.
     */
    private List<YoutubeComment> comments;

    public CommentAdapter(Context context, List<YoutubeComment> comments) {
        super(context, R.layout.item_comment);
        this.context = context;

        this.comments = comments;
    }

    @Override
    public int getCount() {
        // The constructor and setComments must supply a non-null list, or this call throws.
        return getComments().size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        CommentHolder holder;
        // On first use the row is inflated and its child views are cached in a holder. Recycled
        // rows read the holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new CommentHolder();

            row = inflater.inflate(R.layout.item_comment, null);

            holder.iconView = row.findViewById(R.id.ivIcon);

            holder.commentText = row.findViewById(R.id.tvComment);
            holder.nameText = row.findViewById(R.id.tvName);

            row.setTag(holder);

        } else {
            row = convertView;
            holder = (CommentHolder) convertView.getTag();
        }

        // Every field is rebound from the item at this position, so a recycled row never keeps the
        // previous comment.
        YoutubeComment comment = getComments().get(position);

        final ImageView imageView = holder.iconView;

        try {
            // An empty avatar URL falls back to the default avatar.
            String imgURL = comment.getAvatarUrl();

            if (!TextUtils.isEmpty(imgURL)) {
                // Picasso shows the default avatar while loading and again if the load fails.
                Picasso.with(context).load(imgURL)
                        .placeholder(R.drawable.default_user_avatar)
                        .error(R.drawable.default_user_avatar)
                        .into(imageView);

            } else {
                imageView.setImageResource(R.drawable.default_user_avatar);
            }

        } catch (Exception ex) {
            // A failed image load is printed and does not stop the text from being set below.
            ex.printStackTrace();
        }
        holder.commentText.setText(comment.getComment());
        holder.nameText.setText(comment.getUserName());

        return row;
    }

    public List<YoutubeComment> getComments() { return comments; }
    public void setComments(List<YoutubeComment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }
    /**
     * Items are appended one at a time, followed by a single notify for the whole batch.
     */
    public void addComments(List<YoutubeComment> comments) {
        for (YoutubeComment item : comments) {
            this.comments.add(item);
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are inserted or removed ahead
        // of a row.
        return position;
    }

    /**
     * Caches the row's child views so getView does not search for them on each bind.
     */
    class CommentHolder {

        ImageView iconView;
        TextView nameText;
        TextView commentText;
    }
}
