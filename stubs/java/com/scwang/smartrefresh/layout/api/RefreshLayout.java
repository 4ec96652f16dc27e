// Replacement of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served; the served 2.x build needs the old support library): the layout as its listeners see it.
package com.scwang.smartrefresh.layout.api;

/**
 * Handed to refresh and load-more listeners; they call finishRefresh / finishLoadMore when their
 * data has arrived.
 */
public interface RefreshLayout {

    /**
     * Ends a running refresh: the header slides away.
     */
    RefreshLayout finishRefresh();

    /**
     * Ends a running load-more: the footer slides away.
     */
    RefreshLayout finishLoadMore();
}
