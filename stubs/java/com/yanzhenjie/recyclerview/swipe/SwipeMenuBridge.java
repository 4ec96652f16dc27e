// Replacement of SwipeRecyclerView (com.yanzhenjie.recyclerview.swipe; the served 1.1.4 is support-library based): identifies the clicked menu button.
package com.yanzhenjie.recyclerview.swipe;

public final class SwipeMenuBridge {

    private final int position;

    SwipeMenuBridge(int position) {
        this.position = position;
    }

    /**
     * Index of the clicked button in its menu.
     */
    public int getPosition() {
        return position;
    }
}
