/*
 * Builds app-status reports and posts them silently to two cloud log endpoints. Run status goes
 * out on a background thread with no response handling. Setup info is sent once per app version
 * unless forced. The offline-data count and upgrade time are stored in DbEditor by their own
 * methods and read back by reportSetupInfo, so those methods must run first for the report to
 * carry current values. Both reports skip when there is no logged-in user.
 */
package com.lorsavio.lib.net.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.R;
import com.lorsavio.lib.net.offline.OfflineInfo;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.StringUtils;

public class CheckAppUtil {

    /**
     * Falls back to app_name when the project name resource is empty or is the literal
     * "undefined".
     */
    public static String getAppName(Context context) {
        String name = context.getString(R.string.project_app_name);
        if(TextUtils.isEmpty(name) || "undefined".equals(name)){
            name = context.getString(R.string.app_name);
        }
        return name;
    }

    /**
     * Loads every offline row flagged "cache" or "errordata" and counts them, so the ordering has
     * no effect on the result; the count is stored for reportSetupInfo.
     */
    public static int updateOfflineDataCount() {
        int offlineDataCount = DbOperations.queryList(OfflineInfo.class,
                "select * from offlinedatainfo where flag = ? or flag = ? order by offlinetime", new String[]{"cache", "errordata"}).size();
        DbEditor.INSTANCE.putPromptly("app_setup_offlineDataCount", offlineDataCount);
        return offlineDataCount;
    }

    /**
     * The upgrade branch of reportSetupInfo sends this stored time as dataTime; if this was never
     * called, that field is an empty string.
     */
    public static void saveUpgradeTime() {
        String upgradeTime = DateUtil.nowDateTime();
        DbEditor.INSTANCE.putPromptly("app_setup_upgradeTime", upgradeTime);
    }

    /**
     * Returns silently without a context or user; any exception thrown while posting is printed on
     * the worker thread and not passed back to the caller.
     */
    public static void reportRunStatusAsync(final Context context) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(BaseApplication.getCurrentUserId())) {
            return;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    postRunStatus(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * appVersion joins three values with "|", as version|phone type|system type; the null parser
     * means nothing here handles the response.
     */
    private static void postRunStatus(final Context context) {
        JSONObject paramObj = new JSONObject();
        paramObj.put("appName", getAppName(context));
        paramObj.put("appType", "Android");
        paramObj.put("appVersion", BaseApplication.getVersionName() + "|" + BaseApplication.getPhoneType() + "|" + BaseApplication.getSystemType());
        paramObj.put("dataTime", DateUtil.nowDateTime());
        paramObj.put("tenantId", BaseApplication.getTenantId());
        paramObj.put("empGuid", BaseApplication.getCurrentUserId());
        paramObj.put("mobile", DbEditor.INSTANCE.getString("mobile", ""));
        paramObj.put("status", "start");
        String runStatusUrl = StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(), "app-service/log/v1/run-status");
        NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
        param.setCloudUrl(runStatusUrl);
        param.setJson(paramObj.toJSONString());
        param.setVisible(false);
        NetWorkMgr.INSTANCE.execCloudInterface(param, null, true);
    }

    /**
     * completeRunnable runs directly on every early exit and is otherwise handed to the result
     * parser, so a caller can chain work after the report in either case.
     */
    public static void reportSetupInfo(final Context context, boolean force, final Runnable completeRunnable) {
        if (context == null) {
            if (completeRunnable != null) {
                completeRunnable.run();
            }
            return;
        }

        if (TextUtils.isEmpty(BaseApplication.getCurrentUserId())) {
            if (completeRunnable != null) {
                completeRunnable.run();
            }
            return;
        }

        String currentVersion = BaseApplication.getVersionName();
        String preVersion = DbEditor.INSTANCE.getString("app_setup_currversion", "");
        // For example, stored "1.0" with current "1.1" proceeds; an empty stored version means
        // nothing was reported before.
        if (!force && !TextUtils.isEmpty(preVersion) && preVersion.equals(currentVersion)) {
            if (completeRunnable != null) {
                completeRunnable.run();
            }
            return;
        }

        // The version is saved before the post, so a failed post is not repeated for this version
        // unless forced.
        DbEditor.INSTANCE.putPromptly("app_setup_currversion",currentVersion);
        int offlineDataCount = DbEditor.INSTANCE.getInt("app_setup_offlineDataCount", 0);

        JSONObject paramObj = new JSONObject();
        paramObj.put("appName", getAppName(context));
        paramObj.put("appType", "Android");
        paramObj.put("appVersion", currentVersion + "|" + BaseApplication.getPhoneType() + "|" + BaseApplication.getSystemType());
        paramObj.put("tenantId", BaseApplication.getTenantId());
        paramObj.put("empGuid", BaseApplication.getCurrentUserId());
        paramObj.put("mobile", DbEditor.INSTANCE.getString("mobile", ""));
        // force takes precedence over the version checks; without it, an empty previous version
        // selects the first-install status with the current time, and otherwise the upgrade status
        // with the saved upgrade time.
        if (force) {
            paramObj.put("status", "注销注册");
            paramObj.put("dataTime", DateUtil.nowDateTime());
        } else if (TextUtils.isEmpty(preVersion)) {
            paramObj.put("status", "安装");
            paramObj.put("dataTime", DateUtil.nowDateTime());
        } else {
            paramObj.put("status", "升级");
            paramObj.put("dataTime", DbEditor.INSTANCE.getString("app_setup_upgradeTime", ""));
        }
        paramObj.put("newVersion", currentVersion);
        // Empty on a first install.
        paramObj.put("oldVersion", preVersion);
        paramObj.put("offlineDataCount", offlineDataCount);

        NetResultParser netResultParser = new NetResultParser(context);
        // Errors from this background report are not shown to the user.
        netResultParser.setShowErrorMessage(false);
        netResultParser.setCompleteRunnable(completeRunnable);
        String reportUrl = StringUtils.joinUrl(BaseApplication.getCloudBaseUrl(), "app-service/log/v1/setup-info");
        NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
        param.setCloudUrl(reportUrl);
        param.setJson(paramObj.toJSONString());
        param.setVisible(false);
        NetWorkMgr.INSTANCE.execCloudInterface(param, netResultParser, true);
    }
}
