package com.lorsavio.lib.im.push.jpush;

import android.content.Context;
import android.text.TextUtils;

import com.lorsavio.utils.DebugLog;

import cn.jpush.android.api.JPushInterface;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * JPush别名设置: binds this device to the logged-in user in JPush by setting the device alias (the
 * user's mobile), so pushes addressed to the user reach this phone. Each request carries its own
 * sequence number, as JPush answers requests by sequence. Logout removes the alias
 * (RegUtils, JPushInterface.deleteAlias).
 */
public class TagAliasOperatorHelper {

    private static final String TAG = "TagAliasOperatorHelper";

    private static final TagAliasOperatorHelper instance = new TagAliasOperatorHelper();

    /**
     * Starts above 1, the sequence RegUtils uses for deleting the alias.
     */
    private final AtomicInteger sequence = new AtomicInteger(1);

    private TagAliasOperatorHelper() {
    }

    public static TagAliasOperatorHelper getInstance() {
        return instance;
    }

    /**
     * Sets alias as the device alias. An empty alias (nobody logged in) sets nothing.
     */
    public void setAlias(Context context, String alias) {
        if (context == null || TextUtils.isEmpty(alias)) {
            DebugLog.logInfo(TAG, "别名为空，不设置");
            return;
        }
        int seq = sequence.incrementAndGet();
        DebugLog.logInfo(TAG, "setAlias sequence:" + seq + ",alias:" + alias);
        JPushInterface.setAlias(context.getApplicationContext(), seq, alias);
    }
}
