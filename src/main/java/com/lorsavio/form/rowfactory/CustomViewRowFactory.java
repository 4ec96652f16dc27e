/*
 * RowCreator for custom-view rows: each create call builds a new FormCustomViewRow, binds it to
 * the form view and row description, and returns it.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormCustomViewRow;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

/**
 * 自定义视图
 */
public class CustomViewRowFactory implements RowCreator {

    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        FormCustomViewRow customViewRow = new FormCustomViewRow();
        customViewRow.setData(formView, rowInfo);

        return customViewRow;
    }
}
