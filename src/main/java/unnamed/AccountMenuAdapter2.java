/*
 * Supplies a RecyclerView with a fixed two-row settings menu, each row an icon and a title taken
 * from two parallel arrays. Rows are inflated from the shared account item layout with its email
 * line hidden. A row tap is passed, with its adapter position, to whatever OnItemClickListener was
 * registered.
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

public class AccountMenuAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;

    /**
     * Indexed by position alongside titles, so both arrays must keep the same length and order;
     * titles alone decides the row count, here 2.
     */
    private int[] iconResIds = new int[]{R.drawable.ic_floating_size, R.drawable.ic_sleep_times};
    private String[] titles = {"Floating size", "Sleep times"};

    public AccountMenuAdapter2(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return titles != null ? titles.length : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AccountViewHolder itemHolder = (AccountViewHolder) holder;
        itemHolder.icon.setImageResource(iconResIds[position]);
        itemHolder.titleText.setText(titles[position]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_account_adapter, parent, false);
        return new AccountViewHolder(v);
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView emailText;
        ImageView icon;
        View arrowView;

        public AccountViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            emailText = (TextView) itemView.findViewById(R.id.txt_email);
            // Every holder hides the layout's email line once, when it is created, so no row of
            // this menu ever shows it.
            emailText.setVisibility(View.GONE);

            icon = (ImageView) itemView.findViewById(R.id.img_thumb);
            arrowView = itemView.findViewById(R.id.view_arrow);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time rather than bind time so it matches the row's current
                    // place; it can be RecyclerView.NO_POSITION (-1) while layout is pending, and
                    // it is passed on unchanged.
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    /**
     * Stays null until setOnItemClickListener is called; until then taps are ignored.
     */
    OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
}
