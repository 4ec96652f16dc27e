/*
 * Builds a fresh FormDateRow on each create call, hands it the form view and row description via
 * setData, and returns that row to the caller.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormDateRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

public class DateRowFactory implements RowCreator {

    @Override
    public FormRow create(FormModuleView formView,FormBaseRowInfo rowInfo) {

        Row dateRow = new FormDateRow();
        dateRow.setData(formView,rowInfo);
        return dateRow;

    }
}
