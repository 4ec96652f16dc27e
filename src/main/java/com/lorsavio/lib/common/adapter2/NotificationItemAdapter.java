/*
 * Contract for showing notification items in a BaseSelectActivity: getView creates an item view,
 * convert fills that view from a NotificationsInfo and an int i, and onItemClick handles a click
 * on an item.
 */
package com.lorsavio.lib.common.adapter2;

import android.view.View;

import com.lorsavio.lib.common.activity.BaseSelectActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;

public interface NotificationItemAdapter {
    View getView(BaseSelectActivity baseSelectActivity);
    void convert(BaseSelectActivity baseSelectActivity, View view, NotificationsInfo notificationsInfo, int i);
    void onItemClick(BaseSelectActivity baseSelectActivity, NotificationsInfo notificationsInfo, int i);
}
