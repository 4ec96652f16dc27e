/*
 * RowCreator that makes a new FormHalfADaySelectRow on each call and configures it with the form
 * view and row description before returning it as a FormRow.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormHalfADaySelectRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

/**
 * 上午/下午
 */
public class HalfADaySelectRowFactory implements RowCreator {
    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        Row halfADayRow = new FormHalfADaySelectRow();
        halfADayRow.setData(formView,rowInfo);
        return halfADayRow;
    }
}
