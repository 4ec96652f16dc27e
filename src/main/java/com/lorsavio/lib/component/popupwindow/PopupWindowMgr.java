package com.lorsavio.lib.component.popupwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows a PopupContentProvider's view as a dialog for a PopupFrame.
 */
public class PopupWindowMgr {

    /**
     * Nothing is shown when the frame is not valid or its activity is finishing. The frame's
     * dismiss() is called when the dialog closes. Returns the dialog, or null when none was shown.
     */
    public static AlertDialog show(final PopupFrame popupFrame, PopupContentProvider provider) {
        if (popupFrame == null || provider == null || !popupFrame.isValid()) {
            return null;
        }
        Context context = popupFrame.getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        provider.bindDialog(dialog, popupFrame);
        View contentView = provider.createContentView();
        dialog.setView(contentView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                popupFrame.dismiss();
            }
        });
        dialog.show();

        try {
            // The content views hold text inputs: let them take focus and raise the keyboard.
            Window window = dialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return dialog;
    }
}
