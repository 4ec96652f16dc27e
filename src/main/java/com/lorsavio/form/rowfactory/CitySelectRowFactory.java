/*
 * RowCreator that makes a new FormCitySelectRow on each call, passes it the owning form view and
 * row description through setData, and returns it as a FormRow.
 */
package com.lorsavio.form.rowfactory;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.row.FormCitySelectRow;
import com.lorsavio.form.row.Row;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowCreator;
import com.lorsavio.form.view.FormModuleView;

/**
 * 省市
 */
public class CitySelectRowFactory implements RowCreator {
    @Override
    public FormRow create(FormModuleView formView, FormBaseRowInfo rowInfo) {
        Row citySelectRow = new FormCitySelectRow();
        citySelectRow.setData(formView,rowInfo);
        return citySelectRow;
    }
}
