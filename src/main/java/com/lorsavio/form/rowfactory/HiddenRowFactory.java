/*
 * Each create call makes a new FormHiddenRow, gives it the owning form view and its row
 * description through setData, and returns it to the caller.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormHiddenRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

/**
 * 隐藏字段工厂
 */

public class HiddenRowFactory implements RowCreator {

    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        Row hiddenRow = new FormHiddenRow();
        hiddenRow.setData(formView,rowInfo);
        return hiddenRow;
    }
}
