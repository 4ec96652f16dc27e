package com.lorsavio.lib.common.event;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.tool.badge.BadgeNumberMgr;
import com.lorsavio.lib.tool.util.EventBusUtil;

/**
 * EventBus event: the number of unread messages may have changed. unreadNum is the new total, or
 * -1 when the receiver should count it itself (IMBaseActivity.getUnreadCount), which is what a new
 * event holds until onUnreadNumChange counts it.
 */
public class UnreadNumChangeEvent {

    private int unreadNum = -1;

    /**
     * Posts event. With refreshBadge the total is counted first, stored in the event so receivers
     * need not count again, and, when the project shows a launcher badge
     * (project_showbadgenumber is "true"), set as the badge number.
     */
    public static void onUnreadNumChange(UnreadNumChangeEvent event, boolean refreshBadge) {
        if (event == null) {
            event = new UnreadNumChangeEvent();
        }
        if (refreshBadge) {
            int total = IMBaseActivity.getUnreadCount();
            event.unreadNum = total;
            String showBadge = AbstractBasicApplication.app.getString(R.string.project_showbadgenumber);
            if ("true".equals(showBadge)) {
                new BadgeNumberMgr().setBadgeNumber(AbstractBasicApplication.app, null, total);
            }
        }
        EventBusUtil.postEvent(event);
    }

    public int getUnreadNum() {
        return unreadNum;
    }
}
