/*
 * Row creator that makes a new RemarkRow, binds it to the given form view and row info, and
 * returns it as a Row.
 */
package com.lorsavio.lib.form.rowfactory;

import com.lorsavio.lib.form.RowCreator;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.row.RemarkRow;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class PlainRowFactory implements RowCreator{

	@Override
	public Row create(FormView formView, AbstractRowInfo rowInfo) {
		Row row = new RemarkRow();
		row.bind(formView, rowInfo);
		return row;
	}

}
