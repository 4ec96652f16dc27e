/*
 * Checks that a row's value does not exceed a bound resolved from minRule, compared by the row's
 * data type, and shows an error toast when it does.
 */
package com.lorsavio.form.validator;

import android.text.TextUtils;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowRule;
import com.lorsavio.form.util.ValidationRules;
import com.lorsavio.form.view.FormModuleView;

public class LessOrEqualValidator implements RowRule {
    @Override
    public boolean check(FormRow row, String minRule, String maxRule, String message, FormModuleView view) {
        String type = row.getRowInfo().getDataType();
        Object value = row.getValue();
        Object other = ValidationRules.resolveValue(minRule, view);
        Integer compare = ValidationRules.compare(value, other, type);
        // Only a positive compare result fails, so a value equal to the bound passes; a null
        // result is also treated as valid.
        boolean isValid = !(compare != null && compare > 0);
        if (!isValid) {
            String msg = TextUtils.isEmpty(message) ? "值必须小于等于" + other : message.replace("${p1}", (String) other);
            CommonTools.showErrorToast(view.getContext(), msg);
        }
        return isValid;
    }
}
