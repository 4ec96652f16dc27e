/*
 * RowCreator that makes a fresh FormLinkRow for each call, binds it to the form view and row
 * description with setData, and returns that row.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormLinkRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

/**
 * 跳转表单工厂
 */
public class LinkRowFactory implements RowCreator {
    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        Row linkRow = new FormLinkRow();
        linkRow.setData(formView,rowInfo);
        return linkRow;
    }
}
