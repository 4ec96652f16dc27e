// Stand-in for the JPush SDK (a push service, not served): logs the calls the app makes; no connection to JPush servers.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * The app starts push at launch and deletes its alias at logout. Nothing is registered and no
 * message ever arrives; with debug mode on, each call is logged.
 */
public class JPushInterface {

    private static final String TAG = "JPushInterface";

    private static boolean debugMode;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    public static void init(Context context) {
        if (debugMode) {
            Log.d(TAG, "init: " + context.getPackageName());
        }
    }

    /**
     * Asks to remove the device alias; sequence identifies the request. No alias is ever set
     * here, so there is nothing to remove.
     */
    public static void deleteAlias(Context context, int sequence) {
        if (debugMode) {
            Log.d(TAG, "deleteAlias: sequence " + sequence);
        }
    }
}
