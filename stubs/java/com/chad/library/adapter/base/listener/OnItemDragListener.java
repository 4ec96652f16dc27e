// Replacement for BRVAH 2.x (com.chad.library.adapter.base, not served): told when an item of BaseItemDraggableAdapter is dragged.
package com.chad.library.adapter.base.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemDragListener {

    /**
     * A drag starts on the item at pos.
     */
    void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos);

    /**
     * The dragged item moved from position from to position to (the data list is already
     * reordered).
     */
    void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to);

    /**
     * The item was dropped at pos.
     */
    void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos);
}
