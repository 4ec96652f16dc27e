/*
 * Base activity that registers itself with the shared activity manager from onCreate to onDestroy,
 * sends back presses and closes through one exit path with a slide-out transition, and owns one
 * reusable loading dialog. Its lifecycle callbacks keep a resumed flag and pause/resume timestamps
 * for subclasses, and the first resume applies the status-bar color once. Static helpers let code
 * that holds only a Context close the activity, hide its loading dialog or show prompt dialogs,
 * while the toast and dialog work itself is done in CommonTools.
 */
package com.lorsavio.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.lorsavio.base.support.MyActivityManager;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.base.view.MyProgressDialog;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StatusBarUtil;
import com.lorsavio.utils.StringUtils;

import java.util.HashSet;

/**
 * Subclasses that override onCreate, onResume, onPause or onDestroy must still call super, or the
 * manager registration, the resumed flag and the timestamps kept below go stale.
 */
public abstract class AbstractBasicActivity extends FragmentActivity {

    /**
     * 绑定类名
     */
    public final String className = getClass().getName();

    /**
     * 绑定简单类名
     */
    public final String simpleClassName = getClass().getSimpleName();

    /**
     * 当前activity的loading框
     */
    private MyProgressDialog progressDialog;

    /**
     * 关闭页面时是否隐藏输入键盘
     *
     * @return boolean
     */
    protected boolean shouldHideKeyboard() {
        // Returning true makes finishWithAnimation hide the soft keyboard before the page is
        // popped.
        return false;
    }

    /**
     * 关闭当前activity
     *
     * @param activity 指定的activity
     */
    public static void closeActivity(Context activity) {

        // Any other Context, such as an application context, is ignored, so callers can pass
        // whatever Context they hold.
        if (null != activity && activity instanceof AbstractBasicActivity) {
            ((AbstractBasicActivity) activity).finishWithAnimation();
        }
    }

    /**
     * 关闭指定AbstractBasicActivity的进度条
     *
     * @param object 指定AbstractBasicActivity
     */
    public static void dismissProgressDialogFor(Context object) {

        // instanceof is false for null, so a null context is simply a no-op.
        if (object instanceof AbstractBasicActivity) {
            ((AbstractBasicActivity) object).dismissProgressDialog();
        }
    }

    /**
     * 弹出提示框
     *
     * @param context 上下文
     * @param title   标题
     * @param message 消息内容
     * @param finish  是否结束该Activity
     */
    public static void showMessageDialog(Context context, String title,
                                         String message, boolean finish) {

        // No callback is attached; when finish is true, pressing the button closes the page only
        // if the context is an AbstractBasicActivity.
        CommonTools.showDefaultPromptDialog(context, title, message, finish, null);
    }

    /**
     * 弹出提示框，点击确定后执行回调
     *
     * @param context   上下文
     * @param title     标题
     * @param message   消息内容
     * @param finish    是否结束该Activity
     * @param onDismiss 点击确定后的回调
     */
    public static void showMessageDialogWithCallback(Context context,
                                                     String title, String message, boolean finish, Runnable onDismiss) {

        CommonTools.showDefaultPromptDialog(context, title, message, finish, onDismiss);
    }

    /**
     * 显示confirm风格的消息提示框. 点击ok按钮则调用callback的run方法
     *
     * @param context    上下文
     * @param title      消息标题
     * @param message    消息
     * @param onConfirm: 点击ok按钮后的回调接口
     */
    public static void showConfirmDialog(Context context, String title,
                                         String message, Runnable onConfirm) {

        // Uses the default button texts, never closes the activity, and the cancel button runs no
        // callback.
        CommonTools.showConfirmDialogWithCancel(context, title, message, false, onConfirm,
                null);
    }

    /**
     * A null message is dropped by CommonTools.showToast without showing anything; the same holds
     * for the warning and success toasts.
     */
    public void showErrorToast(String message) {
        CommonTools.showErrorToast(this, message);
    }

    public void showWarningToast(String message) {
        CommonTools.showWarningToast(this, message);

    }

    public void showSuccessToast(String message) {
        // Success messages share the info-style toast, flag 0 in CommonTools.
        CommonTools.showInfoToast(this, message);
    }


    public void finishWithAnimation() {

        // The keyboard is hidden first, while the focused view is still attached to this window.
        if (shouldHideKeyboard()) {
            hideKeyboard();
        }

        // Closing goes through the manager rather than a direct finish() here; the transition call
        // comes after it so that it applies to the close just requested.
        activityManager.popOneActivity(this);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

    }

