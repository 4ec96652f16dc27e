/*
 * Checks that a row's value is at least a bound resolved from minRule, comparing with the row's
 * data type and showing an error toast when the check fails.
 */
package com.lorsavio.form.validator;

import android.text.TextUtils;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowRule;
import com.lorsavio.form.util.ValidationRules;
import com.lorsavio.form.view.FormModuleView;

public class GreaterOrEqualValidator implements RowRule {
    @Override
    public boolean check(FormRow row, String minRule, String maxRule, String message, FormModuleView view) {
        String type = row.getRowInfo().getDataType();
        Object value = row.getValue();
        Object other = ValidationRules.resolveValue(minRule, view);
        Integer compare = ValidationRules.compare(value, other, type);
        // Equality passes and only a negative compare result fails; a null result, when no
        // comparison can be made, is treated as valid.
        boolean isValid = !(compare != null && compare < 0);
        if (!isValid) {
            String msg = TextUtils.isEmpty(message) ? "值必须大于等于" + other : message.replace("${p1}", (String) other);
            CommonTools.showErrorToast(view.getContext(), msg);
        }
        return isValid;
    }
}
