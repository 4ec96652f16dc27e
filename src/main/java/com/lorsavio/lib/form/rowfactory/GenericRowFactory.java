/*
 * Row creator that makes a new HiddenRow, binds it to the given form view and row info, and
 * returns the bound row.
 */
package com.lorsavio.lib.form.rowfactory;

import com.lorsavio.lib.form.RowCreator;
import com.lorsavio.lib.form.row.HiddenRow;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class GenericRowFactory implements RowCreator {

	@Override
	public Row create(FormView formView, AbstractRowInfo rowInfo) {
		HiddenRow hRow = new HiddenRow();
		hRow.bind(formView, rowInfo);
		return hRow;
	}
	

}
