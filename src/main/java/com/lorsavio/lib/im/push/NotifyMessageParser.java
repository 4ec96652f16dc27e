/*
 * Handles announcement pushes. A push whose action is "NOTIFY_REVOKE" (any case) only marks the
 * record with the given guid as read and revoked, then refreshes unread counts. Any other push
 * gets a default type, a receipt time, the push's action and, for two types, alert text. It is
 * then stored unless ProjectUtil.isPassing() holds, and dispatched through PushMessageMgr.
 * getIntent rebuilds a record from the content with the same type default to create the opening
 * intent.
 */
package com.lorsavio.lib.im.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.lorsavio.lib.common.event.MenuUnreadEvent;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.common.push.PushMessageParser;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.util.Date;

public class NotifyMessageParser implements PushMessageParser {
    private final String TAG = "NotifyMessageParser";

    @Override
    public Intent getIntent(final Context context, PushInfo pushInfo) {
        NotificationsInfo notificationsInfo = JSON.parseObject(pushInfo.getContent(), NotificationsInfo.class);
        String types = notificationsInfo.getTypes();
        // A blank type defaults to Notifi, the same rule parse applies, so the intent's type
        // matches the stored record's.
        if (StringUtils.isBlank(types)) {
            types = NotificationsInfo.NotifiType.Notifi.name();
        }
        notificationsInfo.setTypes(types);
        // The push's action string is copied unchanged onto the record.
        notificationsInfo.setAction(pushInfo.getAction());
        return ImMessageHandler.createNotificationIntent(notificationsInfo);
    }

    @Override
    public void parse(final Context context, PushInfo pushInfo, boolean isInApp) {
        String content = pushInfo.getContent();
        if (TextUtils.isEmpty(content)) {
            DebugLog.logError(TAG, "接收到通知公告处理,解析数据失败");
            return;
        }
        NotificationsInfo notificationsInfo = JSON.parseObject(content, NotificationsInfo.class);
        if (notificationsInfo == null) {
            DebugLog.logError(TAG, "接收到通知公告处理,解析数据失败");
            return;
        }
        // A missing guid is generated so every later step, including the revoke calls, has one to
        // use.
        if (TextUtils.isEmpty(notificationsInfo.getGuid())) {
            notificationsInfo.setGuid(StringUtils.generateGuid());
        }
        // 如果推送类型是 REVOKE 的话,则不做解析,直接把相应 guid 的消息标记为已读并撤回
        if ("NOTIFY_REVOKE".equalsIgnoreCase(pushInfo.getAction())) {
            // Revoke uses only the guid from the content; nothing is stored or dispatched on this
            // path.
            NotificationsInfo.setRead(notificationsInfo.getGuid());
            NotificationsInfo.setRevoke(notificationsInfo.getGuid());
            IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
            // 根据消息的未读状态设置选项卡的未读角标状态
            MenuUnreadEvent.sendNotifyUnreadEvent();
        } else {
            final long time = new Date().getTime();
            String types = notificationsInfo.getTypes();
            if (StringUtils.isBlank(types)) {
                types = NotificationsInfo.NotifiType.Notifi.name();
            }
            notificationsInfo.setTypes(types);
            notificationsInfo.setTime(time);
            notificationsInfo.setAction(pushInfo.getAction());
            // Approval pushes get a fixed alert title with the notification title as body; Common
            // pushes use title and content; every other type keeps whatever alert fields the
            // content supplied.
            if (notificationsInfo.fetchNotifyType() == NotificationsInfo.NotifiType.BraunTransshipmentApproval) {
                notificationsInfo.setAlertTitle("调货审批");
                notificationsInfo.setAlertContent(notificationsInfo.getTitle());
            } else if (notificationsInfo.fetchNotifyType() == NotificationsInfo.NotifiType.Common) {
                notificationsInfo.setAlertTitle(notificationsInfo.getTitle());
                notificationsInfo.setAlertContent(notificationsInfo.getContent());
            }
            // When isPassing is true, the record is neither stored nor added to the conversation,
            // yet the unread event and dispatch below still run.
            if (!ProjectUtil.isPassing()) {
                DbOperations.insertReplace(notificationsInfo);
                IMConversationUtils.saveAnnouncementConversation("消息中心", time);
            }
            // Only the Notifi type triggers the message-centre unread refresh.
            if (NotificationsInfo.NotifiType.Notifi.name().equals(types)) { // 刷新消息中心界面
                MenuUnreadEvent.sendNotifyUnreadEvent();
            }
            PushMessageMgr.dispatchNotification(isInApp, notificationsInfo);
        }
    }
}
