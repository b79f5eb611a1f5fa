/*
 * Callback for moving an item between positions or dismissing the item at a position.
 */
package unnamed;

public interface SelectionListener {
    boolean onItemMoved (int from, int to);
    void onItemDismissed(int position);
}
