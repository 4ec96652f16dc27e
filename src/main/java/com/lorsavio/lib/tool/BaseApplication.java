/*
 * Process-wide application setup that caches user, tenant, device and screen data in static fields
 * and configures logging, the inner database, error reporting, crash handling, the time zone and
 * location services. attachBaseContext runs first and, below Lollipop, installs MultiDex, possibly
 * blocking until a digest of classes2.dex matches the value recorded by installFinish. onCreate
 * then calls initialize, which must set AbstractBasicApplication.app and DbMgr before any getter
 * here reads them. Static getters lazily reload their cached values from DbEditor or the display
 * when the cache is empty or zero. A process whose name contains ":loadDex" skips both setup
 * paths.
 */
package com.lorsavio.lib.tool;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.multidex.MultiDex;

import com.alibaba.fastjson.parser.ParserConfig;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.support.MyActivityManager;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.database.util.DbMgr;
import com.lorsavio.html.JSPluginManager;
import com.lorsavio.lib.tool.database.InnerDataDbInfo;
import com.lorsavio.lib.tool.loggable.LocateLoggable;
import com.lorsavio.lib.tool.util.LocatableUtil;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.support.Locatable;
import com.lorsavio.utils.CrashHandler;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.DeviceIdUtil;
import com.lorsavio.utils.ErrorLog;
import com.lorsavio.utils.RawJsonLoader;
import com.lorsavio.utils.StringUtils;

