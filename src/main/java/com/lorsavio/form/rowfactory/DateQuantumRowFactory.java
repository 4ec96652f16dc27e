/*
 * RowCreator that returns a newly built FormDateQuantumRow for every call, after setData has given
 * it the form view and the row description it renders.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormDateQuantumRow;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

/**
 * 时间区间
 */
public class DateQuantumRowFactory implements RowCreator {
    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        FormDateQuantumRow dateQuantumRow = new FormDateQuantumRow();
        dateQuantumRow.setData(formView,rowInfo);
        return dateQuantumRow;
    }
}
