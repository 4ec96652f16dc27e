/*
 * Lets the user choose how the app is locked (none, gesture, number or fingerprint) and marks the
 * current choice with a blue tick. The current type is read from EncryptLockMgr when the screen
 * opens. The number and gesture rows hand off to EncryptLockSetActivity. The fingerprint row needs
 * an enrolled fingerprint and a successful biometric prompt before it enables the lock. The "none"
 * row clears the lock straight away. The screen registers itself with
 * EncryptLockSetActivity.pushActivity when created and calls popActivity on each exit path before
 * finishing.
 */
package com.lorsavio.lib.main.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.component.view.FormSelectView;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.biometric.BiometricPromptManager;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.util.EncryptLockMgr;

public class EncryptLockTypeSetActivity extends BaseActivity {
    // 0: 无需保护, 1: 手势密码, 2: 数字密码, 3: 指纹密码
    private int lockType;

    /**
     * Configured in initViews only when fingerprint support is detected, but refreshLockIcons
     * still sets its tick in every case.
     */
    private FormSelectView fingerprintLockView;
    private FormSelectView numberLockView;
    private FormSelectView gestureLockView;
    private FormSelectView noneLockView;
    private BiometricPromptManager biometricManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encryptlocktypeset);

        // Paired with the popActivity calls on back press, the top-bar left button, the none row
        // and fingerprint success.
        EncryptLockSetActivity.pushActivity(this);
        // Read once here. It changes locally only for the none and fingerprint choices, because
        // number and gesture are set up in another activity.
        lockType= EncryptLockMgr.getLockType();
        // Must exist before initViews, which calls isFingerprintAvailable on it.
        biometricManager = BiometricPromptManager.from(this);
        initViews();
        // Runs after initViews because the four row fields are assigned there.
        refreshLockIcons();
    }

    /**
     * 指纹解锁
     */
    private void selectFingerprintLock(){
        //检查指纹可用性
        if (!biometricManager.hasEnrolledFingerprints()) {
            // With no enrolled fingerprint the prompt is skipped and the current lock is left
            // unchanged.
            showWarningToast("\u8bf7\u5148\u5728\u624b\u673a\u7cfb\u7edf\u8bbe\u7f6e\u91cc\u5f55\u5165\u6307\u7eb9");
            return;
        }
        // Only success changes anything. Failure, error and cancel leave the lock type unchanged
        // and keep this screen open.
        biometricManager.authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
            @Override
            public void onSucceeded() {
                // Set before refreshLockIcons so the tick moves to the fingerprint row before the
                // screen closes.
                lockType = 3;
                EncryptLockMgr.enableFingerprintLock();
                refreshLockIcons();
                EncryptLockSetActivity.popActivity(EncryptLockTypeSetActivity.this);
                finishWithAnimation();
            }

            @Override
            public void onFailed() {
            }

            @Override
            public void onError(int code, String reason) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void initViews() {
        TopBar titleBar = (TopBar) findViewById(R.id.topBar);
        fingerprintLockView=(FormSelectView)findViewById(R.id.fingerprintLockView);
        numberLockView = (FormSelectView) findViewById(R.id.numberLockView);
        gestureLockView= (FormSelectView) findViewById(R.id.gestureLockView);
        noneLockView= (FormSelectView) findViewById(R.id.noneLockView);
        //指纹
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && biometricManager.isFingerprintAvailable()) {
            fingerprintLockView.setArrowLayout();
            // Every tick starts hidden, and refreshLockIcons decides which one shows.
            fingerprintLockView.setIconViewVisible(false);
            fingerprintLockView.setIconView(R.drawable.icon_ok_blue);
            fingerprintLockView.setLabel("\u6307\u7eb9\u5bc6\u7801\u4fdd\u62a4");
            fingerprintLockView.setVisibility(View.VISIBLE);
        }
        //数字密码
        numberLockView.setArrowLayout();
        numberLockView.setIconViewVisible(false);
        numberLockView.setIconView(R.drawable.icon_ok_blue);
        numberLockView.setLabel("\u6570\u5b57\u5bc6\u7801\u4fdd\u62a4");
        //手势密码
        gestureLockView.setArrowLayout();
        gestureLockView.setIconViewVisible(false);
        gestureLockView.setIconView(R.drawable.icon_ok_blue);
        gestureLockView.setLabel("\u624b\u52bf\u5bc6\u7801\u4fdd\u62a4");
        //无需保护
        noneLockView.setArrowLayout();
        noneLockView.setIconViewVisible(false);
        noneLockView.setIconView(R.drawable.icon_ok_blue);
        noneLockView.setLabel("\u65e0\u9700\u4fdd\u62a4");
        // This is the last row, so its divider is hidden.
        noneLockView.setDividerViewVisible(false);
        titleBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                EncryptLockSetActivity.popActivity(EncryptLockTypeSetActivity.this);
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
        fingerprintLockView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                selectFingerprintLock();
            }
        });
        numberLockView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Opens the setup screen with type 2, the number code in lockType. This screen
                // stays open and its lockType is not updated.
                EncryptLockSetActivity.start(EncryptLockTypeSetActivity.this,2,0,false);
            }
        });
        gestureLockView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                EncryptLockSetActivity.start(EncryptLockTypeSetActivity.this,1,0,false);
            }
        });
        noneLockView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Clears the stored lock and saves hold_login as false before closing.
                lockType= 0;
                EncryptLockMgr.clearLock();
                DbEditor.INSTANCE.putPromptly("hold_login", Boolean.FALSE);
                refreshLockIcons();
                EncryptLockSetActivity.popActivity(EncryptLockTypeSetActivity.this);
                finishWithAnimation();
            }
        });
    }

    /**
     * Shows exactly one tick. Any value other than 1, 2 or 3 falls to the none row; for example,
     * lockType 3 ticks only the fingerprint row.
     */
    private void refreshLockIcons(){
        if(lockType==1){
            numberLockView.setIconViewVisible(false);
            gestureLockView.setIconViewVisible(true);
            fingerprintLockView.setIconViewVisible(false);
            noneLockView.setIconViewVisible(false);
        }else if(lockType==2){
            numberLockView.setIconViewVisible(true);
            gestureLockView.setIconViewVisible(false);
            fingerprintLockView.setIconViewVisible(false);
            noneLockView.setIconViewVisible(false);
        }else if(lockType==3){
            numberLockView.setIconViewVisible(false);
            gestureLockView.setIconViewVisible(false);
            fingerprintLockView.setIconViewVisible(true);
            noneLockView.setIconViewVisible(false);
        }else{
            numberLockView.setIconViewVisible(false);
            gestureLockView.setIconViewVisible(false);
            fingerprintLockView.setIconViewVisible(false);
            noneLockView.setIconViewVisible(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Does the same pop and finish as the top-bar left button, so the activity is removed from
        // EncryptLockSetActivity's tracking.
        EncryptLockSetActivity.popActivity(this);
        finishWithAnimation();
    }
}
