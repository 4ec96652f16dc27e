// Replacement of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): a view shown above the content while pulling down.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshHeader {

    View getView();

    /**
     * How far the header is pulled out: 1 = its full height.
     */
    void onMoving(float percent);

    void onStateChanged(RefreshState newState);

    /**
     * Where the finger is across the layout while pulling down: percentX = offsetX / offsetMax
     * (0 = left edge, 1 = right edge). Headers that do not follow the finger ignore it.
     */
    default void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }
}
