/*
 * Checks a server for a newer app version and either opens the upgrade alert or tells the caller
 * no upgrade is needed. checkUpgrade sends the request through NetWorkMgr or a registered
 * UpgradeAble, and its success callback parses the reply on an AsyncTask background thread before
 * handleUpgradeInfo compares version codes. The singleton's fields are shared across calls:
 * manualCheck is set per check and read later on the background thread, while parseUrl and
 * upgradeAble must be set before a check to take effect.
 */
package com.lorsavio.lib.net.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.R;
import com.lorsavio.lib.net.activity.UpgradeAlertActivity;
import com.lorsavio.lib.net.bean.UpgradeInfo;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;

import java.util.List;

public enum UpgradeMgr
{
    /**
     * 单例
     */
    INSTANCE;

    /**
     * Holds the mode of the most recent checkUpgrade call; it selects which version field is
     * compared and is passed on to the alert.
     */
    private boolean manualCheck;
    private UpgradeAlertActivity.IParseUrl parseUrl;
    private UpgradeAble upgradeAble;

    /**
     * 检查升级版本
     *
     * @param context  上下文
     * @param callback 回调
     * @param manual   是否手动
     */
    public void checkUpgrade(final AbstractBasicActivity context, final UpgradeCallback callback, boolean manual)
    {
        // With no stored user GUID, or with the project flag not "true", onNoNeed is called
        // directly on the caller's thread and no request is made.
        String userGuid = DbEditor.INSTANCE.getString("userGuid", "");
        if (TextUtils.isEmpty(userGuid))
        {
            if (callback != null)
            {
                callback.onNoNeed();
            }
            return;
        }
        String version_info = context.getResources().getString(R.string.project_upgrade);
        if (!"true".equals(version_info))
        {
            if (callback != null)
            {
                callback.onNoNeed();
            }
            return;
        }
        manualCheck = manual;
        if (manualCheck)
        {
            context.showProgress("检查版本中...");
        }
        NetResultParser parser = new NetResultParser(context);
        parser.setSuccessCallback(new SuccessCallback()
        {
            @Override
            public void doWhenSucc(final String result)
            {
                AsyncTask.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        long current = System.currentTimeMillis();
                        // The check time is stored before parsing, so it is recorded even when
                        // parsing fails.
                        DbEditor.INSTANCE.putPromptly("upgrade_checktime_last", Long.valueOf(current));
                        try
                        {
                            UpgradeInfo upgradeObj;
                            if (upgradeAble == null)
                            {
                                List<UpgradeInfo> upgradeList = JSON.parseArray(result, UpgradeInfo.class);
                                // Without an UpgradeAble the reply must be a JSON array and only
                                // its first element is used; an empty array counts as no upgrade.
                                upgradeObj = upgradeList.isEmpty() ? null : upgradeList.get(0);
                            }
                            else
                            {
                                upgradeObj = upgradeAble.fetchUpgradeInfo(result);
                            }
                            handleUpgradeInfo(context, upgradeObj, callback);
                        }
                        catch (Exception e)
                        {
                            // Errors in parsing or handling are treated as no upgrade needed.
                            e.printStackTrace();
                            notifyNoNeed(callback);
                        }
                    }
                });
            }
        });
        if (upgradeAble == null)
        {
            NetWorkMgr.INSTANCE.queryData(null, "get_mobi_upgrade_version", null, null, null, parser, null);
        }
        else
        {
            upgradeAble.checkUpgrade(context, parser);
        }
    }

    private void handleUpgradeInfo(Context context, UpgradeInfo upgradeObj, UpgradeCallback callback)
    {
        if (upgradeObj != null)
        {
            // Manual checks compare against android_version_new and automatic ones against
            // android_version. Example: version code 10, android_version 10 and
            // android_version_new 12 open the alert for a manual check but report no need for an
            // automatic one.
            int targetVersion = manualCheck ? upgradeObj.getAndroid_version_new() : upgradeObj.getAndroid_version();
            boolean upgrade = BaseApplication.getVersionCode() < targetVersion;
            if (upgrade)
            {
                // The alert path does not call the callback; only the no-need paths do.
                showUpgradeAlert(context, upgradeObj);
            }
            else
            {
                notifyNoNeed(callback);
            }
        }
        else
        {
            notifyNoNeed(callback);
        }
    }

    private void showUpgradeAlert(Context context, UpgradeInfo upgradeObj)
    {
        UpgradeAlertActivity.start(context, manualCheck, upgradeObj, parseUrl);
    }

    private void notifyNoNeed(final UpgradeCallback callback)
    {
        if(callback != null)
        {
            // Posted to the main looper because notifyNoNeed is called from the background parsing
            // thread, so onNoNeed runs on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onNoNeed();
                }
            });
        }
    }

    public void setParseUrl(UpgradeAlertActivity.IParseUrl parseUrl)
    {
        this.parseUrl = parseUrl;
    }

    public void setUpgradeAble(UpgradeAble upgradeAble)
    {
        this.upgradeAble = upgradeAble;
    }

    public interface UpgradeCallback
    {
        void onNoNeed();
        void onCancel();
        void onFail();
    }

    public interface UpgradeAble
    {
        UpgradeInfo fetchUpgradeInfo(String result);
        void checkUpgrade(AbstractBasicActivity context, NetResultParser parser);
    }
}
