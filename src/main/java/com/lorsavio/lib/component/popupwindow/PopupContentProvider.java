package com.lorsavio.lib.component.popupwindow;

import android.app.AlertDialog;
import android.view.View;

/**
 * Supplies the content of a popup shown by PopupWindowMgr. bindDialog is called first, with the
 * dialog and the frame, then createContentView builds the view the dialog shows.
 */
public interface PopupContentProvider {

    void bindDialog(AlertDialog dialog, PopupFrame popupFrame);

    View createContentView();
}
