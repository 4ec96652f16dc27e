/*
 * RowCreator for input rows: a new FormInputRow is made per call, bound to the form view and row
 * description by setData, and then returned.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormInputRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

public class InputRowFactory implements RowCreator {
    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        Row inputRow = new FormInputRow();
        inputRow.setData(formView,rowInfo);
        return inputRow;
    }
}
