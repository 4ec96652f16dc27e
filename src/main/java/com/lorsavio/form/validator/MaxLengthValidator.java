/*
 * Checks that a row's text is no longer than the limit parsed from minRule, and shows an error
 * toast when it is longer.
 */
package com.lorsavio.form.validator;

import android.text.TextUtils;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowRule;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.utils.NumberUtil;

public class MaxLengthValidator implements RowRule {
    @Override
    public boolean check(FormRow row, String minRule, String maxRule, String message, FormModuleView view) {
        row.getRowInfo();
        Object value = row.getValue();
        int max = NumberUtil.parseInt(minRule);
        // A null value counts as length 0, so it fails only for a negative limit. Example: with
        // limit 4, "hello" has length 5 and fails.
        boolean isValid = !(value == null ? 0 > max : ((String) value).length() > max);
        if(!isValid){
            String msg = TextUtils.isEmpty(message) ? "可输入最大长度为" + max : message.replace("${p1}", String.valueOf(max));
            CommonTools.showErrorToast(view.getContext(), msg);
        }
        return isValid;
    }
}
