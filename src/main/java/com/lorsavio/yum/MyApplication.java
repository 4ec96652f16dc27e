/*
 * Extends the base start-up with app-wide services. It first asks NetWorkMgr for the base URL,
 * turns off CSV-log debugging, starts the foreground service when enabled and initialises
 * SonicMgr. Only in the main process does it then report run status and register a connectivity
 * receiver. It installs the upgrade strategy that UpgradeMgr calls later, sets up Bugly crash
 * reporting tagged with app, tenant and user, disables statistics and starts JPush last.
 */
package com.lorsavio.yum;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.html.sonic.SonicMgr;
import com.lorsavio.lib.net.bean.UpgradeInfo;
import com.lorsavio.lib.net.service.ForegroundService;
import com.lorsavio.lib.net.service.NetChangeReceiver;
import com.lorsavio.lib.net.utils.CheckAppUtil;
import com.lorsavio.lib.net.utils.FilePostCSVLog;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.net.utils.UpgradeMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.TimeUtil;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.statistic.util.StatisticMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.RawJsonLoader;
import com.tencent.bugly.crashreport.CrashReport;

public class MyApplication extends BaseApplication
{
    /**
     * Crash uploads are allowed only from the main process: the flag is true when the process name
     * equals the package name, or when the name can't be found (null). The user id joins app name,
     * tenant id and user id with hyphens, e.g. app "A", tenant "7" and user "u1" give "A-7-u1".
     */
    private void initBugly() {
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        String processName = getCurProcessName(this);
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // Bugly's debug flag follows DebugLog.enabled, so the crash SDK logs verbosely only when
        // the app's own debug logging is on.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", DebugLog.enabled, strategy);
        CrashReport.setUserId(getString(R.string.app_name) + "-" + BaseApplication.getTenantId() +  "-"
            + BaseApplication.getCurrentUserId());
    }

    @Override
    public void initBase() {
        super.initBase();

        // The returned URL is not used here.
        NetWorkMgr.INSTANCE.getBaseUrl();
        FilePostCSVLog.INSTANCE.disableDebug();
        ForegroundService.startIfEnabled(MyApplication.this);
        SonicMgr.INSTANCE.init(MyApplication.this);

        String processName = getCurProcessName(MyApplication.this);
        // A process name containing ':' marks a secondary process, so the run-status report and
        // connectivity receiver are set up only in the main process; an unknown (null) name skips
        // them too.
        if (processName != null && !processName.contains(":")) {
            DebugLog.logInfo("BaseApplication","notifyAppStart:" + processName);
            CheckAppUtil.reportRunStatusAsync(MyApplication.this);
            // A failed receiver registration is caught and printed, so the upgrade,
            // crash-reporting and push setup below still run.
            try{
                NetChangeReceiver receiver = new NetChangeReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(receiver, intentFilter);
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // UpgradeMgr calls checkUpgrade to request version data and fetchUpgradeInfo to turn the
        // response body into an UpgradeInfo through fastjson.
        UpgradeMgr.INSTANCE.setUpgradeAble(new UpgradeMgr.UpgradeAble() {
            @Override
            public void checkUpgrade(AbstractBasicActivity activity, NetResultParser netResultParser) {
                String url = RawJsonLoader.getString(activity,"prop_upgrade_version_url","");
                // The current time appended as v makes every request URL different, so a cached
                // response is not reused; an empty configured URL leaves just "?v=<millis>".
                url = url + "?v=" + TimeUtil.getCurrentTimeMillis();
                NetWorkMgr.INSTANCE.execCloudInterface("https://upgrade-store.example", url, false, netResultParser);
            }

            @Override
            public UpgradeInfo fetchUpgradeInfo(String json) {
                return JSON.parseObject(json, UpgradeInfo.class);
            }
        });

        initBugly();
        StatisticMgr.INSTANCE.setEnabled(false);

        // 极光推送
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
    }
}
