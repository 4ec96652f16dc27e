/*
 * Builds a prompt dialog entirely in code, without a layout file. The private constructor calls
 * initViews, which stacks a title, a message and a right-aligned button bar in a vertical panel
 * and keeps the four views in fields. Builder.create then fills only the parts that were given and
 * makes them visible. bindButton links each visible button to its listener. The dialog has to be
 * built through the Builder, since the constructor is private.
 */
package com.lorsavio.base.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Prompt / confirm dialog with an optional title, a message and one or two buttons. Unlike
 * AlertDialog, a button click does not dismiss the dialog by itself: the button's listener decides
 * (CommonTools passes autoDismiss for that). A button without a listener just dismisses.
 */
public class PromptDialog extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private Button negativeButton;
    private Button positiveButton;

    private PromptDialog(Context context) {
        super(context);
        // This must come before setContentView in initViews, because a window feature cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(context);
    }

    private void initViews(Context context) {
        // Sizes are given in dp and converted to pixels; at density 2.0, for example, 20 dp
        // becomes 40 px.
        int padding = dp(context, 20);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is 8 dp rather than 20, so the button bar sits closer to the lower
        // edge than the text does to the top.
        root.setPadding(padding, padding, padding, dp(context, 8));
        root.setMinimumWidth(dp(context, 280));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        // Every part starts as GONE, so a part that is never set takes up no space. create reveals
        // only the title, message and buttons that were supplied.
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setVisibility(View.GONE);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(context, 12);
        root.addView(messageView, messageParams);

        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        // END right-aligns the buttons in left-to-right layouts, so they gather at the trailing
        // edge however many are shown.
        buttonBar.setGravity(Gravity.END);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barParams.topMargin = dp(context, 16);
        root.addView(buttonBar, barParams);

        // Cancel sits left of OK.
        negativeButton = new Button(context);
        negativeButton.setVisibility(View.GONE);
        buttonBar.addView(negativeButton);
        positiveButton = new Button(context);
        positiveButton.setVisibility(View.GONE);
        buttonBar.addView(positiveButton);

        setContentView(root);
    }

    /**
     * applyDimension multiplies by the screen density and the cast drops the fraction; for
     * example, 20 dp at density 2.75 gives 55.0, which becomes 55, and 8 dp at 1.5 gives 12.
     */
    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Only null text leaves the button hidden; an empty string still shows an empty button. The
     * listener receives which, so one listener can serve both buttons.
     */
    private void bindButton(Button button, CharSequence text, final DialogInterface.OnClickListener listener,
                            final int which) {
        if (text == null) {
            return;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The dialog is passed as the DialogInterface, so the listener can dismiss it
                    // or leave it open.
                    listener.onClick(PromptDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }

    /**
     * Collects the parts of a PromptDialog; {@link #create()} builds it.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        /**
         * Dialogs are cancelable unless the caller turns this off.
         */
        private boolean cancelable = true;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Applies to the back key and to touches outside the dialog.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        public PromptDialog create() {
            PromptDialog dialog = new PromptDialog(context);
            // isEmpty treats both null and "" as absent here. That differs from buttons, which are
            // shown for any non-null text.
            if (!TextUtils.isEmpty(title)) {
                dialog.titleView.setText(title);
                dialog.titleView.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(message)) {
                dialog.messageView.setText(message);
                dialog.messageView.setVisibility(View.VISIBLE);
            }
            // The order of these calls does not matter for placement; initViews has already put
            // the cancel button left of OK.
            dialog.bindButton(dialog.negativeButton, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.bindButton(dialog.positiveButton, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            dialog.setCancelable(cancelable);
            // A single flag controls both ways of cancelling, so a dialog that ignores the back
            // key also ignores outside touches.
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setOnDismissListener(onDismissListener);
            return dialog;
        }
    }
}
