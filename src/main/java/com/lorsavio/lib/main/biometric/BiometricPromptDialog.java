/*
 * Shows a borderless, full-screen dialog fragment that reports the progress of a biometric check
 * through one status line and a cancel button. The host creates it with newInstance, registers an
 * OnBiometricPromptDialogActionCallback, and then drives the text with showState once the view
 * exists. Cancelling first reports onCancel and then dismisses, so onDialogDismiss follows. Any
 * other dismissal, including the one made by showState(4), reports only onDialogDismiss.
 */
package com.lorsavio.lib.main.biometric;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lorsavio.lib.main.R;

public class BiometricPromptDialog extends DialogFragment {
    /**
     * Set in onCreateView; before then both views are null and showState's calls fail inside its
     * catch block.
     */
    private TextView stateText;
    private TextView cancelButton;
    /**
     * Held only in this field and not in the fragment arguments, so it must be set again after the
     * fragment is recreated.
     */
    private OnBiometricPromptDialogActionCallback actionCallback;
    /**
     * Assigned by both onAttach overloads; showState reads colours and strings through it.
     */
    private Activity activity;

    public BiometricPromptDialog() {
    }

    /**
     * No arguments are stored; the callback is supplied afterwards through setActionCallback.
     */
    public static BiometricPromptDialog newInstance() {
        BiometricPromptDialog f = new BiometricPromptDialog();
        return f;
    }

    /**
     * Centres the window, makes it fill the screen and sets the background colour resource;
     * FLAG_DIM_BEHIND is set, but a dimAmount of 0 leaves the content behind undimmed. A null
     * window is skipped.
     */
    private void applyWindowStyle(Window window) {
        if (window == null) return;

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);

        window.setBackgroundDrawableResource(R.color.bg_biometric_prompt_dialog);
        window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );
    }

    public void setActionCallback(OnBiometricPromptDialogActionCallback callback) {
        this.actionCallback = callback;
    }

    /**
     * Styles the window here, after onCreateDialog has built the dialog, so the full-screen layout
     * is applied to that existing window.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        applyWindowStyle(dialog.getWindow());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity; any other Context throws ClassCastException here.
        activity = (Activity) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature must be requested before content is set on the dialog, which happens
        // later when the view from onCreateView is attached.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawableResource(R.color.bg_biometric_prompt_dialog);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_biometric_prompt_dialog, container);
        RelativeLayout rootView = view.findViewById(R.id.root_view);
        // Leaves the root non-clickable so it does not consume taps itself.
        rootView.setClickable(false);

        stateText = view.findViewById(R.id.state_tv);
        cancelButton = view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is optional; with none registered, the button still dismisses the
                // dialog.
                if (actionCallback != null) {
                    actionCallback.onCancel();
                }

                // Dismissing runs onDismiss, so a registered callback receives onCancel followed
                // by onDialogDismiss.
                BiometricPromptDialog.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs on every dismissal, including the cancel button and state 4.
        if (actionCallback != null) {
            actionCallback.onDialogDismiss();
        }
    }

    /**
     * @param state 1 normal, 2 failed, 3 error, 4 succeeded
     */
    public void showState(int state) {
        // Any exception, such as views or activity not yet set, is printed and swallowed, leaving
        // the display as it was up to the failing step.
        try {
            // Each known state sets a colour and a text and keeps the cancel button visible; for
            // example, showState(2) uses the failed string in the same colour as state 3. Values
            // outside 1–4 change nothing.
            switch (state) {
                case 1:
                    stateText.setTextColor(ContextCompat.getColor(activity, R.color.text_quaternary));
                    stateText.setText(activity.getString(R.string.biometric_dialog_state_normal));
                    cancelButton.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    stateText.setTextColor(ContextCompat.getColor(activity, R.color.text_red));
                    stateText.setText(activity.getString(R.string.biometric_dialog_state_failed));
                    cancelButton.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    stateText.setTextColor(ContextCompat.getColor(activity, R.color.text_red));
                    stateText.setText(activity.getString(R.string.biometric_dialog_state_error));
                    cancelButton.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    stateText.setTextColor(ContextCompat.getColor(activity, R.color.text_green));
                    stateText.setText(activity.getString(R.string.biometric_dialog_state_succeeded));
                    cancelButton.setVisibility(View.VISIBLE);
                    // Success closes the dialog right after the text is set, which triggers
                    // onDialogDismiss on the callback.
                    dismiss();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both onAttach overloads assign activity, so whichever one the framework invokes, showState
     * has the reference afterwards.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Lets the host react to the two ways the prompt ends: the cancel button, and any dismissal.
     */
    public interface OnBiometricPromptDialogActionCallback {
        void onCancel();

        void onDialogDismiss();
    }
}
