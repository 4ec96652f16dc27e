/*
 * Debounced click listener that opens its FormSelectView's options picker with a fixed title and
 * list, ignoring clicks while that row's readOnly field is set.
 */
package com.lorsavio.lib.component.view;

import android.app.Activity;
import android.view.View;

import com.lorsavio.base.click.DebouncedClickListener;

import java.util.List;

class OptionsPickerClickListener extends DebouncedClickListener {
    final FormSelectView formSelectView;
    final Activity context;
    final String title;
    final List dataList;

    OptionsPickerClickListener(FormSelectView formSelectView, Activity context, String title, List dataList) {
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
        // A null or empty list makes showOptionsPicker show an error toast instead of the picker.
        formSelectView.showOptionsPicker(context, title, dataList);
    }
}
