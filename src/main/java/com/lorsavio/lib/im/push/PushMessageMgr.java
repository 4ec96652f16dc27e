/*
 * Routes push messages to per-type parsers and provides the shared last step those parsers call. A
 * static map, filled once at class load, holds one parser instance per PushType, and every push of
 * that type reuses it. resolveIntent and dispatchPush both turn the push's type string into a
 * PushType by exact enum name and look the parser up. dispatchNotification refreshes unread state
 * in the foreground or hands the notice to ImMessageHandler in the background, then notifies every
 * registered listener on the main thread.
 */
package com.lorsavio.lib.im.push;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.lorsavio.lib.common.event.UnreadNumChangeEvent;
import com.lorsavio.lib.common.push.PushMessageParser;
import com.lorsavio.lib.im.handler.ImMessageHandler;
import com.lorsavio.lib.im.handler.ImMessageListener;
import com.lorsavio.lib.im.ui.activity.IMBaseActivity;
import com.lorsavio.lib.tool.bean.NotificationsInfo;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.utils.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class PushMessageMgr {
    /**
     * All seven PushType values are registered in the static block, so a valid enum name always
     * finds a parser.
     */
    private static Map<PushType, PushMessageParser> parsers = new HashMap<>();

    static {
        parsers.put(PushType.NOTIFY, new NotifyMessageParser());
        parsers.put(PushType.WF, new WFMessageParser());
        parsers.put(PushType.SYSCMD, new SysCmdMessageParser());
        parsers.put(PushType.GOTOINDEX, new GoToIndexParser());
        parsers.put(PushType.GOTOWFINDEX, new GoToWorkFlowIndex());
        parsers.put(PushType.GOTOWFPAGE, new GoToDetails());
        //Html页面展示推送
        parsers.put(PushType.HtmlPage, new HtmlPageMessageParser());
    }

    /**
     * Unlike dispatchPush, an unknown or null type string is not caught here: valueOf throws to
     * the caller.
     */
    public static Intent resolveIntent(Context context, String message) {
        PushInfo pushInfo = JSON.parseObject(message, PushInfo.class);
        Intent ret = null;
        if (pushInfo != null) {
            String typeString = pushInfo.getType();
            PushType type = PushType.valueOf(typeString);
            PushMessageParser parser = parsers.get(type);
            if (parser != null) {
                ret = parser.getIntent(context, pushInfo);
            }
        }
        return ret;
    }

    /**
     * In both branches the listeners are also told; the whole loop sits in one try, so an
     * exception from one listener skips the listeners after it.
     */
    public static void dispatchNotification(boolean isInApp, final NotificationsInfo notificationsInfo) {
        final ImMessageHandler handler = ImMessageHandler.getInstance();
        if (isInApp) {
            IMBaseActivity.notifyUnreadChanged(new UnreadNumChangeEvent());
        } else {
            handler.onReceiveNotice(notificationsInfo);
        }
        handler.postToMain(new Runnable() {
            @Override
            public void run() {
                try{
                    for (ImMessageListener listener : handler.getListeners()) {
                        listener.onReceiveNotice(notificationsInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void dispatchPush(Context context, PushInfo pushInfo, boolean isInApp) {
        if (pushInfo == null) {
            DebugLog.logError("PushMessageMgr", "推送消息为空");
            return;
        }
        String typeString = pushInfo.getType();
        // Same exact-name rule as resolveIntent. An unmatched type leaves type null and reaches
        // the null-parser branch.
        PushType type = null;
        try {
            type = PushType.valueOf(typeString);
        } catch (IllegalArgumentException | NullPointerException e) {
            type = null;
        }
        // A null type matches no key in the map, so it takes the logged not-found branch.
        PushMessageParser parser = parsers.get(type);
        if (parser == null) {
            DebugLog.logError("PushMessageMgr", "未找到解析器:" + typeString);
        } else {
            parser.parse(context, pushInfo, isInApp);
        }
    }

    /**
     * Matching is case-sensitive: "HtmlPage" finds a parser, "HTMLPAGE" does not.
     */
    public enum PushType {
        NOTIFY, WF, SYSCMD, GOTOINDEX, GOTOWFPAGE, GOTOWFINDEX, HtmlPage;
    }
}
