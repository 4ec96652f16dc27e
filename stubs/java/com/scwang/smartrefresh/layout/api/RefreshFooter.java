// Replacement of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): a view shown below the content while pulling up.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface RefreshFooter {

    View getView();

    /**
     * How far the footer is pulled out: 1 = its full height.
     */
    void onMoving(float percent);

    void onStateChanged(RefreshState newState);
}
