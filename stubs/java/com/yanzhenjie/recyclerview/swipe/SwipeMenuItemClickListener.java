// Replacement of SwipeRecyclerView (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is support-library based): called when a menu button is clicked.
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuItemClickListener {

    /**
     * @param position adapter position of the item whose menu was clicked
     */
    void onItemClick(SwipeMenuBridge menuBridge, int position);
}
