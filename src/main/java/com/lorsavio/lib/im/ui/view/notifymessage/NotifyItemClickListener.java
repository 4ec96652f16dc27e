/*
 * Callback for a click on a notification list item, given the hosting activity, the notification
 * and its position.
 */
package com.lorsavio.lib.im.ui.view.notifymessage;

import com.lorsavio.lib.common.activity.BaseSelectActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;

public interface NotifyItemClickListener {
    public abstract void onItemClick(BaseSelectActivity activity, NotificationsInfo info,int position);
}
