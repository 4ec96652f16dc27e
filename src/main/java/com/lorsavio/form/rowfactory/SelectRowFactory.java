/*
 * RowCreator for select rows: every call makes a new FormSelectRow, binds the form view and row
 * description through setData, and returns the row.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormSelectRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

public class SelectRowFactory implements RowCreator {
    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        Row selectRow = new FormSelectRow();
        selectRow.setData(formView,rowInfo);
        return selectRow;

    }
}
