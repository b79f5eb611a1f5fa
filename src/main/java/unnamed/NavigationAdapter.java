/*
 * Builds a six-row navigation menu whose titles and icons depend on whether AppPreferences reports
 * a connected account. Each bind asks accountManager.isConnected() and picks the user or guest
 * arrays by position. When connected, the "Sign out" row hides its arrow and shows
 * accountManager.getName() in the email line. Rows are inflated from the account row layout. Taps
 * pass the adapter position to the registered listener, which can call getItem to learn the title
 * currently at that position.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.floating.play.R;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    /**
     * Created in the constructor and queried on every bind. Rows already bound keep their old text
     * until they are bound again.
     */
    private AppPreferences accountManager;

    /**
     * getItemViewType always returns this value, so onCreateViewHolder only reaches the menu
     * branch.
     */
    private final int menuViewType = 0;
    private final int loadingViewType = 1;

    OnItemClickListener itemClickListener;

    /**
     * The guest and user arrays match by index. Only the last entry differs between the two
     * states.
     */
    public String[] guestTitles = new String[] {
            "What To Watch",
            "Uploaded",
            "Liked Videos",
            "My Playlists",
            "Subscriptions",
            "Signin with Youtube"
    };

    public String[] userTitles = new String[] {
            "What To Watch",
            "Uploaded",
            "Liked Videos",
            "My Playlists",
            "Subscriptions",
            "Sign out"
    };

    /**
     * Icons are indexed by the same positions as the titles, so each icon array must keep the
     * length of its title array.
     */
    public Integer[] guestIcons = {
            R.drawable.b_ic_what_to_watch,
            R.drawable.b_ic_uploads,
            R.drawable.b_ic_likes,
            R.drawable.b_ic_playlists,
            R.drawable.b_ic_subscriptions,
            R.drawable.b_ic_signin
    };

    public Integer[] userIcons = {
            R.drawable.b_ic_what_to_watch,
            R.drawable.b_ic_uploads,
            R.drawable.b_ic_likes,
            R.drawable.b_ic_playlists,
            R.drawable.b_ic_subscriptions,
            R.drawable.b_ic_signout
    };

    public NavigationAdapter(Activity activity) {
        this.activity = activity;

        accountManager = new AppPreferences(activity);
    }

    /**
     * Returns the title at this position for the current account state. For example, position 5
     * gives "Sign out" when connected and the guest sign-in title otherwise.
     */
    public Object getItem(int position) {
        if (accountManager != null && accountManager.isConnected()) {
            return userTitles[position];

        } else {
            return guestTitles[position];
        }
    }

    @Override
    public int getItemCount() {
        // The count is fixed at userTitles.length, which is six. The guest arrays are indexed by
        // the same positions, so they must keep that length.
        return userTitles.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MenuHolder) {
            MenuHolder navHolder = (MenuHolder) holder;

            // accountManager is always set in the constructor, so it is non-null here.
            if (accountManager.isConnected()) {
                navHolder.titleText.setText(userTitles[position]);
                navHolder.iconView.setImageResource(userIcons[position]);
                
                // The row is recognized by its title text, so renaming that entry in userTitles
                // would stop this branch from matching.
                if (userTitles[position].equals("Sign out")) {
                    navHolder.arrowView.setVisibility(View.GONE);
                    navHolder.emailText.setVisibility(View.VISIBLE);
                    // Concatenating with "" turns a null name into the text "null" rather than
                    // passing null to setText.
                    navHolder.emailText.setText("" + accountManager.getName());

                } else {
                    navHolder.arrowView.setVisibility(View.VISIBLE);
                    navHolder.emailText.setVisibility(View.GONE);
                    // Clears the text so a recycled row that last showed the sign-out entry does
                    // not keep the name.
                    navHolder.emailText.setText("");
                }

            } else {
                // In guest mode the email field is hidden and the arrow shown on every row.
                navHolder.arrowView.setVisibility(View.VISIBLE);
                // The email line must be hidden explicitly, because this row view may have been
                // bound as the signed-in sign-out row before.
                navHolder.emailText.setVisibility(View.GONE);

                navHolder.titleText.setText(guestTitles[position]);
                navHolder.iconView.setImageResource(guestIcons[position]);
            }

        } else if (holder instanceof LoadingHolder) {
            ((LoadingHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == menuViewType) {

            View view = LayoutInflater.from(activity).inflate(R.layout.item_account_adapter, parent, false);

            return new MenuHolder(view);
        }

        else if (viewType == loadingViewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);

            return new LoadingHolder(view);
        }
        // Reached only for a view type other than the two constants.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns menuViewType, so each row is a MenuHolder built from the account
        // row layout.
        return menuViewType;
    }

    public class LoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingHolder(View v) {
            super(v);

            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

    public class MenuHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView emailText;
        ImageView iconView;
        View arrowView;

        public MenuHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.txt_title);
            // Unlike the other menu adapters, the email line is not hidden here, because
            // onBindViewHolder sets its visibility per row.
            emailText = itemView.findViewById(R.id.txt_email);

            iconView = itemView.findViewById(R.id.img_thumb);
            arrowView = itemView.findViewById(R.id.view_arrow);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This can be RecyclerView.NO_POSITION (-1) for a row being removed; it is
                    // forwarded unchanged.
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
