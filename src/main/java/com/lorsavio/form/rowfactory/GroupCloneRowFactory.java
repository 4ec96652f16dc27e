/*
 * Builds a new FormGroupCloneRow per create call, binds it to the form view and row description
 * with setData, then returns it as a FormRow.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormGroupCloneRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

public class GroupCloneRowFactory implements RowCreator {

    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        Row row = new FormGroupCloneRow();
        row.setData(formView,rowInfo);
        return row;
    }
}
