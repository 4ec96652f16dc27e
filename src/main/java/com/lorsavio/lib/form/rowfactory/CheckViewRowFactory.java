/*
 * Row creator that makes a new CheckViewRow, binds it to the given form view and row info, and
 * returns it ready for createView.
 */
package com.lorsavio.lib.form.rowfactory;

import com.lorsavio.lib.form.RowCreator;
import com.lorsavio.lib.form.row.CheckViewRow;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class CheckViewRowFactory implements RowCreator {

	@Override
	public Row create(FormView formView, AbstractRowInfo rowInfo) {
		CheckViewRow listRow = new CheckViewRow();
		listRow.bind(formView, rowInfo);
		return listRow;
	}

}
