/*
 * Builds a FormRow for one row type; FormRowFactory registers creators by type.
 */
package com.lorsavio.form.util;

import com.lorsavio.form.bean.FormBaseRowInfo;
import com.lorsavio.form.view.FormModuleView;

public interface RowCreator {
    FormRow create(FormModuleView fmv, FormBaseRowInfo row);
}
