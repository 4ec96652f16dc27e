/*
 * Unlocks with the device's fingerprint through BiometricPromptManager, inside an
 * EncryptLockSetActivity host. The prompt starts as soon as the activity is created, and tapping
 * either the icon or the hint text starts it again. Only a successful match has an effect, which
 * is to call the host's exitAfterLock.
 */
package com.lorsavio.lib.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.main.R;
import com.lorsavio.lib.main.activity.EncryptLockSetActivity;
import com.lorsavio.lib.main.biometric.BiometricPromptManager;

public class FingerprintLockFragment extends Fragment {
    private BiometricPromptManager biometricManager;
    private EncryptLockSetActivity activity;
    private ImageView fingerprintIcon;
    private TextView alertView;

    private void initUI(){
        fingerprintIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                authenticate();
            }
        });
        alertView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                authenticate();
            }
        });
    }

    /**
     * Enrollment is checked first: with no fingerprint enrolled, it shows a toast asking the user
     * to add one in the system settings and does not prompt.
     */
    private void authenticate(){
        if(biometricManager.hasEnrolledFingerprints()==false){
            activity.showErrorToast("请先在手机系统设置里录入指纹");
            return;
        }

        biometricManager.authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
            @Override
            public void onSucceeded() {
                activity.exitAfterLock();
            }

            // Failure, error and cancel are all ignored, leaving the screen as it is so the user
            // can retry by tapping.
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

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast throws ClassCastException if the host is any other activity type.
        activity = (EncryptLockSetActivity)getActivity();

        //初始化指纹管理类
        biometricManager = BiometricPromptManager.from(activity);

        initUI();

        // Prompts right away, after the tap listeners are in place.
        authenticate();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fingerprintlock, null);
        fingerprintIcon = (ImageView)view.findViewById(R.id.fingerprintIconView);
        alertView = (TextView)view.findViewById(R.id.lockAlertView);
        return view;
    }

    /**
     * Resets the hint to the tap-to-unlock prompt; the null check allows calling it before the
     * view exists.
     */
    public void  clear(){
        if(alertView!=null){
            alertView.setText("点击使用指纹解锁");
        }
    }
}
