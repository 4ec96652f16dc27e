/*
 * Turns a workflow push into a stored notification whose action opens an approval web activity at
 * a URL built from the push's action JSON. getIntent and parse build that URL the same way: the
 * action's "page", then "?", then key=value pairs from "params" joined by "&". getIntent fills
 * only content and type before asking ImMessageHandler for an intent. parse fills the full record,
 * stores it, updates the announcement conversation and hands it to
 * PushMessageMgr.dispatchNotification.
 */
package com.lorsavio.lib.im.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.common.push.PushMessageParser;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GoToDetails implements PushMessageParser {
    /**
     * Log tag; it is the same string NotifyMessageParser and GoToWorkFlowIndex use, so their log
     * lines share one tag.
     */
    private final String TAG = "NotifyMessageParser";

    @Override
    public Intent getIntent(Context context, PushInfo pushInfo) {
        final JSONObject actionObject = JSON.parseObject(pushInfo.getAction());
        final String page = actionObject.getString("page");
        // "params" holds a JSON object as a string; when it is absent the parse yields null, and
        // an empty map stands in so the loop and size check below still run.
        Map<String, String> paramMap = JSON.parseObject(actionObject.getString("params"), Map.class);
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }

        // Example: page "a.html" with params {id: 7} gives "a.html?id=7"; with no params the
        // result is "a.html?" and keeps its "?".
        StringBuilder url = new StringBuilder(page + "?");
        for (final Object key : paramMap.keySet()) {
            url.append(key).append("=").append(paramMap.get(key)).append("&");
        }
        // Removes the "&" the loop leaves after the last pair; with no pairs the last character is
        // the "?" and must stay.
        if (paramMap.size() > 0) {
            url.deleteCharAt(url.length() - 1);
        }

        final JSONObject contentObj = JSON.parseObject(pushInfo.getContent());
        final NotificationsInfo notificationsInfo = new NotificationsInfo();
        // Only content and type are set, because this record only feeds intent creation and is
        // never stored.
        notificationsInfo.setContent(contentObj.getString("content"));
        notificationsInfo.setTypes(NotificationsInfo.NotifiType.WorkFlow.name());

        final JSONObject object = new JSONObject();
        // Both methods write the same {action, url} JSON, so an intent built here carries the same
        // action as the record parse stores.
        object.put("action", "com.lorsavio.lib.core.html.WorkSubmitApproveActivity");
        object.put("url", url.toString());
        notificationsInfo.setAction(JSON.toJSONString(object));
        return ImMessageHandler.createNotificationIntent(notificationsInfo);
    }

    @Override
    public void parse(final Context context, PushInfo pushInfo, boolean isInApp) {
        final String action = pushInfo.getAction();
        // An empty action ends handling before anything is stored or shown.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        final JSONObject actionObject = JSON.parseObject(action);
        final String page = actionObject.getString("page");
        Map<String, String> paramMap = JSON.parseObject(actionObject.getString("params"), Map.class);
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }

        StringBuilder url = new StringBuilder(page + "?");
        for (final Object key : paramMap.keySet()) {
            url.append(key).append("=").append(paramMap.get(key)).append("&");
        }
        if (paramMap.size() > 0) {
            url.deleteCharAt(url.length() - 1);
        }

        String content = pushInfo.getContent();
        // Content is checked only after the URL is built, so a missing or unparsable content still
        // returns without storing.
        if (TextUtils.isEmpty(content)) {
            DebugLog.logError(TAG, "接收到流程通知处理,解析数据失败");
            return;
        }
        JSONObject contentObj = JSON.parseObject(content);
        if (contentObj == null) {
            DebugLog.logError(TAG, "接收到流程通知处理,解析数据失败");
            return;
        }
        NotificationsInfo notificationsInfo = new NotificationsInfo();
        // One timestamp serves as the sort time, the formatted creation time and the conversation
        // time, so all three agree.
        final long time = new Date().getTime();
        notificationsInfo.setTitle(contentObj.getString("title"));
        notificationsInfo.setContent(contentObj.getString("content"));
        notificationsInfo.setState(contentObj.getString("state"));
        notificationsInfo.setGuid(contentObj.getString("guid"));
        notificationsInfo.setTypes(NotificationsInfo.NotifiType.WorkFlow.name());

        final JSONObject object = new JSONObject();
        object.put("action", "com.lorsavio.lib.core.html.WorkSubmitApproveActivity");
        object.put("url", url.toString());
        notificationsInfo.setAction(JSON.toJSONString(object));

        notificationsInfo.setTime(time);
        notificationsInfo.setCreatetime(DateUtil.formatDateTimeMillis(time));

        // Stores the record, then updates the announcement conversation, then dispatches; see
        // PushMessageMgr.dispatchNotification for the in-app and background paths.
        DbOperations.insertReplace(notificationsInfo);
        IMConversationUtils.saveAnnouncementConversation("通知公告", time);

        PushMessageMgr.dispatchNotification(isInApp, notificationsInfo);
    }
}
