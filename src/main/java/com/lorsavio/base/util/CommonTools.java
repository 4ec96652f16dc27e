/*
 * Static UI and device helpers: prompt and confirm dialogs built on PromptDialog, a number-entry
 * dialog with plus and minus buttons and optional bounds, typed toasts, keyboard hiding, storage
 * paths, package version lookups and decimal-correct add and subtract. The dialog helpers form
 * chains in which each shorter method fills in defaults and calls a fuller one, ending in
 * createPromptDialog or createConfirmCancelDialog, which build, show and return the dialog, or
 * return null if anything throws. Button handlers run the caller's callback first, then may close
 * the current AbstractBasicActivity, then dismiss the dialog when autoDismiss is set.
 */
package com.lorsavio.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.R;
import com.lorsavio.base.view.AlertToast;
import com.lorsavio.base.view.PromptDialog;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.NumberUtil;

import java.io.File;
import java.math.BigDecimal;

public class CommonTools {

    public static Dialog showPromptDialog(final Context context, String title, CharSequence message, String okBtnText, final boolean isGoBack, final Runnable listener) {

        // Single-button defaults: cancelable is false and autoDismiss is true.
        return showPromptDialogWithOptions(context, title, message, okBtnText, isGoBack, listener, false, true);
    }

    public static Dialog showPromptDialogWithOptions(final Context context, String title, CharSequence message, String okBtnText, final boolean isGoBack, final Runnable listener, boolean cancelable, boolean autoDismiss) {

        // No dismiss listener is attached on this path.
        return createPromptDialog(context, title, message, okBtnText, isGoBack, listener, cancelable, autoDismiss, null);
    }

