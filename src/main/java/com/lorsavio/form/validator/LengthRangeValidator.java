/*
 * Checks that a row's text length lies within the inclusive range parsed from minRule and maxRule,
 * showing an error toast when it falls outside.
 */
package com.lorsavio.form.validator;

import android.text.TextUtils;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowRule;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.utils.NumberUtil;

public class LengthRangeValidator implements RowRule {
    @Override
    public boolean check(FormRow row, String minRule, String maxRule, String message, FormModuleView view) {
        row.getRowInfo();
        Object value = row.getValue();
        int min = NumberUtil.parseInt(minRule);
        int max = NumberUtil.parseInt(maxRule);
        boolean isValid;
        if (value == null) {
            // A null value counts as length 0, so it fails only when min is above zero or max is
            // below zero.
            isValid = !(min > 0 || max < 0);
        } else {
            String text = (String) value;
            int len = text.length();
            // Both limits are inclusive. Example: with min 2 and max 5, "abcdef" has length 6,
            // which is above 5, so the check fails.
            isValid = !(len < min || len > max);
        }
        if(!isValid){
            String msg = TextUtils.isEmpty(message) ? "可输入最小长度为" + min+"，最大长度为" + max : message.replace("${p1}", String.valueOf(min)).replace("${p2}", String.valueOf(max));
            CommonTools.showErrorToast(view.getContext(), msg);
        }

        return isValid;
    }
}
