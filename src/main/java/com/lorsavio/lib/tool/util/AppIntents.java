package com.lorsavio.lib.tool.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorsavio.base.AbstractBasicApplication;

import java.util.Map;

/**
 * Builds and starts the intents of the app's fixed entry points: the login screen and the main
 * screen of this project.
 */
public class AppIntents {

    /**
     * The app's login and main screens are named by class name: this library does not depend on
     * the app's classes at compile time.
     */
    private static final String LOGIN_ACTIVITY = "com.lorsavio.yum.activity.YumLoginActivity";
    private static final String MAIN_ACTIVITY = "com.lorsavio.yum.activity.YumMainActivity";

    /**
     * Opens the login screen.
     *
     * @param context   the starting context
     * @param clearTask true after a logout: every screen of the app is closed and login becomes
     *                  the only one
     * @param params    string extras for the login screen (e.g. "tenantcode", "usercode"); may be
     *                  null
     */
    public static void startLoginActivity(Context context, boolean clearTask, Map<String, String> params) {
        Intent intent = new Intent();
        intent.setClassName(context, LOGIN_ACTIVITY);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Intent for the main screen that works without an Activity context (notifications, push): a
     * new task, with any screens above an existing main screen cleared.
     */
    public static Intent getGoToMainIntent() {
        Intent intent = new Intent();
        intent.setClassName(AbstractBasicApplication.app, MAIN_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void goToMain(Context context) {
        context.startActivity(getGoToMainIntent());
    }
}
