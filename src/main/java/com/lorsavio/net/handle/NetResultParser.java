/*
 * Default NetResultListener that turns request outcomes into UI on the given context. It dismisses
 * the progress dialog, shows error, offline or success feedback, and hands results to optional
 * callbacks. Callers configure it through the setters before the request reports back. Failure,
 * offline, break and timeout run their own handling, then afterRunnable, then completeRunnable;
 * success runs its callback, then completeRunnable, then the dismissal. Every handler catches and
 * prints exceptions, so a throwing callback skips the rest of that handler instead of propagating.
 */
package com.lorsavio.net.handle;

import android.content.Context;
import android.text.TextUtils;

import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.util.CommonTools;

public class NetResultParser implements NetResultListener {
    protected Context context;
    /**
     * Gates the error and timeout dialogs and the offline tip, and also the success
     * toast-and-close in onSucc.
     */
    protected boolean showErrorMessage = true;
    protected FailCallback failCallback;
    protected SuccessCallback successCallback;
    /**
     * When true, onSucc leaves the progress dialog open, and so does onFail in its branch with no
     * callback and no message; the other handlers ignore it.
     */
    protected boolean keepProgress;
    protected Runnable completeRunnable;
    /**
     * Passed as the cancelable flag of the offline tip dialog.
     */
    protected boolean offlineCancelable = false;
    protected Runnable offlineRunnable;
    protected TimeoutCallback timeoutCallback;
    /**
     * Message shown by onTimeout when no timeoutCallback is set and showErrorMessage is on.
     */
    protected String networkErrorMsg = "网络连接失败，请检查网络是否可用！";
    /**
     * Runs after every outcome except success, always before completeRunnable.
     */
    protected Runnable afterRunnable;

    public NetResultParser(Context context) {
        this.context = context;
    }

    public void setShowErrorMessage(boolean showErrorMessage) {
        this.showErrorMessage = showErrorMessage;
    }

    public void setCompleteRunnable(Runnable runnable) {
        this.completeRunnable = runnable;
    }

    public void setFailCallback(FailCallback failCallback) {
        this.failCallback = failCallback;
    }

    public void setKeepProgress(boolean keepProgress) {
        this.keepProgress = keepProgress;
    }

    public void setOfflineRunnable(Runnable runnable) {
        this.offlineRunnable = runnable;
    }

    public void setSuccessCallback(SuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    public void setTimeoutCallback(TimeoutCallback timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
    }

    public void setAfterRunnable(Runnable runnable) {
        this.afterRunnable = runnable;
    }

    /**
     * In the failCallback branch the dialog is dismissed only after the callback returns. If the
     * callback throws, the dismissal and both runnables are skipped. An empty message is replaced
     * by a generic error text before the dialog is shown.
     */
    @Override
    public void onFail(String statusCode, String errorMessage) {
        // A set failCallback replaces the error dialog. With no callback and showErrorMessage off,
        // nothing is shown; the progress dialog is dismissed unless keepProgress is set.
        try {
            if (this.failCallback != null) {
                this.failCallback.doWhenFail(statusCode, errorMessage);
                AbstractBasicActivity.dismissProgressDialogFor(this.context);
            } else if (this.showErrorMessage) {
                AbstractBasicActivity.dismissProgressDialogFor(this.context);
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "系统异常，请重新登录后再尝试操作！";
                }
                AbstractBasicActivity.showMessageDialog(this.context, null, errorMessage, false);
            } else if (!this.keepProgress) {
                AbstractBasicActivity.dismissProgressDialogFor(this.context);
            }
            if (this.afterRunnable != null) {
                this.afterRunnable.run();
            }
            if (this.completeRunnable != null) {
                this.completeRunnable.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress is dismissed first so that only the tip dialog remains visible; offlineRunnable is
     * handed to the dialog call instead of being run here.
     */
    private void showOfflineTip() {
        AbstractBasicActivity.dismissProgressDialogFor(this.context);
        AbstractBasicActivity.showMessageDialogWithCallback(this.context, null, "数据已进入离线库,有网时会自动提交,可在系统设置->离线缓存中查看数据", this.offlineCancelable, this.offlineRunnable);
    }

    @Override
    public void onOffline(boolean showMessage) {
        try {
            AbstractBasicActivity.dismissProgressDialogFor(this.context);
            // The tip needs both the caller's flag and showErrorMessage; otherwise offlineRunnable
            // runs immediately instead of being passed to the dialog.
            if (showMessage && this.showErrorMessage) {
                showOfflineTip();
            } else if (this.offlineRunnable != null) {
                this.offlineRunnable.run();
            }
            if (this.afterRunnable != null) {
                this.afterRunnable.run();
            }
            if (this.completeRunnable != null) {
                this.completeRunnable.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no successCallback and showErrorMessage on, a toast is shown and
     * AbstractBasicActivity.closeActivity is called for context; with showErrorMessage off,
     * nothing is shown. The progress dialog is dismissed last, after completeRunnable, unless
     * keepProgress is set.
     */
    @Override
    public void onSucc(String content) {
        try {
            if (this.successCallback == null) {
                if (this.showErrorMessage) {
                    CommonTools.showToast(this.context, "操作成功。", 1);
                    AbstractBasicActivity.closeActivity(this.context);
                }
            } else {
                this.successCallback.doWhenSucc(content);
            }
            if (this.completeRunnable != null) {
                this.completeRunnable.run();
            }
            if (!this.keepProgress) {
                AbstractBasicActivity.dismissProgressDialogFor(this.context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows no message; it only clears progress and runs afterRunnable and then completeRunnable.
     */
    @Override
    public void onBreak(String statusCode, String breakShowTime) {
        try {
            AbstractBasicActivity.dismissProgressDialogFor(this.context);
            if (this.afterRunnable != null) {
                this.afterRunnable.run();
            }
            if (this.completeRunnable != null) {
                this.completeRunnable.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A timeoutCallback replaces the network error dialog; without one, the dialog appears only
     * when showErrorMessage is on. keepProgress is not consulted here, so progress is dismissed in
     * both branches unless the callback throws first.
     */
    @Override
    public void onTimeout() {
        try {
            if (this.timeoutCallback != null) {
                this.timeoutCallback.doWhenTimeout();
                AbstractBasicActivity.dismissProgressDialogFor(this.context);
            } else {
                AbstractBasicActivity.dismissProgressDialogFor(this.context);
                if (this.showErrorMessage) {
                    AbstractBasicActivity.showMessageDialog(this.context, null, this.networkErrorMsg, false);
                }
            }
            if (this.afterRunnable != null) {
                this.afterRunnable.run();
            }
            if (this.completeRunnable != null) {
                this.completeRunnable.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
