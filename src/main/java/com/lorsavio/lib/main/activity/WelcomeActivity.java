/*
 * Acts as the launch screen. When it is the root of its task, it asks for runtime permissions and
 * then checks notification permission. After that it runs startup housekeeping off the main thread
 * and opens either the login screen or the lock setup screen. Control passes from onCreate through
 * the PermissionUtil callback into checkNotifyPermission. From there it goes straight to
 * initAndNavigate, or through a settings round trip that onResume finishes using the two boolean
 * flags. Every path that reaches initAndNavigate ends by finishing this activity.
 */
package com.lorsavio.lib.main.activity;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.base.util.NotificationHelper;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.net.service.ForegroundService;
import com.lorsavio.lib.net.utils.TrafficStatsUtils;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.util.AppIntents;
import com.lorsavio.lib.tool.util.EncryptLockMgr;
import com.lorsavio.lib.tool.util.FileOpenUtils;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.utils.DebugLog;

public class WelcomeActivity extends BaseActivity {

    /**
     * onResume also runs right after onCreate, so this flag lets that first call pass without
     * action and is cleared at the end of every onResume.
     */
    private boolean isFirstResume = true; // 记录是否第一次进入Activity
    /**
     * Set only when the settings screen opened successfully, and cleared in onResume before
     * navigating, so the return from settings triggers navigation once.
     */
    private boolean awaitingNotifySettings = false; // 记录是否已跳转到设置页面（等待用户返回授权结果）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        setContentView(layoutId);
        //检测界面栈，当前是任务根时才执行下面操作
        if (isTaskRoot()) {
            // 获取需求的android版本权限（如果是android q版本，还需要后台定位权限）
            String[] perms;
            // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q), so it is added only on those
            // versions and the lists are otherwise the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                perms = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
            } else {
                perms = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
            }
            // Navigation continues only through this callback; the Chinese text is the prompt
            // shown when the user denies a permission.
            PermissionUtil.requestPermissions(this, perms, "权限拒绝后部分功能不能正常使用,是否继续申请?", this::checkNotifyPermission);
        } else {
            // When other activities already sit below this one in the task, it closes at once
            // without asking for permissions or navigating.
            finishWithAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 第一次进入不需要处理，只有从设置页面返回才处理
        if (!isFirstResume && awaitingNotifySettings) {
            // Reset before navigating so that a later resume does not start a second navigation.
            awaitingNotifySettings = false;
            if (NotificationHelper.isNotificationEnabled(this)) {
                ForegroundService.startIfEnabled(this);
            }
            // 延迟跳转
            initAndNavigate(100L);
        }
        isFirstResume = false;
    }

    private void checkNotifyPermission() {
        if (NotificationHelper.isNotificationEnabled(this)) {
            // Permission is already on and no dialog was shown, so the splash stays up for a full
            // second instead of the 100 ms used on the other paths.
            initAndNavigate(1000L);
        } else {
            // Both buttons lead on to navigation, except when the settings screen opened. In that
            // case onResume navigates when the user comes back.
            CommonTools.showConfirmDialogWithCancel(this, null, "检测到您没有打开通知权限，系统功能会受到影响，请前往设置界面设置", false, () -> {
                boolean success = FileOpenUtils.gotoNotifySettings(WelcomeActivity.this);
                awaitingNotifySettings = success;
                // 跳转设置失败则直接走下一步
                if (!success) initAndNavigate(100L);
            }, () -> initAndNavigate(100L));
        }
    }

    /**
     * Protected so that a subclass can supply a different splash layout.
     */
    protected int getLayoutId(){
        return R.layout.activity_welcome;
    }

    @Override
    public boolean isLifeCycleMgrEnabled() {
        return false;
    }

    /**
     * Does the housekeeping on AsyncTask's background executor, then posts the routing to the main
     * thread. The delay is counted from the end of the housekeeping, not from the call. Any
     * exception in the housekeeping is caught, so routing still runs.
     */
    protected void initAndNavigate(long delayMillis) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    String versionName=BaseApplication.getVersionName();
                    int versionCode=BaseApplication.getVersionCode();
                    DebugLog.logInfo(simpleClassName,"//////////////////////////////");
                    DebugLog.logInfo(simpleClassName,"当前版本versionName:"+versionName);
                    DebugLog.logInfo(simpleClassName,"当前版本versionCode:"+versionCode);
                    DebugLog.logInfo(simpleClassName,"当前版本permission_gotoaction:"+BaseApplication.getMetaData("com.itek.permission.gotoaction"));
                    DebugLog.logInfo(simpleClassName,"//////////////////////////////");

                    TrafficStatsUtils.recordTraffic(WelcomeActivity.this,true);
                    ImageHelper.clearTempImages(WelcomeActivity.this);
                    //保存版本号
                    DbEditor.INSTANCE.putPromptly("{app_curr_versionName}",versionName);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Resource lookups, starting the next screen and finishing run on the main looper,
                // not on the AsyncTask thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // An empty or null user id means no one is logged in. hold_login
                                // is stored as false so the login screen does not log in
                                // automatically.
                                if(TextUtils.isEmpty(BaseApplication.getCurrentUserId())){
                                    DbEditor.INSTANCE.putPromptly("hold_login",false);//没有登录，标记登录页面不要直接登录
                                    AppIntents.startLoginActivity(WelcomeActivity.this, false, null);
                                }else{
                                    String enableEncryptlock=getResources().getString(R.string.project_enable_encryptlock);
                                    // The resource is compared to the literal "true", so any other
                                    // value skips the lock check.
                                    if("true".equals(enableEncryptlock)){
                                        int result = EncryptLockMgr.getLockType();
                                        // A lock type of 0 goes straight to login. Any other value
                                        // is passed to the lock setup screen unchanged.
                                        if(result==0){
                                            AppIntents.startLoginActivity(WelcomeActivity.this, false,null);
                                        } else{
                                            EncryptLockSetActivity.start(WelcomeActivity.this,result,1,true);
                                        }
                                    }else{
                                        AppIntents.startLoginActivity(WelcomeActivity.this, false,null);
                                    }
                                }
                                // Runs on every branch, so the splash never remains in the back
                                // stack.
                                finishWithAnimation();
                            }
                        }, delayMillis);
            }
        });
    }

}
