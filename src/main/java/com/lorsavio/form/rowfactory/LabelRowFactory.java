/*
 * Builds a new FormLabelRow on every create call, passes the form view and row description to it
 * through setData, and returns it as a FormRow.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormLabelRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

/**
 * 标签
 */
public class LabelRowFactory implements RowCreator {
    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        Row labelRow = new FormLabelRow();
        labelRow.setData(formView,rowInfo);
        return labelRow;

    }
}
