/*
 * Checks the length of a row's text against a numeric limit taken from the rule's value, using the
 * rule's operation and defaulting to "<".
 */
package com.lorsavio.lib.form.validator.rule;

import android.text.TextUtils;

import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.validator.ValidateInfo;
import com.lorsavio.lib.form.validator.ValidateMgr;
import com.lorsavio.lib.form.validator.Validator;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.utils.NumberUtil;

public class LengthValidator implements Validator {

    private ValidateInfo validateInfo;

    @Override
    public String getErrorMessage() {
        String msg = validateInfo.getMessage();
        if(TextUtils.isEmpty(msg)){
            msg = "输入信息的长度超出范围！";
        }
        return msg;
    }

    @Override
    public boolean validate(ValidateInfo validateInfo, FormRow row, FormView view) {
        this.validateInfo = validateInfo;
        boolean flag = true;
        Object value = row.getValue();
        // Unlike the other rules, a missing value fails here rather than passing.
        if(null == value){
            flag = false;
            return flag;
        }
        String text = value.toString();
        double count1 = text.length();
        String strCount2 = validateInfo.getValue();
        double count2 = NumberUtil.parseDouble(strCount2);
        String operation = validateInfo.getOperation();
        // Example: text "abcd" has length 4; with value "5" and no operation, compare("<", 4, 5)
        // is true, while "abcde" (length 5) fails.
        if(TextUtils.isEmpty(operation)){
            operation = "<";
        }
        flag = ValidateMgr.compare(operation, count1, count2);
        return flag;
    }
}
