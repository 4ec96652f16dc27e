/*
 * Row creator that makes a new TableRow, binds it to the given form view and row info, and returns
 * that bound row to callers.
 */
package com.lorsavio.lib.form.rowfactory;

import com.lorsavio.lib.form.RowCreator;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.row.TableRow;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class TableRowFactory implements RowCreator {

	@Override
	public Row create(FormView formView, AbstractRowInfo rowInfo) {
		TableRow tabRow = new TableRow();
		tabRow.bind(formView, rowInfo);
		return tabRow;
	}

}
