/*
 * Shows stored search queries in a RecyclerView and lets the user delete them one at a time. Each
 * row's clear button removes its entry from the in-memory list and, through SearchHistoryManager,
 * from storage. It then broadcasts once the list has become empty. Tapping the row itself reports
 * its adapter position to the registered OnItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.floating.play.R;

import java.util.ArrayList;

public class SearchHistoryAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<IndexLabel> items;
    private SearchHistoryManager historyStore;

    public ArrayList<IndexLabel> getItems() {
        return items;
    }

    public void setItems(ArrayList<IndexLabel> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public SearchHistoryAdapter(Context context) {
        this.context = context;
        historyStore = new SearchHistoryManager(context);
    }

    @Override
    public int getItemCount() {
        return getItems() == null ? 0 : getItems().size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is a HistoryViewHolder, because inflateHistoryViewHolder is the only
        // factory used.
        HistoryViewHolder queryHolder = (HistoryViewHolder) holder;
        bindHistoryItem(queryHolder, position);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHistoryViewHolder(parent, viewType);
    }

    public void bindHistoryItem(HistoryViewHolder holder, final int position) {
        final IndexLabel label = getItems().get(position);

        // Appending an empty string shows a null label as the text "null" instead of throwing.
        holder.queryText.setText(label.getLabel() + "");
        holder.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position was captured at bind time; the full notifyDataSetChanged below
                // rebinds every row, so after a removal each clear button gets its new index.
                getItems().remove(position);
                historyStore.removeSearch(label);
                // Sends the empty-history broadcast only when this removal left no entries, and
                // does so before the adapter refresh.
                if (getItems().size() <= 0) context.sendBroadcast(new Intent("action.it.com.INTENT_SEARCH_HISTORY_NULL"));
                notifyDataSetChanged();
            }
        });
    }

    public HistoryViewHolder inflateHistoryViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent's context and no root view, so the row is not attached here;
        // RecyclerView attaches it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, null);
        return new HistoryViewHolder(v);
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView queryText;
        public ImageView clearButton;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            queryText = (TextView) itemView.findViewById(R.id.txt_name);
            clearButton = (ImageView) itemView.findViewById(R.id.btn_clear);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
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
