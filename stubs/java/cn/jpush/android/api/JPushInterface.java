// Stand-in for the JPush SDK (a push service, not served): logs the calls the app makes; no connection to JPush servers.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * The app starts push at launch, sets the user's mobile as the device alias on the main screen and
 * deletes the alias at logout. Nothing is registered and no message ever arrives; the alias is only
 * remembered, and with debug mode on, each call is logged.
 */
public class JPushInterface {

    private static final String TAG = "JPushInterface";

    private static boolean debugMode;

    private static String alias;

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
     * Asks to set the device alias; sequence identifies the request. The stand-in keeps it.
     */
    public static void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
        if (debugMode) {
            Log.d(TAG, "setAlias: sequence " + sequence + ", alias " + newAlias);
        }
    }

    /**
     * The alias last set and not deleted, or null (stand-in only, for tests).
     */
    public static String getAlias() {
        return alias;
    }

    /**
     * Asks to remove the device alias; sequence identifies the request.
     */
    public static void deleteAlias(Context context, int sequence) {
        alias = null;
        if (debugMode) {
            Log.d(TAG, "deleteAlias: sequence " + sequence);
        }
    }
}
