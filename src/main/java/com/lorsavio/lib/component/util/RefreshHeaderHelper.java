package com.lorsavio.lib.component.util;

import android.content.Context;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

/**
 * Gives a pull-to-refresh container the app's usual look: the classic text header and footer,
 * with the share of the header's height it must be pulled out to start a refresh.
 */
public class RefreshHeaderHelper {

    /**
     * @param triggerRate share of the header height (e.g. 0.4f) past which a release refreshes
     */
    public static void setupRefreshHeader(Context context, SmartRefreshLayout refreshLayout, float triggerRate) {
        if (context == null || refreshLayout == null) {
            return;
        }
        refreshLayout.setRefreshHeader(new ClassicsHeader(context));
        refreshLayout.setRefreshFooter(new ClassicsFooter(context));
        refreshLayout.setHeaderTriggerRate(triggerRate);
    }
}
