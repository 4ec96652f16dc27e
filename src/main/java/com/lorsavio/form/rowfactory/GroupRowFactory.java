/*
 * RowCreator for group rows: each call makes a new FormGroupRow, passes it the form view and row
 * description through setData, and returns it.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormGroupRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

public class GroupRowFactory implements RowCreator {
    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        Row groupRow = new FormGroupRow();
        groupRow.setData(formView,rowInfo);
        return groupRow;
    }
}
