/*
 * Wraps a FormCitySelectView as a form row. createView builds the view, copies label, required and
 * read-only from the row config when there is one, and tells the form this row's key after every
 * picked address. clear empties the view's content.
 */
package com.lorsavio.form.row;

import android.content.Context;
import android.view.View;

import com.lorsavio.form.view.FormCitySelectView;

/**
 * "AddressView" row: province, city, district and street picked from the bundled address data,
 * submitted as one text.
 */
public class FormCitySelectRow extends Row {
    private FormCitySelectView view;

    @Override
    public View createView(Context context) {
        view = new FormCitySelectView(context);
        if (rowInfo != null) {
            view.setLabel(rowInfo.getLabel());
            view.setRequired(rowInfo.isRequired());
            view.setReadOnly(rowInfo.isReadonly());
        }
        view.setListener(new FormCitySelectView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String addr) {
                formView.notifyValueChanged(key);
            }
        });
        return view;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void clear() {
        // clear relies on createView having run, since view is only assigned there.
        view.setContent(null);
    }
}
