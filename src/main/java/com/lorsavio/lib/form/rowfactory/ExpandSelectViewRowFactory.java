/*
 * Row creator that makes a new ExpandSelectViewRow, binds it to the given form view and row info,
 * and returns the bound row to the caller.
 */
package com.lorsavio.lib.form.rowfactory;

import com.lorsavio.lib.form.RowCreator;
import com.lorsavio.lib.form.row.ExpandSelectViewRow;
import com.lorsavio.lib.form.row.Row;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

public class ExpandSelectViewRowFactory implements RowCreator {

	@Override
	public Row create(FormView formView, AbstractRowInfo rowInfo) {
		ExpandSelectViewRow listRow =new ExpandSelectViewRow();
		listRow.bind(formView,rowInfo);
		return listRow;
	}

}
