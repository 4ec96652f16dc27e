/*
 * RowCreator that builds a new FormSelectInputRow per call, hands it the owning form view and row
 * description through setData, and returns it as a FormRow.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormSelectInputRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

public class SelectInputRowFactory implements RowCreator {
    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        Row selectInputRow = new FormSelectInputRow();
        selectInputRow.setData(formView,rowInfo);
        return selectInputRow;

    }
}
