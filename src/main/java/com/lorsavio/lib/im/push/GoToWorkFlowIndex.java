/*
 * Handles workflow-index pushes: parse bumps a per-action counter in the work_flow_index table,
 * then turns the push content into a workflow notification. It shows a system notification when
 * the app is in the background and broadcasts a refresh. It then stores the record, updates the
 * announcement conversation and dispatches through PushMessageMgr. getIntent returns a bare intent
 * with the web view action and reads nothing from the push.
 */
package com.lorsavio.lib.im.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.util.NotificationHelper;
import com.lorsavio.lib.common.push.PushMessageParser;
import com.lorsavio.lib.im.entity.IMMessage;
import com.lorsavio.lib.im.entity.ParseResult;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.utils.DebugLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class GoToWorkFlowIndex implements PushMessageParser {
    private final String TAG = "NotifyMessageParser";

    @Override
    public Intent getIntent(Context context, PushInfo pushInfo) {
        return new Intent("android.intent.action.webviewactivity");
    }

    @Override
    public void parse(Context context, PushInfo pushInfo, boolean isInApp) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.webviewactivity");

        // The action string is the counter key; a stored count of 4 is rewritten as 5, and a
        // missing row is written as 1.
        List<Map<String, String>> ret = DbOperations.queryMaps("select count from work_flow_index where name=?", new String[]{pushInfo.getAction()});
        if (ret != null && ret.size() > 0) {
            int count = Integer.parseInt(ret.get(0).get("count"));
            DbOperations.execSql("replace into work_flow_index (name,count) values (?,?)", new Object[]{pushInfo.getAction(), count + 1});
        } else {
            DbOperations.execSql("replace into work_flow_index (name,count) values (?,?)", new Object[]{pushInfo.getAction(), 1});
        }

        // The counter is bumped before this check, so a push with empty content still counts.
        String content = pushInfo.getContent();
        if (TextUtils.isEmpty(content)) {
            DebugLog.logError(TAG, "接收到流程通知处理,解析数据失败");
            return;
        }
        // Content is mapped straight onto NotificationsInfo, so its JSON field names must match
        // the bean's properties.
        NotificationsInfo notificationsInfo = JSON.parseObject(content, NotificationsInfo.class);
        if (notificationsInfo == null) {
            DebugLog.logError(TAG, "接收到流程通知处理,解析数据失败");
            return;
        }
        // Only a background push gets a system notification, and it opens the web view intent
        // built at the top.
        if (!isInApp) {
            NotificationHelper.showNewNotification(context, notificationsInfo.getTitle(), notificationsInfo.getContent(), intent);
        }

        Intent workFlow = new Intent();
        // The refresh broadcast goes out whether or not the app is in the foreground.
        workFlow.setAction("com.web.push.refresh");
        context.sendBroadcast(workFlow);

        final long time = new Date().getTime();
        notificationsInfo.setTypes(NotificationsInfo.NotifiType.WorkFlow.name());
        JSONObject actionJson = new JSONObject();
        actionJson.put("action", "android.intent.action.webviewactivity");
        // The stored action carries only the web view action and no url, unlike GoToDetails.
        notificationsInfo.setAction(JSON.toJSONString(actionJson));
        notificationsInfo.setTime(time);
        DbOperations.insertReplace(notificationsInfo);

        ParseResult result = new ParseResult();
        result.setType(IMMessage.Type.NOTICE);
        result.setNotification(notificationsInfo);
        IMConversationUtils.saveAnnouncementConversation("通知公告", time);
        // The same timestamp is used for the record and the conversation, so they sort together.
        PushMessageMgr.dispatchNotification(isInApp, notificationsInfo);
    }
}
