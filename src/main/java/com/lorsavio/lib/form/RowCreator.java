package com.lorsavio.lib.form;

import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.view.FormView;

/**
 * Builds the row for one row info; FormRowFactory registers one creator per RowType.
 */
public interface RowCreator {
    /**
     * Returns a new row already bound to the form view and the row info.
     */
    FormRow create(FormView formView, AbstractRowInfo rowInfo);
}
