/*
 * Row creator that makes a new StartEndDateRow, binds it to the given form view and row info, and
 * returns it as this factory's row for the caller.
 */
package com.lorsavio.lib.form.rowfactory;

import com.lorsavio.lib.form.RowCreator;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.row.StartEndDateRow;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class ImageRowFactory implements RowCreator {

    @Override
    public Row create(FormView formView, AbstractRowInfo rowInfo) {
        StartEndDateRow editTextRow = new StartEndDateRow();
        editTextRow.bind(formView, rowInfo);
        return editTextRow;
    }

}
