package com.lorsavio.lib.tool.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.lorsavio.utils.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 虚假信息检测: looks for what lets a field user fake positions or check-ins on this phone: mock
 * locations switched on (the old global setting, or an app allowed to mock locations), a hooking
 * framework installed, or a rooted system (an su binary). check writes what it found to the
 * report; the data load sends that report to the server.
 */
public class FakeMessageUtil {

    private static final String TAG = "FakeMessageUtil";

    /**
     * Managers of hooking frameworks that can change what apps read about location and time.
     */
    private static final String[] HOOK_PACKAGES = {
            "de.robv.android.xposed.installer",
            "org.meowcat.edxposed.manager",
            "org.lsposed.manager",
            "io.github.lsposed.manager",
            "com.saurik.substrate",
            "top.canyie.dreamland.manager",
            "me.weishu.exp",
            "io.va.exposed",
            "com.topjohnwu.magisk"
    };

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/su/bin/su",
            "/system/bin/failsafe/su"
    };

    private FakeMessageUtil() {
    }

    /**
     * Appends one "; "-separated entry to report for each finding and returns true when there is
     * any. Checks that the system refuses are skipped.
     */
    public static boolean check(Context context, StringBuilder report) {
        List<String> findings = new ArrayList<>();
        if (isMockLocationSettingOn(context)) {
            findings.add("已开启允许模拟位置");
        }
        List<String> mockApps = getMockLocationApps(context);
        if (!mockApps.isEmpty()) {
            findings.add("模拟位置应用:" + join(mockApps));
        }
        List<String> hookApps = getInstalledPackages(context, HOOK_PACKAGES);
        if (!hookApps.isEmpty()) {
            findings.add("Hook框架:" + join(hookApps));
        }
        String su = findSuBinary();
        if (su != null) {
            findings.add("设备已root:" + su);
        }
        for (String finding : findings) {
            if (report.length() > 0) {
                report.append("; ");
            }
            report.append(finding);
        }
        return !findings.isEmpty();
    }

    /**
     * The global "allow mock locations" developer setting, which Android used before 6.0.
     */
    private static boolean isMockLocationSettingOn(Context context) {
        try {
            return "1".equals(Settings.Secure.getString(context.getContentResolver(), "mock_location"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Apps other than this one that ask for the mock-location permission and, from Android 6.0 on,
     * are chosen as the mock location app (allowed by the mock-location app op).
     */
    private static List<String> getMockLocationApps(Context context) {
        List<String> result = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            AppOpsManager appOps = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE) : null;
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            for (PackageInfo info : packages) {
                if (info.requestedPermissions == null || context.getPackageName().equals(info.packageName)) {
                    continue;
                }
                boolean requestsMock = false;
                for (String permission : info.requestedPermissions) {
                    if ("android.permission.ACCESS_MOCK_LOCATION".equals(permission)) {
                        requestsMock = true;
                        break;
                    }
                }
                if (!requestsMock) {
                    continue;
                }
                if (appOps == null) {
                    result.add(info.packageName);
                } else if (info.applicationInfo != null) {
                    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, info.applicationInfo.uid, info.packageName);
                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        result.add(info.packageName);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logError(TAG, "检查模拟位置应用失败:" + e.getMessage());
        }
        return result;
    }

    private static List<String> getInstalledPackages(Context context, String[] packageNames) {
        List<String> result = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String packageName : packageNames) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                if (info != null) {
                    result.add(packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed.
            } catch (Exception e) {
                DebugLog.logError(TAG, "检查应用失败:" + e.getMessage());
            }
        }
        return result;
    }

    private static String findSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
