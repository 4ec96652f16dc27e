/*
 * Row creator that makes a new EmpSelectViewRow, binds it to the given form view and row info, and
 * returns that bound row to the caller.
 */
package com.lorsavio.lib.form.rowfactory;

import com.lorsavio.lib.form.RowCreator;
import com.lorsavio.lib.form.row.EmpSelectViewRow;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class EmpSelectViewRowFactory implements RowCreator {

    @Override
    public Row create(FormView formView, AbstractRowInfo rowInfo) {
        EmpSelectViewRow listRow = new EmpSelectViewRow();
        listRow.bind(formView, rowInfo);
        return listRow;
    }

}
