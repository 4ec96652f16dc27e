/*
 * Confirm-button handler for a text-entry dialog: on click it reads the EditText, trims it, hands
 * it to the optional listener, then dismisses the dialog and hides the soft keyboard for the given
 * window.
 */
package com.lorsavio.base.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

final
class ContentConfirmClickListener implements View.OnClickListener {
    final EditText txt_content;
    final CommonTools.OnContentInputListener listener;
    final AlertDialog dialog;
    final Context context;
    final Window window;

    ContentConfirmClickListener(EditText editText, CommonTools.OnContentInputListener onContentInputListener, AlertDialog dialog, Context context, Window window) {
        txt_content = editText;
        listener = onContentInputListener;
        this.dialog = dialog;
        this.context = context;
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        // Trimming turns "  ab " into "ab"; whitespace-only input becomes an empty string, which
        // is still delivered.
        String content = txt_content.getText().toString().trim();
        if (null != listener) {
            listener.confirm(content);
        }
        dialog.dismiss();
        CommonTools.hideSoftInputForWindow(context, window);
    }
}
