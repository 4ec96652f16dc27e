/*
 * Each create call yields a new FormSelectRadioRow, which setData binds to the form view and row
 * description before it is returned to the caller.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormSelectRadioRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

/**
 * 单选
 */
public class SelectRadioRowFactory implements RowCreator {
    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {

        Row selectRadioRow = new FormSelectRadioRow();
        selectRadioRow.setData(formView,rowInfo);
        return selectRadioRow;

    }
}
