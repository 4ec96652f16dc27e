package com.lorsavio.lib.common.event;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.util.EventBusUtil;

/**
 * EventBus event: the unread mark of one work-menu item changed. menuAction is the item's action
 * (e.g. "yum/passing_feedback"), showIcon whether its unread mark shows and count the number
 * behind it; work fragments find the item by action and redraw it.
 */
public class MenuUnreadEvent {

    /**
     * Action of the notice menu, whose mark follows the unread notices.
     */
    private static final String NOTICE_MENU_ACTION = "core/notice";

    private String menuAction;
    private int count;
    private boolean showIcon;

    /**
     * 根据通知的未读状态设置菜单的未读角标: posts the mark of the notice menu ("core/notice") from the
     * unread notices of the Notifi type stored in t_report, shown while any is unread. Like the work
     * fragment's own refresh, it applies only when the project flag
     * project_menuunread_core_notice is "true".
     */
    public static void sendNotifyUnreadEvent() {
        String enabled = AbstractBasicApplication.app.getString(R.string.project_menuunread_core_notice);
        if (!"true".equals(enabled)) {
            return;
        }
        int unreadCount = NotificationsInfo.getUnreadNotifyCount();
        MenuUnreadEvent event = new MenuUnreadEvent();
        event.setMenuAction(NOTICE_MENU_ACTION);
        event.setCount(unreadCount);
        event.setShowIcon(unreadCount > 0);
        EventBusUtil.postEvent(event);
    }

    public int getCount() {
        return count;
    }

    public String getMenuAction() {
        return menuAction;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMenuAction(String menuAction) {
        this.menuAction = menuAction;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }
}
