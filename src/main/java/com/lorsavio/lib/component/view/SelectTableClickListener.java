/*
 * Debounced click listener that opens the table selection screen for its FormSelectView with
 * stored table, key, condition and title values, and does nothing while that row is read-only.
 */
package com.lorsavio.lib.component.view;

import android.app.Activity;
import android.view.View;

import com.lorsavio.base.click.DebouncedClickListener;

class SelectTableClickListener extends DebouncedClickListener {
    final FormSelectView formSelectView;
    final Activity context;
    final String tableName;
    final String idKey;
    final String nameKey;
    final String condition;
    final Integer requestCode;
    final String title;

    SelectTableClickListener(FormSelectView formSelectView, Activity context, String tableName, String idKey, String nameKey, String condition, Integer requestCode, String title) {
        super();
        this.formSelectView = formSelectView;
        this.context = context;
        this.tableName = tableName;
        this.idKey = idKey;
        this.nameKey = nameKey;
        this.condition = condition;
        this.requestCode = requestCode;
        this.title = title;
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (formSelectView.readOnly) {
            return;
        }
        // startSelect passes isGetDetail as false and records the request code on the row. The
        // Integer field is unboxed here, so it must not be null.
        formSelectView.startSelect(context, tableName, idKey, nameKey, condition, requestCode, title);
    }
}