import net.danlew.android.joda.JodaTimeAndroid;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class BaseApplication extends AbstractBasicApplication {
    public static final String TAG = "BaseApplication";
    /**
     * The four user and tenant fields are only a cache: each getter refills all of them from
     * DbEditor while its own value is empty.
     */
    private static String tenantId;
    private static String userId;
    private static String userName;
    private static String tenantName;
    private static String sdPackagePath;
    private static boolean isTestHtmlRes;
    /**
     * Changed only through the setter and cleared by exitApp.
     */
    private static boolean mainActivityForeground;
    private static String headerContent;
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Key in a SharedPreferences file named after the version name, holding the classes2.dex
     * digest for which dex loading has finished.
     */
    private static final String KEY_DEX2_SHA1 = "KEY_DEX2_SHA1";

    private void initGlobalTimeZone() {
        // Sets the default zone for the whole process, so every Date and Calendar formatted
        // without an explicit zone uses GMT+8.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        JodaTimeAndroid.init(this);
    }

    /**
     * initialize must run first because it sets the application and logging that the crash handler
     * setup logs through.
     */
    protected void initBase() {
        //project initialization
        BaseApplication.initialize(this);

        //initialize exception handling module
        BaseApplication.loadAppExceptionOp();

        //initialize global time zone
        initGlobalTimeZone();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The ":loadDex" helper process returns here and never touches the database, logging or
        // location setup.
        if (BaseApplication.quickStart(this)) {
            return;
        }
        try {
            initBase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化手机相关信息
     */
    private static void initPhoneInfo() {
        // Builds a comma-separated header such as "MODEL,Android
        // 13,pkg,2.1_CODE_release,1080*2400" and stores the screen size that the lazy getters
        // check.
        PackageInfo pi = CommonTools.getPackageInfo(AbstractBasicApplication.app);
        String packageName = pi == null ? "unknown packageName" : pi.packageName;
        String versionName = pi == null ? "unknown versionName" : pi.versionName;

        versionName = versionName + "_" + AbstractBasicApplication.app.getString(R.string.project_code);

        if (isApkInDebug(AbstractBasicApplication.app)) {
            versionName = versionName + "_" + "debug";
        } else {
            versionName = versionName + "_" + "release";
        }

        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        String screenResolution = screenWidth + "*" + screenHeight;
        headerContent = Build.MODEL + "," + "Android " + Build.VERSION.RELEASE + "," + packageName + "," + versionName
                + "," + screenResolution;
        if (DebugLog.enabled) {
            DebugLog.logDebug(BaseApplication.TAG, "手机信息：" + headerContent);
        }
    }

    /**
     * Only the cached copies are dropped; the next getter reloads them from DbEditor, so they
     * reappear unless the stored values changed too.
     */
    public static void clearBizInfo() {
        tenantId = null;
        userId = null;
        userName = null;
        tenantName = null;
    }

    /**
     * Updates the cache and ErrorLog but not DbEditor, so after clearBizInfo the stored values
     * come back.
     */
    public static void refreshUserInfo(String userGuid, String tenantId, String userName, String tenantName) {
        BaseApplication.userId = userGuid;
        BaseApplication.tenantId = tenantId;
        BaseApplication.userName = userName;
        BaseApplication.tenantName = tenantName;
        ErrorLog.INSTANCE.refreshUserInfo(userGuid, tenantId);
    }

    /**
     * Missing keys default to "", so an absent value stays empty and every later getter call
     * repeats this read.
     */
    private static void initBizInfo() {
        tenantId = DbEditor.INSTANCE.getString("tenantId", "");
        userId = DbEditor.INSTANCE.getString("userGuid", "");
        userName = DbEditor.INSTANCE.getString("userName", "");
        tenantName = DbEditor.INSTANCE.getString("tenantName", "");
    }

    public static String getTenantId() {
        if (TextUtils.isEmpty(tenantId)) {
            initBizInfo();
        }
        return tenantId;
    }

    public static String getCurrentUserId() {
        if (TextUtils.isEmpty(userId)) {
            initBizInfo();
        }
        return userId;
    }

    public static String getUserName() {
        if (TextUtils.isEmpty(userName)) {
            initBizInfo();
        }
        return userName;
    }

    public static String getTenantName() {
        if (TextUtils.isEmpty(tenantName)) {
            initBizInfo();
        }
        return tenantName;
    }

    /**
     * Steps are ordered: app is needed by every later call, DbMgr must be initialized before the
     * DbEditor reads below, and the debug directory path is handed to ErrorLog (null when no
     * external files dir exists).
     */
    public static void initialize(Application app) {
        AbstractBasicApplication.app = app;
        sdPackagePath = CommonTools.getAppStoragePath(app);

        // Lets fastjson autoType deserialize classes whose names start with "com.lorsavio.".
        ParserConfig.getGlobalInstance().addAccept("com.lorsavio.");

        String path = null;
        File file = AbstractBasicApplication.app.getExternalFilesDir("debug");
        if (file != null) {
            path = file.getPath();
            DebugLog.init(path, false);
        }

        DbMgr.INSTANCE.init(new InnerDataDbInfo());

        // A debug flag file overrides the stored isDebugMode setting; file output is turned on
        // only when the save flag file is also present.
        if (DebugLog.hasDebugFlagFile()) {
            DebugLog.enabled = true;
            if (DebugLog.hasDebugSaveFlagFile()) {
                DebugLog.fileEnabled = true;
            }
        } else {
            if (DbEditor.INSTANCE.getBoolean("isDebugMode", false)) {
                DebugLog.enableLogs();
            } else {
                DebugLog.disableLogs();
            }
        }

        initPhoneInfo();
        initBizInfo();
        isTestHtmlRes = DbEditor.INSTANCE.getBoolean("is_htmlres_test", false);

        String appName = AbstractBasicApplication.app.getString(R.string.app_name);
        PackageInfo pi = CommonTools.getPackageInfo(AbstractBasicApplication.app);
        String versionName = pi == null ? "unknown versionName" : pi.versionName;
        // Same version string as in the phone header, e.g. "2.1_CODE_debug", passed to ErrorLog
        // together with the cached user and tenant.
        versionName = versionName + "_" + AbstractBasicApplication.app.getString(R.string.project_code);

        if (isApkInDebug(AbstractBasicApplication.app)) {
            versionName = versionName + "_" + "debug";
        } else {
            versionName = versionName + "_" + "release";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AbstractBasicApplication.app.getApplicationContext());
        ErrorLog.INSTANCE.init(prefs, path, userId, tenantId, versionName, appName);

        // Location assist defaults: merge on, correction off, speed check off, unless stored
        // settings say otherwise.
        boolean enableMerge = DbEditor.INSTANCE.getBoolean("locate_enable_merge", true);
        boolean enableCorrect = DbEditor.INSTANCE.getBoolean("locate_enable_correct", false);
        boolean checkSpeed = DbEditor.INSTANCE.getBoolean("locate_check_speed", false);
        LocateManager.INSTANCE.setAssist(enableMerge, enableCorrect, checkSpeed);
        LocateManager.INSTANCE.setLoggable(new LocateLoggable());
        Locatable locatable = LocatableUtil.getLocatable(null);
        LocateManager.INSTANCE.init(app, locatable);

        DebugLog.logInfo(BaseApplication.TAG, "Myapplication initialize.");
    }

    /**
     * Returns 0 when the package cannot be looked up.
     */
    public static int getVersionCode() {
        int version = 0;
        try {
            PackageManager manager = app.getPackageManager();
            PackageInfo info = manager.getPackageInfo(app.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns "" when the package cannot be looked up.
     */
    public static String getVersionName() {
        String version = "";
        try {
            PackageManager manager = app.getPackageManager();
            PackageInfo info = manager.getPackageInfo(app.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getPhoneType() {
        return Build.MODEL;
    }

    public static String getSystemType() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the current metrics on each call and joins with "x", unlike the cached header which
     * uses "*".
     */
    public static String getScreenType() {
        DisplayMetrics dm = app.getResources()
                .getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static int getScreenWidth() {
        // Zero marks "not yet measured", so the first call fills both dimensions and the header at
        // once.
        if (screenWidth == 0) {
            initPhoneInfo();
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight == 0) {
            initPhoneInfo();
        }
        return screenHeight;
    }

    /**
     * 手机信息(机型,系统,包名,版本,屏幕分辨率)
     */
    public static String getHeaderContent() {
        if (headerContent == null) {
            initPhoneInfo();
        }
        return headerContent;
    }

    public static String getSdPackagePath() {
        if (sdPackagePath == null) {
            sdPackagePath = CommonTools.getAppStoragePath(app);
        }
        return sdPackagePath;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        BaseApplication.initMultiDex(base);
    }

    public static void initMultiDex(Context context) {
        if (BaseApplication.quickStart(context))
            return;

        // Only below API 21 (Lollipop); from 21 on, the runtime loads all dex files itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (needWait(context)) {
                waitForDexopt(context);
            }
            MultiDex.install(context);
        }
    }

    /**
     * A null process name, as when the lookup fails, counts as the main process.
     */
    public static boolean quickStart(Context context) {
        String curProcessName = BaseApplication.getCurProcessName(context);
        if (curProcessName != null && curProcessName.contains(":loadDex")) {
            DebugLog.logInfo(BaseApplication.TAG, ":loadDex process start!");
            return true;
        }
        return false;
    }

    public static void exitApp() {
        BaseApplication.mainActivityForeground = false;
        JSPluginManager.clearPlugins();
        MyActivityManager.INSTANCE.finishAllActivity();
    }

    /**
     * Returns true when there are no running tasks or the top task's top activity has another
     * class name, e.g. "a.B" against a top of "a.C"; returns false for a null context, an empty
     * name, no service or a SecurityException.
     */
    public static boolean isActivityBackgroud(Context context, String activityName) {
        try {
            if (context == null || StringUtils.isEmpty(activityName)) {
                return false;
            } else {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am == null) {
                    return false;
                } else {
                    List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(1);
                    if (taskInfos.isEmpty()) {
                        return true;
                    } else {
                        return !activityName.equals(taskInfos.get(0).topActivity.getClassName());
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断当前应用是否是debug状态
     */
    private static boolean isApkInDebug(Context context) {
        boolean result;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Tests the FLAG_DEBUGGABLE bit of the installed application's flags.
            result = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean isNetConnect() {
        ConnectivityManager cm = (ConnectivityManager) app
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that an active network reports itself available, not that a server can be
        // reached.
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    private static boolean needWait(Context context) {
        // No digest, from a missing classes2.dex entry or a read failure, means there is nothing
        // to wait for.
        String sha1 = get2thDexSHA1(context);
        if (sha1 == null) {
            return false;
        }
        DebugLog.logInfo(BaseApplication.TAG, "loadDex:dex2-sha1 " + sha1);
        SharedPreferences sp = context.getSharedPreferences(getPackageInfo(context)
                .versionName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // A missing stored value defaults to "", which never matches a real digest, so the first
        // launch after an install waits.
        String saveDex2SHA1 = sp.getString(KEY_DEX2_SHA1, "");
        return !saveDex2SHA1.equals(sha1);
    }

    public static void installFinish(Context context) {
        SharedPreferences sp = context.getSharedPreferences(getPackageInfo(context)
                .versionName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String sha1 = get2thDexSHA1(context);
        // commit writes synchronously; once stored, needWait returns false for this APK and ends
        // the poll in waitForDexopt.
        sp.edit().putString(KEY_DEX2_SHA1, sha1).commit();
    }

    /**
     * 读取APK中的classes2.dex的SHA1
     */
    private static String get2thDexSHA1(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        String source = ai.sourceDir;
        JarFile jar = null;
        try {
            jar = new JarFile(source);
            Manifest mf = jar.getManifest();
            Map<String, Attributes> map = mf.getEntries();
            Attributes a = map.get("classes2.dex");
            if (a != null) {
                return a.getValue("SHA1-Digest");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    private static void waitForDexopt(Context context) {
        // Starts the loading screen by action in a new task, then polls needWait every 200 ms.
        Intent intent = new Intent("com.lorsavio.lib.tool.LoadResActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        long startWait = SystemClock.elapsedRealtime();
        while (needWait(context)) {
            try {
                long cost = SystemClock.elapsedRealtime() - startWait;
                DebugLog.logInfo(BaseApplication.TAG, "loadDex wait ms :" + cost);
                // Gives up after 20 s, e.g. after about 100 polls, and continues startup even if
                // loading has not finished.
                if (cost >= 20 * 1000) {
                    return;
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Returns an empty PackageInfo instead of null when the lookup fails.
        return new PackageInfo();
    }

    public static boolean isIsTestHtmlRes() {
        return isTestHtmlRes;
    }

    public static void setIsTestHtmlRes(boolean isTestHtmlRes) {
        BaseApplication.isTestHtmlRes = isTestHtmlRes;
    }

    public static boolean isMainActivityForeground() {
        return mainActivityForeground;
    }

    public static void setMainActivityForeground(boolean mainActivityForeground) {
        BaseApplication.mainActivityForeground = mainActivityForeground;
    }

    public static String getBaseUrl() {
        String action_http = RawJsonLoader.getString(AbstractBasicApplication.app, "prop_baseurl_key", "");
        // A value stored under httpurl_action overrides the one from the raw JSON resource.
        return DbEditor.INSTANCE.getString("httpurl_action", action_http);
    }

    public static String getCloudBaseUrl() {
        String cloudBaseUrl = DbEditor.INSTANCE.getString("httpurl_microservice_action", "");
        // Once the fallback is saved, later changes to the base URL no longer change this value.
        if (TextUtils.isEmpty(cloudBaseUrl)) {
            cloudBaseUrl = BaseApplication.getBaseUrl();
            DbEditor.INSTANCE.putPromptly("httpurl_microservice_action", cloudBaseUrl);
        }
        return cloudBaseUrl;
    }

    /**
     * 加载应用异常操作类
     */
    public static void loadAppExceptionOp() {
        DebugLog.logInfo(BaseApplication.TAG, "开启未知异常调试模块。");
        CrashHandler.getInstance().install(true);
    }

    /**
     * 显示软键盘
     *
     * @param activity
     * @param inputField
     */
    public static void showInput(Context activity, EditText inputField) {
        // Focus is requested first so the input method has a focused view to attach to.
        inputField.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputField,
                InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns null if no running process matches this pid or the lookup throws.
     */
    public static String getCurProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String getCurrentDeviceId() {
        // The first computed id is stored, so later calls return the same value.
        String deviceId = DbEditor.INSTANCE.getString("curr_deviceid", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceIdUtil.getDeviceId(AbstractBasicApplication.app);
            DbEditor.INSTANCE.putPromptly("curr_deviceid", deviceId);
        }
        return deviceId;
    }

    /**
     * Returns null if the package cannot be found; otherwise the string stored under key in the
     * application's manifest meta-data.
     */
    public static String getMetaData(String key) {
        String value = null;
        try {
            ApplicationInfo appInfo = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(),
                            PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }
}
