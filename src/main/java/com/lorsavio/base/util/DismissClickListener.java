/*
 * Cancel-button handler that dismisses the given dialog and then hides the soft keyboard for its
 * window, without reading input or calling back.
 */
package com.lorsavio.base.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

final
class DismissClickListener implements View.OnClickListener {

    /*package private*/
    final AlertDialog dialog;
    final Context context;
    final Window window;

    DismissClickListener(AlertDialog dialog, Context context, Window window) {
        this.dialog = dialog;
        this.context = context;
        this.window = window;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        CommonTools.hideSoftInputForWindow(context, window);
    }
}
