/*
 * Supplies a RecyclerView with a fixed menu of five rows. Each row pairs an icon resource with the
 * title at the same index. Rows are inflated from the account row layout with its email line
 * hidden. A tap on a row is passed to the registered OnItemClickListener with the row's adapter
 * position, so the caller decides what each index does.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.floating.play.R;

public class AccountMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used only as the context for inflating row views.
     */
    private Activity activity;

    /**
     * Set through setOnItemClickListener and null until then; clicks are dropped while it is null.
     */
    OnItemClickListener itemClickListener;

    /**
     * Icons are matched to titles by index. Both arrays must keep the same length and order,
     * because onBindViewHolder reads icons[position] for every position below titles.length.
     */
    private int[] icons = {
            R.drawable.ic_review,
            R.drawable.ic_share,
            R.drawable.ic_report,
            R.drawable.ic_more,
            R.drawable.ic_about};

    private String[] titles = {
            "Rate Us",
            "Share",
            "Feedback",
            "More App",
            "About"
    };

    public AccountMenuAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The row count comes from titles alone. A title added without an icon would make binding
        // that row throw ArrayIndexOutOfBoundsException.
        return titles != null ? titles.length : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // This cast holds because onCreateViewHolder only ever returns MenuHolder.
        MenuHolder navHolder = (MenuHolder) holder;

        navHolder.iconView.setImageResource(icons[position]);
        navHolder.titleText.setText(titles[position]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // layout params.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_account_adapter, parent, false);

        return new MenuHolder(view);
    }

    public class MenuHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView emailText;
        ImageView iconView;
        View arrowView;

        public MenuHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.txt_title);
            emailText = itemView.findViewById(R.id.txt_email);
            // The shared row layout has an email line, and this menu hides it on every row.
            emailText.setVisibility(View.GONE);

            iconView = itemView.findViewById(R.id.img_thumb);
            arrowView = itemView.findViewById(R.id.view_arrow);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This can be RecyclerView.NO_POSITION (-1) while the row is being removed,
                    // and that value is passed on unchanged.
                    int position = getAdapterPosition();

                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, position);
                    }
                }
            });
        }
    }

    /**
     * Replaces any earlier listener; passing null stops click forwarding.
     */
    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
