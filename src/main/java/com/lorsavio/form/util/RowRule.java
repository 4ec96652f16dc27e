/*
 * A named validation check on a row, registered in ValidationRules.
 */
package com.lorsavio.form.util;

import com.lorsavio.form.view.FormModuleView;

public interface RowRule {
    boolean check(FormRow row,String targetType,String target,String message, FormModuleView formModuleView);
}
