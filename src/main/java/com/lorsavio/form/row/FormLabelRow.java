package com.lorsavio.form.row;

import android.content.Context;
import android.view.View;

import com.lorsavio.form.view.FormLabelView;

/**
 * "Label" row: shows its label as text and submits nothing of its own (the view has no value). A
 * value read under the row code replaces the shown text.
 */
public class FormLabelRow extends Row {
    private FormLabelView view;

    @Override
    public View createView(Context context) {
        view = new FormLabelView(context);
        if (rowInfo != null) {
            view.setLabel(rowInfo.getLabel());
            view.setRequired(rowInfo.isRequired());
        }
        return view;
    }

    @Override
    public View getView() {
        return view;
    }
}
