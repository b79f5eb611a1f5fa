/*
 * Tells ItemTouchHelper which rows may move and passes each finished gesture to a
 * SelectionListener, which does the actual reordering or removal.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drag and swipe for the history and favourite lists. A long press drags a row up or down and
 * reports onItemMoved; a swipe either way reports onItemDismissed, which removes the row. Loading
 * rows (view type 1 in the adapters, a null entry) can be neither dragged, swiped nor dropped on.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    /**
     * Must match the view type that the adapters give their loading rows.
     */
    private static final int LOADING_VIEW_TYPE = 1;
    private final SelectionListener listener;

    public ItemTouchCallback(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Flags of 0 make the loading row ignore both drag and swipe.
        if (viewHolder.getItemViewType() == LOADING_VIEW_TYPE) {
            return 0;
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // A drop on the loading row, or a holder whose adapter position is not yet known, is
        // refused.
        if (target.getItemViewType() == LOADING_VIEW_TYPE
                || from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        // The listener's answer tells ItemTouchHelper whether the move happened.
        return listener.onItemMoved(from, to);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // A row that is already being removed can report NO_POSITION, and it is not passed on.
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemDismissed(position);
        }
    }
}
