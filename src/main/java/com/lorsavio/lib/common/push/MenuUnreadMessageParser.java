package com.lorsavio.lib.common.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.event.MenuUnreadEvent;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.utils.DebugLog;

/**
 * 菜单未读数推送: the SYSCMD push with action "menu_unread_num" (SysCmdMessageParser loads this
 * class by name). Its content carries menuAction, the action of one work-menu item (e.g.
 * "yum/passing_feedback"), and count, the number of unread items behind it. The count is stored
 * and posted as a MenuUnreadEvent, so the work tab redraws that item's mark. The push opens no
 * screen and shows no notification.
 */
public class MenuUnreadMessageParser implements PushMessageParser {
    private final String TAG = "MenuUnreadMessageParser";

    /**
     * DbEditor key prefix; the menu action follows it.
     */
    private static final String KEY_PREFIX = "menu_unread_num_";

    /**
     * 保存菜单未读数量 under the menu's action.
     */
    public static void setMenuUnreadNum(String menuAction, int count) {
        DbEditor.INSTANCE.putPromptly(KEY_PREFIX + menuAction, count);
    }

    @Override
    public Intent getIntent(Context context, PushInfo pushInfo) {
        return null;
    }

    @Override
    public void parse(Context context, PushInfo pushInfo, boolean isInApp) {
        String content = pushInfo.getContent();
        if (TextUtils.isEmpty(content)) {
            DebugLog.logError(TAG, "接收到菜单未读数推送,解析数据失败");
            return;
        }
        JSONObject contentObj = JSON.parseObject(content);
        String menuAction = contentObj == null ? null : contentObj.getString("menuAction");
        if (TextUtils.isEmpty(menuAction)) {
            DebugLog.logError(TAG, "接收到菜单未读数推送,解析数据失败");
            return;
        }
        // A negative count is stored and shown as 0.
        int count = Math.max(contentObj.getIntValue("count"), 0);
        setMenuUnreadNum(menuAction, count);

        MenuUnreadEvent event = new MenuUnreadEvent();
        event.setMenuAction(menuAction);
        event.setCount(count);
        event.setShowIcon(count > 0);
        EventBusUtil.postEvent(event);
    }
}
