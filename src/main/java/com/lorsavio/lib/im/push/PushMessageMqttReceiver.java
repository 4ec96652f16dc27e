/*
 * Receives MQTT push broadcasts and hands each payload to handleMessage on a background task.
 * handleMessage first sends a receipt. It then skips message ids already recorded in
 * push_msgid_info, records new ids while pruning entries older than 30 days, parses the content
 * into PushInfo and passes it to PushMessageMgr.dispatchPush. sendReceipt chooses between an MQTT
 * signalling message and a cloud HTTP call based on the project_enable_mqtt string resource.
 */
package com.lorsavio.lib.im.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.im.R;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.lib.tool.util.RunnableTask;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

public class PushMessageMqttReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (DebugLog.enabled) {
            DebugLog.logDebug("PushMessageMqttReceiver", "onReceive action:" + action);
        }
        // Broadcasts with any other action are ignored.
        if (!"com.lorsavio.mqtt.action.receive.message.push".equals(action)) {
            return;
        }
        // Handed on as MPushMessageReceiver does: off the main thread, the payload
        // {msgId, groupId, content} in the push_message extra; a malformed one is logged and skipped.
        new RunnableTask(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject pkg = JSON.parseObject(intent.getStringExtra("push_message"));
                    // This receiver always passes isInApp as false, so parsers treat these pushes
                    // as background ones.
                    handleMessage(context, pkg.getString("msgId"), pkg.getString("groupId"), pkg.getString("content"), false);
                } catch (Exception e) {
                    DebugLog.logError("PushMessageMqttReceiver", "消息解析异常");
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    public static void sendReceipt(Context context, String guid, String groupId) {
        // The MQTT path is taken only when the resource is exactly "true"; any other value uses
        // the cloud call.
        if ("true".equals(context.getString(R.string.project_enable_mqtt))) {
            String mobile = DbEditor.INSTANCE.getString("mobile", "");
            String tenantId = DbEditor.INSTANCE.getString("tenantId", "");
            JSONObject body = new JSONObject();
            body.put("appkey", "");
            body.put("deviceType", 0);
            // Client id and token both come from "tenantId/mobile"; e.g. tenant "t1" and mobile
            // "m1" give "t1/m1".
            body.put("clientId", tenantId + "/" + mobile);
            body.put("token", StringUtils.encodeToken(tenantId + "/" + mobile));
            body.put("type", "PU-RES-REC-MSG");
            body.put("msgId", guid);
            // A null groupId is replaced so the key is always present in the body.
            if (groupId == null) {
                body.put("groupId", "");
            } else {
                body.put("groupId", groupId);
            }
            // The receipt body is nested under "message" with topic "PUSH/SIG", alongside tenant
            // and mobile.
            JSONObject data = new JSONObject();
            data.put("topic", "PUSH/SIG");
            data.put("message", body);
            data.put("tenantId", tenantId);
            data.put("mobile", mobile);
            String message = JSON.toJSONString(data);
            NetWorkMgr.INSTANCE.post("mobi2", "im_common", message, null, null, null, true);
        } else {
            String imTenantId = DbEditor.INSTANCE.getString("imTenantId", "");
            String userId = BaseApplication.getCurrentUserId();
            // The tenant, user and message ids are concatenated into the query string as they are.
            String url = "message-service/push-receive?t-guid=" + imTenantId + "&user-guid=" + userId + "&msg-id=" + guid;
            NetWorkMgr.INSTANCE.execCloudInterface(url, true, null);
        }
    }

    public static void handleMessage(Context context, String guid, String groupId, String message, boolean isInApp) {
        if (DebugLog.enabled) {
            DebugLog.logDebug("PushMessageMqttReceiver", "receiver_msgId-->" + guid);
            DebugLog.logDebug("PushMessageMqttReceiver", "receiver_content-->" + message);
        }

        // The receipt goes out before the duplicate check, so repeated deliveries are acknowledged
        // each time.
        sendReceipt(context, guid, groupId);
        JSONObject countJson = DbOperations.getUniqueJsonObject("select count(*) countstr from push_msgid_info where guid = ?", new String[]{guid});
        // A missing result counts as 0, so the message is handled as new.
        long count = countJson == null ? 0 : NumberUtil.parseInt(countJson.getString("countstr"));
        if (count <= 0) {
            long curTime = System.currentTimeMillis();
            // 30L * 24 * 3600000 = 2,592,000,000 ms, or 30 days; the long literal matters because
            // in int this exceeds 2,147,483,647 and would wrap negative.
            DbOperations.execSql("delete from push_msgid_info where time < ?", new Object[]{curTime - 30L * 24 * 3600000});
            // The id is recorded before parsing, so a message that fails to parse is still marked
            // as seen and a redelivery is skipped.
            DbOperations.execSql("insert into push_msgid_info(guid,time) values (?,?)", new Object[]{guid, curTime});
            PushInfo pushInfo = JSON.parseObject(message, PushInfo.class);
            if (pushInfo == null) {
                DebugLog.logError("PushMessageMqttReceiver", "pushInfo对象解析异常");
                return;
            }
            PushMessageMgr.dispatchPush(context, pushInfo, isInApp);
        }
    }
}
