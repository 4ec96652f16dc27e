package com.lorsavio.lib.im.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.lorsavio.lib.common.push.PushMessageParser;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.utils.IMConversationUtils;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

import java.util.Date;

/**
 * Handles WF pushes (workflow tasks and copies). The content is a notice whose own content is the
 * task JSON that WFApprovalMsgConverter and ImMessageHandler.createNotificationIntent read (bizKey,
 * taskId, businessId, rootProcessInstanceId, promoterName, isCC; for the H5Form action taskGuid,
 * bizGuid, processInstanceGuid). Outside Passing it is stored as a WF notice, so a later push with
 * the same guid replaces the earlier one.
 */
public class WFMessageParser implements PushMessageParser {
    private final String TAG = "WFMessageParser";

    @Override
    public Intent getIntent(Context context, PushInfo pushInfo) {
        NotificationsInfo notificationsInfo = JSON.parseObject(pushInfo.getContent(), NotificationsInfo.class);
        notificationsInfo.setTypes(NotificationsInfo.NotifiType.WF.name());
        notificationsInfo.setAction(pushInfo.getAction());
        return ImMessageHandler.createNotificationIntent(notificationsInfo);
    }

    @Override
    public void parse(Context context, PushInfo pushInfo, boolean isInApp) {
        String content = pushInfo.getContent();
        if (TextUtils.isEmpty(content)) {
            DebugLog.logError(TAG, "接收到流程审批推送,解析数据失败");
            return;
        }
        NotificationsInfo notificationsInfo = JSON.parseObject(content, NotificationsInfo.class);
        if (notificationsInfo == null) {
            DebugLog.logError(TAG, "接收到流程审批推送,解析数据失败");
            return;
        }
        if (TextUtils.isEmpty(notificationsInfo.getGuid())) {
            notificationsInfo.setGuid(StringUtils.generateGuid());
        }
        final long time = new Date().getTime();
        notificationsInfo.setTypes(NotificationsInfo.NotifiType.WF.name());
        notificationsInfo.setAction(pushInfo.getAction());
        notificationsInfo.setTime(time);
        // WFApprovalMsgConverter reads createtime as epoch milliseconds in text.
        if (TextUtils.isEmpty(notificationsInfo.getCreatetime())) {
            notificationsInfo.setCreatetime(String.valueOf(time));
        }
        // The notice's own content is task JSON, so the system notification shows the title.
        notificationsInfo.setAlertTitle("流程审批");
        notificationsInfo.setAlertContent(notificationsInfo.getTitle());

        // Under Passing the task is listed by ApproveListActivity (the notification opens it), and
        // the notice centre lists pages only, so the notice is not stored, as NotifyMessageParser does.
        if (!ProjectUtil.isPassing()) {
            DbOperations.insertReplace(notificationsInfo);
            IMConversationUtils.saveAnnouncementConversation("通知公告", time);
        }
        PushMessageMgr.dispatchNotification(isInApp, notificationsInfo);
    }
}
