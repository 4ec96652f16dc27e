/*
 * Runs one fingerprint identification for each authenticate call. It shows the prompt dialog,
 * starts the sensor with a new cancellation signal, and sends the sensor's outcome both to the
 * dialog's display state and to the caller's callback. The dialog's cancel and dismiss actions
 * stop the sensor through that same signal, and errors the sensor reports after that stop are
 * dropped. The availability checks answer false instead of throwing when the permission is
 * missing.
 */
package com.lorsavio.lib.main.biometric;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

/**
 * Asks the fingerprint sensor to identify the user: shows {@link BiometricPromptDialog} while the
 * sensor listens with a {@link FingerprintCryptoHelper} crypto object, and reports the outcome.
 */
public class BiometricPromptManager {

    /**
     * onFailed can come several times while the sensor keeps listening, onError carries the
     * framework's error code and message, and onCancel follows the dialog's cancel action.
     */
    public interface OnBiometricIdentifyCallback {
        void onSucceeded();

        void onFailed();

        void onError(int code, String reason);

        void onCancel();
    }

    private final Activity activity;
    private final FingerprintManager fingerprintManager;
    /**
     * Replaced on every authenticate call, because a signal stays cancelled once cancelled and
     * cannot start another request.
     */
    private CancellationSignal cancellationSignal;

    private BiometricPromptManager(Activity activity) {
        this.activity = activity;
        this.fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public static BiometricPromptManager from(Activity activity) {
        return new BiometricPromptManager(activity);
    }

    public boolean hasEnrolledFingerprints() {
        try {
            return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * True when the device has a fingerprint sensor this app may use (enrolled fingerprints or not).
     */
    public boolean isFingerprintAvailable() {
        try {
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    public void authenticate(final OnBiometricIdentifyCallback callback) {
        final BiometricPromptDialog dialog = BiometricPromptDialog.newInstance();
        cancellationSignal = new CancellationSignal();
        // Captured so the sensor callbacks test the signal of this call even if a later call
        // replaces the field.
        final CancellationSignal signal = cancellationSignal;
        dialog.setActionCallback(new BiometricPromptDialog.OnBiometricPromptDialogActionCallback() {
            @Override
            public void onCancel() {
                cancellationSignal.cancel();
                callback.onCancel();
            }

            @Override
            public void onDialogDismiss() {
                // A dismissal not caused by the cancel action still stops the sensor, but tells
                // the callback nothing.
                if (!cancellationSignal.isCanceled()) {
                    cancellationSignal.cancel();
                }
            }
        });
        // The activity must be a FragmentActivity, since the dialog is shown through its support
        // fragment manager; otherwise the cast throws ClassCastException.
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "BiometricPromptDialog");
        FingerprintManager.CryptoObject cryptoObject;
        try {
            cryptoObject = new FingerprintCryptoHelper().createCryptoObject();
        } catch (Exception e) {
            // no keystore key: the sensor still identifies the user without a crypto object
            cryptoObject = null;
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Cancelling the signal makes the framework report a cancellation error,
                        // and this return keeps that error from reaching the callback after
                        // onCancel or a dismissal.
                        if (signal.isCanceled()) {
                            return;
                        }
                        dialog.showState(3);
                        callback.onError(errorCode, String.valueOf(errString));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A finger that does not match ends nothing: the sensor keeps listening,
                        // so this can run several times before a success or an error.
                        dialog.showState(2);
                        callback.onFailed();
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        dialog.showState(4);
                        callback.onSucceeded();
                    }
                }, null);
    }
}
