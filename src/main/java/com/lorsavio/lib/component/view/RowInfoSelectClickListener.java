/*
 * Debounced click listener that starts the configured selection activity for its FormSelectView,
 * and does nothing while that row is read-only.
 */
package com.lorsavio.lib.component.view;

import android.app.Activity;
import android.view.View;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.lib.form.rowinfo.SelectViewRowInfo;

class RowInfoSelectClickListener extends DebouncedClickListener {
    final FormSelectView formSelectView;
    final Activity context;
    final SelectViewRowInfo rowInfo;
    final int requestCode;

    RowInfoSelectClickListener(FormSelectView formSelectView, Activity context, SelectViewRowInfo rowInfo, int requestCode) {
        super();
        this.formSelectView = formSelectView;
        this.context = context;
        this.rowInfo = rowInfo;
        this.requestCode = requestCode;
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (formSelectView.readOnly) {
            return;
        }
        // startSelectForResult stores the request code on the row before launching, so the
        // returned result can be matched. A null rowInfo launches nothing.
        formSelectView.startSelectForResult(context, rowInfo, requestCode);
    }
}
