/*
 * Checks that a row's text is at least as long as the limit parsed from minRule, and shows an
 * error toast when it is shorter.
 */
package com.lorsavio.form.validator;

import android.text.TextUtils;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.form.util.FormRow;
import com.lorsavio.form.util.RowRule;
import com.lorsavio.form.view.FormModuleView;
import com.lorsavio.utils.NumberUtil;

public class MinLengthValidator implements RowRule {
    @Override
    public boolean check(FormRow row, String minRule, String maxRule, String message, FormModuleView view) {
        row.getRowInfo();
        Object value = row.getValue();
        int min = NumberUtil.parseInt(minRule);
        // A null value counts as length 0, so it fails for any limit above zero. Example: with
        // limit 3, "ab" has length 2 and fails.
        boolean isValid = !(value == null ? min > 0 : ((String) value).length() < min);
        if(!isValid){
            String msg = TextUtils.isEmpty(message) ? "可输入最小长度为" + min : message.replace("${p1}", String.valueOf(min));
            CommonTools.showErrorToast(view.getContext(), msg);
        }
        return isValid;
    }
}
