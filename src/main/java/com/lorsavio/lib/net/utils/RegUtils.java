/*
 * Logs the user out by flushing pending uploads first and wiping local state only afterwards.
 * doLogout shows progress, optionally reports setup info, then submitPendingData runs both
 * synchronous uploads on AsyncTask's thread pool. Only when both succeed does cleanupAndContinue
 * clear local data and post the caller's runnable; otherwise a failure prompt appears and local
 * data stays in place. clearLocalData can also be called on its own.
 */
package com.lorsavio.lib.net.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.html.JSPluginManager;
import com.lorsavio.lib.net.R;
import com.lorsavio.lib.net.service.AlarmMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.badge.BadgeNumberMgr;
import com.lorsavio.lib.tool.cache.BitmapDiskCache;
import com.lorsavio.lib.tool.cache.BitmapLruCacheMgr;
import com.lorsavio.lib.tool.database.InnerDataDbInfo;
import com.lorsavio.lib.tool.util.EncryptLockMgr;
import com.lorsavio.utils.DebugLog;

public class RegUtils
{
    public static void confirmLogout(final Activity context, final Runnable runnable)
    {
        CommonTools.showPromptDialogWithConfirm(context, "确认注销登录?", "本操作会清除本地数据！", new Runnable()
        {
            @Override
            public void run() {
                doLogout(context, runnable);
            }
        });
    }

    public static void doLogout(final Activity context, final Runnable runnable)
    {
        // Cleared before any work starts, so the flag is already false even if an upload later
        // fails and the user stays logged in.
        BaseApplication.setMainActivityForeground(false);
        if(context instanceof BaseActivity)
        {
            ((BaseActivity)context).showProgress("注销登录中...");
        }
        // When the project flag is "true", setup info is reported first and the uploads start from
        // its completion callback, so the two steps run in sequence.
        if("true".equals(context.getString(R.string.project_post_setupinfo_whenunreg)))
        {
            CheckAppUtil.reportSetupInfo(context, true, new Runnable()
            {
                @Override
                public void run() {
                    submitPendingData(context, runnable);
                }
            });
        }
        else
        {
            submitPendingData(context, runnable);
        }
    }

    private static void submitPendingData(final Activity context, final Runnable runnable)
    {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // 两项都需上报，不短路
                boolean succ = FilePostMgr.INSTANCE.submitCacheFilesSync(false);
                boolean logSucc = FilePostCSVLog.INSTANCE.submitLogSync();

                // Any failed upload aborts the logout, so local data is kept while anything is
                // still unsent.
                if(succ && logSucc)
                {
                    // Still on the thread-pool thread here, so clearLocalData runs off the UI
                    // thread; only the caller's runnable is moved to the main looper.
                    cleanupAndContinue(context, runnable);
                }
                else
                {
                    showSubmitFailure(context);
                }
            }
        });
    }

    private static void showSubmitFailure(final Activity context)
    {
        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                if(context instanceof BaseActivity)
                {
                    ((BaseActivity)context).dismissProgressDialog();
                }
                CommonTools.showDefaultPromptDialog(context, "部分缓存数据上报失败，请检测网络后重新尝试", null, false, null);
            }
        });
    }

    private static void cleanupAndContinue(Activity context, Runnable runnable)
    {
        clearLocalData(context);
        if(runnable != null)
        {
            // The 300 ms post to the main looper makes the continuation run on the UI thread
            // whichever thread reaches this point.
            new Handler(Looper.getMainLooper()).postDelayed(runnable, 300);
        }
    }

    /**
     * 清理本地数据
     */
    public static void clearLocalData(Context context)
    {
        // The steps run in order inside one try block; an exception in any step skips every later
        // step and is only printed.
        try
        {
            JPushInterface.deleteAlias(context, 1);
            JSPluginManager.clearPlugins();

            // 保存加密密钥
            EncryptLockMgr.EncryptLockInfo lockInfo = EncryptLockMgr.loadLockInfo();
            // 关闭推送
            MqttUtils.stopPushService(context);
            DebugLog.logInfo("RegUtils", "推送服务关闭");
            // 取消定时任务
            AlarmMgr.cancelPreAlarm(context);
            AlarmMgr.cancelLocateAlarms(context);
            // The lock info loaded above is read before the database is released and deleted and
            // saved back afterwards, so it survives the wipe.
            InnerDataDbInfo.release();

            // 清除数据库
            String dbName = InnerDataDbInfo.getDbName();
            // deleteDatabase returns false when nothing was deleted; the result is only logged and
            // cleanup continues either way.
            boolean delDbRet = context.deleteDatabase(dbName);
            if (delDbRet)
            {
                DebugLog.logInfo("RegUtils", "数据库存储清空成功：" + dbName);
            }
            else
            {
                DebugLog.logInfo("RegUtils", "数据库存储清空失败：" + dbName);
            }
            // 恢复加密密钥
            EncryptLockMgr.saveLockInfo(lockInfo);

            BaseApplication.clearBizInfo();
            BitmapLruCacheMgr.getInstance().clearCache();
            BitmapDiskCache.closeCache(context, "CommonImageView");
            // 关闭测试HTML标志
            BaseApplication.setIsTestHtmlRes(false);
            // 清除角标
            clearBadgeNumber();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 清除角标
     */
    private static void clearBadgeNumber()
    {
        try
        {
            // The flag is read from the application instance rather than a passed context, and the
            // badge is reset to 0 only when it is "true"; failures here are printed and ignored.
            String project_showbagenum = AbstractBasicApplication.app.getString(R.string.project_showbadgenumber);
            if ("true".equals(project_showbagenum))
            {
                // 清除角标
                new BadgeNumberMgr().setBadgeNumber(AbstractBasicApplication.app, null , 0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
