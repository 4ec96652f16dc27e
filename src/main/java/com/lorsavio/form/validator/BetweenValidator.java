/*
 * Checks that a row's value lies between two bounds, each resolved from its rule text through
 * ValidationRules and compared using the row's data type; a failure shows an error toast.
 */
package com.lorsavio.form.validator;

import android.text.TextUtils;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowRule;
import com.lorsavio.form.util.ValidationRules;
import com.lorsavio.form.view.FormModuleView;

public class BetweenValidator implements RowRule {
    @Override
    public boolean check(FormRow row, String minRule, String maxRule, String message, FormModuleView view) {
        String type = row.getRowInfo().getDataType();
        Object value = row.getValue();
        Object min = ValidationRules.resolveValue(minRule, view);
        Object max = ValidationRules.resolveValue(maxRule, view);
        Integer minCompare = ValidationRules.compare(value, min, type);
        Integer maxCompare = ValidationRules.compare(value, max, type);
        // Rejects only when both comparisons return a result and the value falls below min or
        // above max; if either compare returns null, the value passes. Example: -1 against min
        // fails.
        boolean isValid = !(minCompare != null && maxCompare != null && (minCompare < 0 || maxCompare > 0));
        if (!isValid) {
            // A custom message has ${p1} and ${p2} replaced by the resolved min and max bounds.
            String msg = TextUtils.isEmpty(message) ? "值必须在" + min + "和" + max + "之间" : message.replace("${p1}", (String) min).replace("${p2}", (String) max);
            CommonTools.showErrorToast(view.getContext(), msg);
        }
        return isValid;
    }
}
