/*
 * Turns an HTML-page push into a message-centre notification with a fresh guid, title, info, url
 * and alert text. The creation time comes from the push's "createTime" when it is usable and from
 * receipt time otherwise. parse stores the record, updates the conversation, raises the unread
 * event and dispatches through PushMessageMgr. getIntent reads no push data and builds an intent
 * from the HtmlPage type alone.
 */
package com.lorsavio.lib.im.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.common.event.MenuUnreadEvent;
import com.lorsavio.lib.common.push.PushMessageParser;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

public class HtmlPageMessageParser implements PushMessageParser {
    private final String TAG = "HtmlPageMessageParser";

    @Override
    public Intent getIntent(Context context, PushInfo pushInfo) {
        NotificationsInfo notificationsInfo = new NotificationsInfo();
        notificationsInfo.setTypes(NotificationsInfo.NotifiType.HtmlPage.name());
        // No push fields are read; the intent depends only on the HtmlPage type.
        return ImMessageHandler.createNotificationIntent(notificationsInfo);
    }

    @Override
    public void parse(final Context context, PushInfo pushInfo, boolean isInApp) {
        String content = pushInfo.getContent();
        if (TextUtils.isEmpty(content)) {
            DebugLog.logError(TAG, "接收到html界面展示推送消息,解析数据失败");
            return;
        }
        final long time = System.currentTimeMillis();
        JSONObject contentObj = JSON.parseObject(content);
        NotificationsInfo notificationsInfo = new NotificationsInfo();

        notificationsInfo.setTypes(NotificationsInfo.NotifiType.HtmlPage.name());
        // The guid is always generated here and never read from the content.
        notificationsInfo.setGuid(StringUtils.generateGuid());
        notificationsInfo.setTitle(contentObj.getString("title"));
        notificationsInfo.setInfo(contentObj.getString("info"));
        notificationsInfo.setUrl(contentObj.getString("url"));
        // An empty createTime, or one whose conversion gives zero or less, falls back to receipt
        // time; e.g. a converted value of 0 becomes the current time.
        String timestamp = contentObj.getString("createTime");
        long createTime;
        if(TextUtils.isEmpty(timestamp)) {
            createTime = time;
        }else {
            createTime = NumberUtil.toMillis(timestamp);
        }
        if(createTime <= 0) {
            createTime = time;
        }
        // The displayed creation time may be the sender's, while sort time is always receipt time.
        notificationsInfo.setCreatetime(DateUtil.formatDateTimeMillis(createTime));
        //设置排序用时间,为接收到通知的时间
        notificationsInfo.setTime(time);
        //设置通知栏展示
        notificationsInfo.setAlertTitle(notificationsInfo.getTitle());
        // Alert content comes from "info", since this push type has no content field.
        notificationsInfo.setAlertContent(notificationsInfo.getInfo());

        DbOperations.insertReplace(notificationsInfo);
        IMConversationUtils.saveAnnouncementConversation("消息中心", time);
        // 刷新消息中心界面
        MenuUnreadEvent.sendNotifyUnreadEvent();
        PushMessageMgr.dispatchNotification(isInApp, notificationsInfo);
    }
}