    public static Dialog createPromptDialog(final Context context, String title, CharSequence message, String okBtnText, final boolean isGoBack, final Runnable listener, boolean cancelable, final boolean autoDismiss, DialogInterface.OnDismissListener onDismiss) {
        // Any exception while building or showing is printed and null is returned, so callers must
        // null-check the result.
        try {
            PromptDialog.Builder builder = new PromptDialog.Builder(context);
            builder.setCancelable(cancelable);
            // A null or empty title or message leaves the builder untouched instead of setting
            // empty text.
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }

            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message);
            }

            // A null or empty button text falls back to the "确定" label.
            if (TextUtils.isEmpty(okBtnText)) {
                okBtnText = "确定";
            }

            builder.setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Order on click: caller's callback, then the optional page close, then the
                    // optional dismiss.
                    if (null != listener) {
                        listener.run();
                    }
                    if (isGoBack) {
                        AbstractBasicActivity.closeActivity(context);
                    }

                    // With autoDismiss false the handler leaves the dialog open, so someone else
                    // must dismiss it.
                    if (autoDismiss) {
                        dialog.dismiss();
                    }
                }
            });

            // The shorter overloads pass null here, meaning no dismiss listener.
            builder.setOnDismissListener(onDismiss);
            Dialog dialog = builder.create();
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 显示默认“确定”按钮的提示框
     *
     * @param context   上下文
     * @param title     标题
     * @param message   消息内容
     * @param finish    是否结束该Activity
     * @param onDismiss 点击确定后的回调
     */
    public static Dialog showDefaultPromptDialog(final Context context, String title, CharSequence message, final boolean finish, final Runnable onDismiss) {
        // A null button text selects the default label; finish is passed on as isGoBack.
        return showPromptDialog(context, title, message, null, finish, onDismiss);

    }

    /**
     * Both operands go through their shortest decimal strings, so binary rounding in the operation
     * is avoided: subtract2(0.3, 0.1) returns 0.2, while 0.3 - 0.1 in double gives
     * 0.19999999999999998.
     */
    public static double subtract2(double d1, double d2) {

        BigDecimal b1 = new BigDecimal(Double.toString(d1));
        BigDecimal b2 = new BigDecimal(Double.toString(d2));
        return b1.subtract(b2).doubleValue();
    }

    /**
     * Likewise add2(0.1, 0.2) returns 0.3 instead of 0.30000000000000004.
     */
    public static double add2(double d1, double d2) {

        BigDecimal b1 = new BigDecimal(Double.toString(d1));
        BigDecimal b2 = new BigDecimal(Double.toString(d2));
        return b1.add(b2).doubleValue();
    }

    public static void showToast(Context context, String text, int flag) {

        // Only null is dropped; an empty string is still passed on to AlertToast.
        if (text == null)
            return;

        showToastInternal(context, text, flag);
    }

    public static void showErrorToast(Context context, String text) {
        // Flags used in this class: 0 for info, 1 for warning, 2 for error.
        showToast(context, text, 2);
    }

    public static void showErrorToastWithLog(Context context, String text, String tag) {
        // Toast first, then an error log under the caller's tag.
        showToast(context, text, 2);
        DebugLog.logError(tag, text);
    }

    public static void showInfoToast(Context context, String text) {
        showToast(context, text, 0);
    }

    public static void showWarningToast(Context context, String text) {
        showToast(context, text, 1);
    }

    /**
     * 获取程序版本号
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        // Returned unchanged when the package lookup fails; that failure is swallowed without
        // logging, unlike in getVersionName.
        int versionCode = 20120909;
        try {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return versionCode;
    }

    /**
     * 获取程序版本名称
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // Returned unchanged when the package lookup fails.
        String versionName = "1.0";
        try {
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError("CommonTools", "获取app版本名称失败");
        }

        return versionName;
    }

    public static String getExternalFilesPath(String name) {
        // Returns null when external storage is not mounted, or when getExternalFilesDir yields
        // null or throws, since the resulting exception lands in the catch; it relies on
        // AbstractBasicApplication.app being set.
        try {
            return isSdCardMounted() ? AbstractBasicApplication.app
                    .getExternalFilesDir(name).getPath() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取程序PackageInfo
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays null when the lookup fails, so callers must null-check.
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError("CommonTools", "获取程序PackageInfo失败");
        }

        return packageInfo;
    }


    /**
     * 获取SD卡路径
     *
     * @return String SD卡的路径
     */
    @SuppressWarnings("deprecation")
    public static String getSdCardPath() {

        File sdDir = null;

        // Only a null directory triggers the fallback to internal files; unlike
        // getExternalFilesPath, the mount state is not checked.
        sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        if (null != sdDir) {
            return sdDir.getPath();
        }

        return AbstractBasicApplication.app.getFilesDir().getPath();

    }

    /**
     * 获取程序使用的SD卡存储路径
     *
     * @return String SD卡的路径
     */
    @SuppressWarnings("deprecation")
    public static String getAppStoragePath(Context context) {

        File sdDir = null;

        sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        if (null != sdDir) {

            // Builds root + separator + R.string.sdcard_dir + separator + package name +
            // separator, always ending in a separator; root "/sd", dir "app" and package "a.b"
            // give "/sd/app/a.b/".
            String sdcardDir = context.getString(R.string.sdcard_dir);
            sdcardDir = sdDir.getPath() + File.separator + sdcardDir
                    + File.separator + context.getPackageName()
                    + File.separator;
            return sdcardDir;
        }

        // Reached only when the external root is null: the user sees an error toast and the cache
        // directory is returned, which has no trailing separator.
        showErrorToastWithLog(context, "SD卡不可用，请检查SD卡！", "CommonTools");

        return context.getCacheDir().getPath();

    }

    /**
     * 页面关闭动画：在 activity.finish() 之后调用，与 finishWithAnimation 的关闭动画一致
     */
    public static void overrideCloseTransition(Activity activity) {
        // For the transition to apply it must come right after finish(); it uses the same
        // animation pair as finishWithAnimation.
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * 隐藏输入法面板
     */
    public static void hideSoftInput(Context context) {

        // Non-Activity contexts do nothing, and so does an activity with no focused view or a view
        // not yet attached to a window.
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            if (view == null) {
                return;
            }

            IBinder binder = view.getWindowToken();
            if (binder == null) {
                return;
            }

            // Errors from the input method service are printed and swallowed.
            try {
                InputMethodManager imm = ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
                if (imm != null) {
                    imm.hideSoftInputFromWindow(binder, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 隐藏输入法面板
     */
    public static void hideSoftInputForWindow(Context context, Window window) {
        try {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // peekDecorView returns null instead of creating the decor view, so a window that has
            // no decor view yet is skipped.
            View v = window.peekDecorView();
            if (null != v) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 返回gps是否打开.
     */
    public static boolean isGpsEnabled(Context context) {
        // Returns false when no LocationManager is available; otherwise it reports only the GPS
        // provider, not network location.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;

        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * SD卡是否已安装
     *
     * @return boolean
     */
    public static boolean isSdCardMounted() {

        boolean isMounted = false;
        try {
            // Any exception counts as not mounted.
            isMounted = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isMounted;
    }

    private static void showToastInternal(Context context, String text,
                                           int flag) {

        // Reached only after showToast's null check.
        AlertToast.showToast(context, text, flag);

    }

    /**
     * 显示confirm风格的消息提示框.
     */
    public static Dialog showPromptDialogWithConfirm(Context context, String title,
                                                            CharSequence message, Runnable onDismiss) {
        // Shows both confirm and cancel buttons; the runnable runs on confirm, cancel only
        // dismisses, and the page is never closed.
        return showConfirmDialogWithCancel(context, title, message, false, onDismiss, null);
    }

    public static Dialog showConfirmCancelDialog(Context context, String title,
                                                        CharSequence message, String ok, String cancel, final boolean goBack,
                                                        final Runnable confirm, final Runnable cancelCallback) {
        // Unlike showPromptDialog, this entry point is cancelable as well as auto-dismissing.
        return showConfirmCancelDialogWithOptions(context, title, message, ok, cancel, goBack, confirm, cancelCallback, true, true);
    }

    public static Dialog showConfirmCancelDialogWithOptions(Context context, String title,
                                                            CharSequence message, String ok, String cancel, final boolean goBack,
                                                            final Runnable confirm, final Runnable cancelCallback, boolean cancelable, boolean autoDismiss) {
        return createConfirmCancelDialog(context, title, message, ok, cancel, goBack, confirm, cancelCallback, cancelable, autoDismiss, null);
    }

    public static Dialog createConfirmCancelDialog(final Context context, String title,
                                                   CharSequence message, String ok, String cancel, final boolean goBack,
                                                   final Runnable confirm, final Runnable cancelCallback, boolean cancelable, final boolean autoDismiss, DialogInterface.OnDismissListener onDismiss) {

        // Same failure rule as createPromptDialog: any exception yields null.
        try {
            PromptDialog.Builder builder = new PromptDialog.Builder(context);
            builder.setCancelable(cancelable);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }

            if (!TextUtils.isEmpty(message)) {
                builder.setMessage(message);
            }

            if (TextUtils.isEmpty(ok)) {
                ok = "确定";
            }

            // Null or empty texts fall back to the "确定" and "取消" labels.
            if (TextUtils.isEmpty(cancel)) {
                cancel = "取消";
            }

            builder.setPositiveButton(ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (null != confirm) {
                                confirm.run();
                            }
                            // Only confirm may close the page; cancel never does.
                            if (goBack) {
                                AbstractBasicActivity.closeActivity(context);
                            }
                            if (autoDismiss) {
                                dialog.dismiss();
                            }
                        }
                    });
            builder.setNegativeButton(cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel runs its callback, then dismisses only when autoDismiss is
                            // set.
                            if (null != cancelCallback) {
                                cancelCallback.run();
                            }
                            if (autoDismiss) {
                                dialog.dismiss();
                            }
                        }
                    });

            builder.setOnDismissListener(onDismiss);

            Dialog dialog = builder.create();
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 显示confirm风格的消息提示框，同时需要自定义取消回调
     */
    public static Dialog showConfirmDialogWithCancel(final Context context, String title,
                                                            CharSequence message, final boolean goBack,
                                                            final Runnable confirm, final Runnable cancel) {
        // Null labels select the default button texts.
        return showConfirmCancelDialog(context, title, message, null, null, goBack, confirm, cancel);
    }

    public final static Dialog showSimpleConfirmDialog(final Context context, String title,
                                                       String message, final Runnable callback, final Runnable cancelCallback) {
        // Never closes the page.
        return showConfirmDialogWithCancel(context, title, message, false, callback, cancelCallback);
    }

    /**
     * 显示数字输入对话框。主要用于修改单据的行数量。
     */
    public static void showNumInputDialog(final Context context, String title, double num,
                                          final OnNumInputListener listener, final boolean showFloat) {
        // No bounds and no alert texts, so only the floor at 0 applies.
        createNumInputDialog(context, title, num, null, null, listener, showFloat, null, null);
    }

    /**
     * @param maxNum   最大值
     * @param minNum   最小值
     */
    public static void showNumInputDialogWithRange(final Context context, String title, double num,
                                                   final Double maxNum, final Double minNum, final OnNumInputListener listener, final boolean showFloat) {
        // Bounds but no alert texts, so out-of-range values are clamped silently when stepping and
        // on confirm.
        createNumInputDialog(context, title, num, maxNum, minNum, listener, showFloat, null, null);
    }

    /**
     * @param maxAlert 大于最大值时的提示
     * @param minAlert 小于最小值时的提示
     */
    public static void createNumInputDialog(final Context context, String title, double num,
                                            final Double maxNum, final Double minNum, final OnNumInputListener listener,
                                            final boolean showFloat, final String maxAlert, final String minAlert) {

        final AlertDialog dialog;
        // The themed two-argument Builder constructor needs API 11; older devices get the default
        // theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            dialog = new AlertDialog.Builder(context, R.style.systemDialog).create();
        } else {
            dialog = new AlertDialog.Builder(context).create();
        }
        // Shown before its content is set, so the window exists when the layout is replaced below.
        dialog.show();

        try {
            // Clearing these window flags lets the number field take focus and bring up the soft
            // keyboard inside the dialog.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Asks for the keyboard to open together with the dialog.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.setCanceledOnTouchOutside(false); // Disables touch outside.
        final Window window = dialog.getWindow();
        // Replaces the default AlertDialog content; the view ids looked up below must exist in
        // choose_num_view.
        window.setContentView(R.layout.choose_num_view);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        TextView tv_confirm = (TextView) window.findViewById(R.id.tv_confirm);
        TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
        TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
        final EditText txt_num = (EditText) window.findViewById(R.id.txt_num);
        TextView txt_num_reduce = (TextView) window.findViewById(R.id.txt_num_reduce);
        TextView txt_num_add = (TextView) window.findViewById(R.id.txt_num_add);
        tv_title.setText(title);
        // setMaxEms caps the field's width in ems, not the number of digits.
        txt_num.setMaxEms(5);
        txt_num.setFocusable(true);
        // With showFloat, 2.5 is shown as "2.5"; without it the int cast truncates toward zero, so
        // 2.9 shows "2" and -1.5 shows "-1", and the keyboard offers no decimal point.
        if (showFloat) {
            txt_num.setInputType(EditorInfo.TYPE_NUMBER_FLAG_DECIMAL | EditorInfo.TYPE_CLASS_NUMBER);
            txt_num.setText(String.valueOf(num));
        } else {
            txt_num.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
            txt_num.setText(String.valueOf((int) num));
        }

        // Selecting after 400 ms, once the dialog is up, means typing replaces the initial value.
        txt_num.postDelayed(new Runnable() {
            @Override
            public void run() {
                txt_num.selectAll();
            }
        }, 400);

        txt_num_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is parsed again on every click, so manual edits are included.
                double oldData = NumberUtil.parseDouble(txt_num.getText().toString());
                double newData = add2(oldData, 1);
                // Adds 1 and clamps to maxNum: text "9.5" with max 10 gives 10.5, clamped to 10
                // with the maxAlert toast if set; adding applies no lower floor.
                if ((null != maxNum) && (newData > maxNum)) {
                    newData = maxNum;
                    if (!TextUtils.isEmpty(maxAlert)) {
                        CommonTools.showErrorToast(context, maxAlert);
                    }
                }

                if (showFloat) {
                    txt_num.setText(String.valueOf(newData));
                } else {
                    // The long cast truncates, so 4.7 is shown as "4".
                    txt_num.setText(String.valueOf((long) newData));
                }
            }
        });

        txt_num_reduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                double oldData = NumberUtil.parseDouble(txt_num.getText().toString());
                // Subtracts 1, clamps to minNum, then floors at 0: text "0.5" with no min gives
                // -0.5 and shows 0; with min -5 the floor still wins at 0.
                double newData = subtract2(oldData, 1);
                if ((null != minNum) && (newData < minNum)) {
                    newData = minNum;
                    if (!TextUtils.isEmpty(minAlert)) {
                        CommonTools.showErrorToast(context, minAlert);
                    }
                }
                if (newData <= 0) {
                    newData = 0;
                }

                if (showFloat) {
                    txt_num.setText(String.valueOf(newData));
                } else {
                    txt_num.setText(String.valueOf((long) newData));
                }
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double num = 0;// 存放最总的数值

                double oldData = NumberUtil.parseDouble(txt_num.getText().toString());
                // Above max with maxAlert set, the toast shows and the method returns, so the
                // dialog stays open and the listener is not called; without maxAlert the value is
                // clamped silently, so max 10 and input 12 deliver 10.
                if ((null != maxNum) && (oldData > maxNum)) {
                    oldData = maxNum;
                    if (!TextUtils.isEmpty(maxAlert)) {
                        CommonTools.showErrorToast(context, maxAlert);
                        return;
                    }
                }
                // Same rule for the minimum, checked after any max clamp.
                if ((null != minNum) && (oldData < minNum)) {
                    oldData = minNum;
                    if (!TextUtils.isEmpty(minAlert)) {
                        CommonTools.showErrorToast(context, minAlert);
                        return;
                    }
                }
                // Final floor, so the listener never receives a negative value.
                if (oldData <= 0) {
                    oldData = 0;
                }

                num = oldData;

                // The listener is optional; the dialog closes and the keyboard is hidden either
                // way.
                if (null != listener) {
                    listener.confirm(num);
                }
                dialog.dismiss();
                CommonTools.hideSoftInputForWindow(context, window);
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel never calls the listener.
                dialog.dismiss();
                CommonTools.hideSoftInputForWindow(context, window);
            }
        });

    }

    /**
     * Receives the clamped, non-negative number from the confirm button.
     */
    public interface OnNumInputListener {
        void confirm(double num);
    }

    /**
     * Receives trimmed text from ContentConfirmClickListener.
     */
    public interface OnContentInputListener {
        void confirm(String content);
    }


}
