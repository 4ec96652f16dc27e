/*
 * Dispatches system-command pushes to a second-level parser chosen by action name. The action
 * comes from the push's action field, or from the "action" key of the content JSON when that is
 * empty. The parser is looked up in parserMap first, then by class name in parserPathMap, and
 * created by reflection. getIntent and parse follow the same lookup; an action with no entry is
 * logged and yields null or no handling.
 */
package com.lorsavio.lib.im.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.lorsavio.lib.common.push.PushMessageParser;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.utils.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class SysCmdMessageParser implements PushMessageParser {
    final private String TAG = "SysCmdMessageParser";

    /**
     * Private and only read in this class, so lookups fall through to parserPathMap and a new
     * parser instance is created on each call.
     */
    private static Map<String, PushMessageParser> parserMap = new HashMap<>();
    /**
     * Maps action names to parser class names; two order actions share one class, and a class
     * missing from the build is caught at load time below.
     */
    private static Map<String, String> parserPathMap = new HashMap<>();

    static {
        parserPathMap.put("UPDATE_DATA", "com.lorsavio.lib.core.push.SystemUpDataParser");
        parserPathMap.put("ORDER_INSERT_ALERT", "com.lorsavio.legwork.project.axsp.push.OrderAlertMessageParser");
        parserPathMap.put("ORDER_UPDATE_ALERT", "com.lorsavio.legwork.project.axsp.push.OrderAlertMessageParser");
        parserPathMap.put("passing_feedback_alert", "com.lorsavio.yum.push.PassingFeedbackAlertMessageParser");
        parserPathMap.put("menu_unread_num", "com.lorsavio.lib.common.push.MenuUnreadMessageParser");
        parserPathMap.put("darlie_reportcomment_alert", "com.lorsavio.darlie.push.DarlieReportCommentAlertMessageParser");
        parserPathMap.put("darlie_notice_alert", "com.lorsavio.darlie.push.DarlieNoticeAlertMessageParser");
        parserPathMap.put("darlie_visitplan_approval_alert", "com.lorsavio.darlie.push.DarlieVisitPlanApprovalAlertMessageParser");
    }

    @Override
    public Intent getIntent(Context context, PushInfo pushInfo) {
        String action = pushInfo.getAction();
        if (TextUtils.isEmpty(action)) {
            // The fallback parses content as a JSON object and reads its "action" key.
            action = JSON.parseObject(pushInfo.getContent()).getString("action");
        }
        PushMessageParser parser = parserMap.get(action);
        if (parser == null) {
            String parserPath = parserPathMap.get(action);
            // An unknown action is logged and the method returns null.
            if (TextUtils.isEmpty(parserPath)) {
                DebugLog.logError(TAG, "未找到解析器:" + action);
            } else {
                try {
                    // Needs an accessible no-argument constructor; a missing class, failed
                    // construction or wrong type is caught and printed, leaving parser null so
                    // null is returned.
                    parser = (PushMessageParser) Class.forName(parserPath).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (parser != null) {
                    return parser.getIntent(context, pushInfo);
                }
            }
            return null;
        }
        return parser.getIntent(context, pushInfo);
    }

    @Override
    public void parse(Context context, PushInfo pushInfo, boolean isInApp) {
        String action = pushInfo.getAction();
        if (TextUtils.isEmpty(action)) {
            // Same fallback as getIntent, so both resolve the same parser for a given push.
            action = JSON.parseObject(pushInfo.getContent()).getString("action");
        }
        PushMessageParser parser = parserMap.get(action);
        if (parser == null) {
            String parserPath = parserPathMap.get(action);
            if (TextUtils.isEmpty(parserPath)) {
                // An unknown action is logged and the push is dropped.
                DebugLog.logError(TAG, "未找到解析器:" + action);
            } else {
                try {
                    parser = (PushMessageParser) Class.forName(parserPath).newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (parser != null) {
                    parser.parse(context, pushInfo, isInApp);
                }
            }
        } else {
            parser.parse(context, pushInfo, isInApp);
        }
    }
}
