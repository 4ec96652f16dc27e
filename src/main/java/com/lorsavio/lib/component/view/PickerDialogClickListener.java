/*
 * Debounced click listener that shows its FormSelectView's options wheel with the stored title and
 * list, and does nothing while that row is read-only.
 */
package com.lorsavio.lib.component.view;

import android.app.Activity;
import android.view.View;

import com.lorsavio.base.click.DebouncedClickListener;

import java.util.List;

class PickerDialogClickListener extends DebouncedClickListener {
    final FormSelectView formSelectView;
    final Activity context;
    final String title;
    final List dataList;

    PickerDialogClickListener(FormSelectView formSelectView, Activity context, String title, List dataList) {
        super();
        this.formSelectView = formSelectView;
        this.context = context;
        this.title = title;
        this.dataList = dataList;
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (formSelectView.readOnly) {
            return;
        }
        // The row keeps the chosen string as both value and shown text. An empty list only shows
        // an error toast.
        formSelectView.showOptionsPicker(context, title, dataList);
    }
}
