/*
 * Row creator that makes a new SingleOrMultiRadioRow, binds it to the given form view and row
 * info, and returns the bound row to the caller for display.
 */
package com.lorsavio.lib.form.rowfactory;

import com.lorsavio.lib.form.RowCreator;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.row.SingleOrMultiRadioRow;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class SingleOrMultiRadioRowFactory implements RowCreator {

	@Override
	public Row create(FormView formView, AbstractRowInfo rowInfo) {
		SingleOrMultiRadioRow radioRow = new SingleOrMultiRadioRow();
		radioRow.bind(formView, rowInfo);
		return radioRow;
	}

}
