// Replacement of SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): the states a header or footer is told about.
package com.scwang.smartrefresh.layout.constant;

public enum RefreshState {
    None,
    PullDownToRefresh,
    ReleaseToRefresh,
    Refreshing,
    RefreshFinish,
    PullUpToLoad,
    ReleaseToLoad,
    Loading,
    LoadFinish
}
