/*
 * Shows a blocking dialog telling the user the account is signed in elsewhere, hosted in a blank
 * activity launched from the application context. After the user confirms, it either clears local
 * data off the main thread and then finishes every activity, or just closes itself, depending on
 * the logout extra. The static visible flag, kept by the lifecycle methods, makes start ignore
 * calls while this screen is shown.
 */
package com.lorsavio.lib.net.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.lib.net.R;
import com.lorsavio.lib.net.utils.RegUtils;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StatusBarUtil;

public class LoginConflictAlertActivity  extends BaseActivity {
    /**
     * True from onCreate or onResume until onPause; start returns early while it is set, so
     * repeated conflict notices while the dialog is up are dropped.
     */
    public static boolean visible;
    private boolean isLogout;
    public static String extraAlertMsg = "EXTRA_ALERTMSG";
    public static String extraIsLogout = "EXTRA_ISLOGOUT";

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
     * context rather than from an activity.
     */
    public static void start(String alertMsg, boolean isLogout){
        if(visible) return;
        DebugLog.logInfo("LoginConflictActivity", "gotoAction");
        Intent i = new Intent(AbstractBasicApplication.app, LoginConflictAlertActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(extraAlertMsg, alertMsg);
        i.putExtra(extraIsLogout, isLogout);
        AbstractBasicApplication.app.startActivity(i);
    }

    // 显示登录冲突弹框
    private void showConflictDialog(){
        String alertMsg = getIntent().getStringExtra(extraAlertMsg);
        // Defaults to true, so a caller that omits the extra gets the full logout path.
        isLogout = getIntent().getBooleanExtra(extraIsLogout, true);
        String title = null;
        boolean cancelable = false;
        // An empty or missing message falls back to the built-in login-conflict text.
        alertMsg = TextUtils.isEmpty(alertMsg) ? "您的账号在另一台手机登录！" : alertMsg;
        AbstractBasicActivity.showMessageDialogWithCallback(this, title, alertMsg, cancelable, new Runnable() {
            @Override
            public void run() {
                // 是否执行退出操作。 true->执行退出操作，清除数据 false->不执行退出操作
                if(isLogout) {
                    // Clearing local data runs on a background thread; finishing the activities
                    // has to hop back to the UI thread.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            RegUtils.clearLocalData(AbstractBasicApplication.app);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activityManager.finishAllActivity();
                                }
                            });
                        }
                    });
                }else{
                    finishWithAnimation();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so a start call arriving during creation is already ignored.
        visible = true;
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTransparentStatusBar(this, findViewById(R.id.panel_frame));

        setContentView(R.layout.blank_activity);
        showConflictDialog();
    }

    @Override
    protected void onDestroy() {
        visible = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed so the dialog can only be left through its button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        visible = true;
        super.onNewIntent(intent);
        // setIntent makes showConflictDialog read the new message and logout flag instead of those
        // from the first intent.
        setIntent(intent);
        showConflictDialog();
    }

    @Override
    protected void onPause() {
        // Cleared on pause, so while another screen covers this one a new start call can launch it
        // again.
        visible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        visible = true;
        super.onResume();
    }
}
