/*
 * Returns ANDROID_ID when it is usable. Otherwise it reads or creates a generated id in private
 * SharedPreferences under a class lock, so later calls return the same stored value.
 */
package com.lorsavio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * 设备标识：取系统的 ANDROID_ID；取不到（或为已知的无效值）时生成一个随机 id 存入本应用的
 * SharedPreferences，之后一直返回它。
 */
public class DeviceIdUtil {
    private static final String PREFS_NAME = "device_id_util";
    private static final String KEY_DEVICE_ID = "device_id";
    /** 部分早期设备上所有机器相同的 ANDROID_ID，不能作为标识。 */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    public static String getDeviceId(Context context) {
        if (context == null) {
            // A null context gives an empty string, not an id.
            return "";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId) && !BROKEN_ANDROID_ID.equals(androidId)) {
            return androidId;
        }
        // The lock stops two threads in this process from each generating and storing a different
        // id.
        synchronized (DeviceIdUtil.class) {
            // Uses the application context when available, so the preferences do not depend on the
            // caller's component.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String saved = prefs.getString(KEY_DEVICE_ID, null);
            if (TextUtils.isEmpty(saved)) {
                saved = StringUtils.generateGuid();
                // apply writes in the background; the new id is returned at once and is also what
                // later reads see.
                prefs.edit().putString(KEY_DEVICE_ID, saved).apply();
            }
            return saved;
        }
    }
}
