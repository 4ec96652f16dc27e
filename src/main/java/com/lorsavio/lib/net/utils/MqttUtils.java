/*
 * Gates push-client calls behind the project_enable_mqtt resource string, so both send methods and
 * the stop method reach PushClient only when that string is not exactly "true" and otherwise
 * return without effect.
 */
package com.lorsavio.lib.net.utils;

import android.content.Context;

import com.lorsavio.lib.net.R;
import com.lorsavio.utils.DebugLog;

import java.util.ArrayList;

import push.client.api.PushClient;

public class MqttUtils
{
    public static void sendPushMessageToList(Context context, String deviceId, String packageName, String className, ArrayList<String> alias, String message)
    {
        if (!"true".equals(context.getString(R.string.project_enable_mqtt)))
        {
            PushClient.sendMessage(context, message, DebugLog.enabled);
        }
    }

    public static void sendPushMessage(Context context, String deviceId, String packageName, String message)
    {
        if (!"true".equals(context.getString(R.string.project_enable_mqtt)))
        {
            PushClient.sendMessage(context, message, DebugLog.enabled);
        }
    }

    public static void stopPushService(Context context)
    {
        // Stopping uses the same gate as sending; clearLocalData in RegUtils calls this during
        // logout, and with the flag set to "true" the call does nothing.
        if (!"true".equals(context.getString(R.string.project_enable_mqtt)))
        {
            PushClient.stop(context);
        }
    }
}
