/*
 * Handles the feedback to-do push. parse asks the cloud interface, synchronously, for the current
 * user's pending feedback count, then alert updates the bottom-menu badge and shows a notification
 * with a ringtone. Both the badge and the notification depend on the menu action
 * "yum/passing_feedback" being present. getIntent builds the same single-top feedback intent that
 * the notification opens.
 */
package com.lorsavio.yum.push;

import android.content.Context;
import android.content.Intent;

import com.lorsavio.base.util.NotificationHelper;
import com.lorsavio.lib.common.event.MenuUnreadEvent;
import com.lorsavio.lib.common.push.MenuUnreadMessageParser;
import com.lorsavio.lib.common.push.PushMessageParser;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.bean.MenuItem;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.yum.action.PassingFeedbackAction;

/**
 * 反馈待办推送提醒
 */
public class PassingFeedbackAlertMessageParser implements PushMessageParser {

    private void alert(Context context, String msgTitle, int count) {
        // If the user has no menu entry for this action, nothing happens at all, not even the
        // notification.
        if (MenuItem.hasMenuByAction("yum/passing_feedback")) {
            // 底部item未读数
            if (count > 0) {
                MenuUnreadEvent event = new MenuUnreadEvent();
                event.setShowIcon(true);
                event.setCount(count);
                event.setMenuAction("yum/passing_feedback");
                EventBusUtil.postEvent(event);
                // The event updates listeners now, and the same count is also handed to
                // MenuUnreadMessageParser under the same action key.
                MenuUnreadMessageParser.setMenuUnreadNum(event.getMenuAction(), count);
            }

            Intent jumpIntent = PassingFeedbackAction.getFeedbackIntent(context);
            // With FLAG_ACTIVITY_SINGLE_TOP, the feedback screen is reused when it is already on
            // top instead of a second copy being stacked.
            jumpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NotificationHelper.showNewNotification(context, msgTitle, null, jumpIntent);
            NotificationHelper.playAlertRingtone(context);
        }
    }

    @Override
    public Intent getIntent(Context context, PushInfo info) {
        Intent jumpIntent = PassingFeedbackAction.getFeedbackIntent(context);
        jumpIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return jumpIntent;
    }

    @Override
    public void parse(Context context, PushInfo info, boolean sound) {
        String title = info.getTitle();
        String url = "pssing-biz/bs-feedback/todo-count?emp_guid=" + BaseApplication.getCurrentUserId();
        NetPostMgr.ResponseInfo response = NetWorkMgr.INSTANCE.execCloudInterfaceSync(url);
        // The count stays 0 when the response is null or its state is anything but 1; otherwise
        // the response message text is read as the count.
        int count = 0;
        if (response != null && response.getState() == 1) {
            count = NumberUtil.parseInt(response.getMsg());
        }
        alert(context, title, count);
    }
}
