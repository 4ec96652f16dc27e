package com.lorsavio.lib.tool.badge;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the number shown on the app's launcher icon. Launchers that show a count from the
 * notification read it from the notification itself; the others listen for the badge broadcast
 * that many launchers share.
 */
public class BadgeNumberMgr {

    /**
     * @param notification the notification that carries the count, or null when only the icon
     *                     count changes (for example clearing it to 0)
     * @param count        the number to show; 0 removes the badge
     */
    public void setBadgeNumber(Context context, Notification notification, int count) {
        if (notification != null) {
            notification.number = count;
        }
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return;
        }
        ComponentName launcher = launchIntent.getComponent();
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", count);
        badgeIntent.putExtra("badge_count_package_name", launcher.getPackageName());
        badgeIntent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(badgeIntent);
    }
}
