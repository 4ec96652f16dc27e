/*
 * Row creator that makes a new TextBtnRow, binds it to the given form view and row info, and
 * returns the bound row to callers.
 */
package com.lorsavio.lib.form.rowfactory;

import com.lorsavio.lib.form.RowCreator;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.row.TextBtnRow;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class TextBtnRowFactory implements RowCreator {

	@Override
	public Row create(FormView formView, AbstractRowInfo rowInfo) {
		TextBtnRow row =new TextBtnRow();
		row.bind(formView, rowInfo);
		return row;
	}
}