    /**
     * 关闭对话框
     */
    public void dismissProgressDialog() {

        // Any exception from dismiss is printed and swallowed, so callers such as onDestroy keep
        // running.
        try {
            // The dialog object is kept after dismissing, so the next showProgressDialog reuses
            // it.
            if (null != progressDialog) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags made by newTag stay here for the activity's lifetime; getTags returns the live set, so
     * changes callers make to it affect it directly.
     */
    private HashSet<Object> tags = new HashSet<>();

    public HashSet<Object> getTags() {
        return tags;
    }

    /**
     * 隐藏输入键盘
     */
    protected void hideKeyboard() {
        CommonTools.hideSoftInput(this);
    }

    /**
     * 程序框架下的Activity管理对象
     */
    protected MyActivityManager activityManager = MyActivityManager.INSTANCE;


    /**
     * 第一次resume标识
     */
    private boolean firstResume = true;

    /**
     * 设置该页面的状态栏颜色。Activity首次Resume时被调用
     */
    protected void setStatusBarColor() {
        // Subclasses override this to pick another color or skip coloring; onResume calls it only
        // once per instance.
        StatusBarUtil.setColor(this, R.color.panelbg_statusbar);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so fragments get their result before the listener is told.
        super.onActivityResult(requestCode, resultCode, data);

        // Only one listener is held; with none set, results go only to the framework.
        if (null != activityResultListener) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so every back press goes through finishWithAnimation
        // and the manager.
        finishWithAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with popOneActivity in onDestroy, so the manager tracks the activity from
        // creation to destruction.
        activityManager.pushOneActivity(this);
    }

    @Override
    protected void onDestroy() {
        //修改resumed标识
        resumed = false;

        // Dismissed here so the loading dialog does not outlive this activity's window.
        dismissProgressDialog();

        // Popping again here means an activity finished by the system or by finish() also leaves
        // the manager.
        activityManager.popOneActivity(this);

        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // elapsedRealtime is monotonic and counts deep sleep, so resumeTimeMillis -
        // pauseTimeMillis measures time away even across clock changes; paused at 50,000 and
        // resumed at 65,000 means 15,000 ms away.
        pauseTimeMillis = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onResume() {
        // Set before super.onResume, so anything run during the super call already sees the page
        // as resumed.
        resumed = true;

        super.onResume();

        resumeTimeMillis = SystemClock.elapsedRealtime();

        // firstResume is cleared after the first call, so later resumes, such as coming back from
        // another page, leave the status-bar color alone.
        if (firstResume) {
            setStatusBarColor();
            firstResume = false;
        }

    }

    protected String newTag() {
        // Each new GUID is recorded in tags before it is returned.
        String tag = StringUtils.generateGuid();
        tags.add(tag);
        return tag;
    }

    // ================OnActivityResultListener start===================

    /**
     * 用于指定要执行的onActivityResult的操作对象.
     */
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Each setActivityResultListener call replaces the previous listener; this class never clears
     * it.
     */
    private ActivityResultListener activityResultListener;


    /**
     * 设置ActivityResultListener，该方法必须在startActivityForResult之前来调用。
     *
     * @param listener 要设置的监听器
     */

    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    // ================OnActivityResultListener end===================
    protected long pauseTimeMillis;
    /**
     * Both timestamps stay 0 until the first onPause or onResume.
     */
    protected long resumeTimeMillis;

    /**
     * True only between onResume and the next onPause or onDestroy.
     */
    protected boolean resumed = false;

    // =====================common===================
    protected void logDebug(String message) {

        // Checked first so that disabled logging skips the call; messages are tagged with the
        // concrete subclass's simple name.
        if (DebugLog.enabled) {
            DebugLog.logDebug(simpleClassName, message);
        }
    }


    /**
     * 显示loading框，加载中...
     *
     * @param message 进度条上的消息
     */
    public void showProgress(String message) {
        // Shorthand that always makes the loading dialog cancelable.
        showProgressDialog(message, true);
    }

    /**
     * 显示loading框，加载中...
     *
     * @param message    进度条上的消息
     * @param cancelable 是否可以取消loading
     */
    public void showProgressDialog(String message, boolean cancelable) {
        try {
            // Created lazily on first use and bound to this activity.
            if (null == progressDialog) {
                progressDialog = MyProgressDialog.create(this);
            }

            if (null != progressDialog) {
                progressDialog.setCancelable(cancelable);
                // On a dialog that is already showing these calls only update cancelability and
                // text, so repeated calls change the message without showing a second dialog.
                progressDialog.setMessage(message);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so a failed show leaves the caller running
            // without a dialog.
            e.printStackTrace();
        }
    }


}
