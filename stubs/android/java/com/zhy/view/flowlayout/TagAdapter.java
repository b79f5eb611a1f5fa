// Stand-in for hongyang's TagAdapter (com.zhy.view.flowlayout): holds the items of a TagFlowLayout
// and makes one view per item. setItems replaces the list and re-lays the tags. Written for this
// project from its callers.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.List;

/**
 * Has no selection support; hongyang's TagAdapter also tracks checked positions through
 * setSelectedList, onSelected and unSelected.
 */
public abstract class TagAdapter<T> {
    private List<T> items;
    private OnDataChangedListener onDataChangedListener;

    /**
     * A null list counts as empty.
     */
    public TagAdapter(List<T> items) {
        this.items = items;
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataChanged();
    }

    /**
     * Makes the attached TagFlowLayout build its tags again from the current list.
     */
    public void notifyDataChanged() {
        if (onDataChangedListener != null) {
            onDataChangedListener.onChanged();
        }
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        this.onDataChangedListener = listener;
    }

    interface OnDataChangedListener {
        void onChanged();
    }
}
