/*
 * Handles pushes that lead to the main screen: getIntent returns the main-screen intent, and parse
 * shows a system notification with the push's title and content pointing to it, only when the app
 * is not in the foreground; in-app pushes are dropped.
 */
package com.lorsavio.lib.im.push;

import android.content.Context;
import android.content.Intent;

import com.lorsavio.base.util.NotificationHelper;
import com.lorsavio.lib.common.push.PushMessageParser;
import com.lorsavio.lib.tool.mqtt.PushInfo;
import com.lorsavio.lib.tool.util.AppIntents;

public class GoToIndexParser implements PushMessageParser {
    @Override
    public Intent getIntent(Context context, PushInfo pushInfo) {
        return AppIntents.getGoToMainIntent();
    }

    @Override
    public void parse(Context context, PushInfo pushInfo, boolean isInApp) {
        if (!isInApp) {
            Intent intent = AppIntents.getGoToMainIntent();
            String msg = pushInfo.getContent();
            NotificationHelper.showNewNotification(context, pushInfo.getTitle(), msg, intent);
        }
    }
}
