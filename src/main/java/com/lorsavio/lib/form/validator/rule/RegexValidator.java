/*
 * Passes a row when its whole text matches the regular expression held in the rule's value; empty
 * rows pass.
 */
package com.lorsavio.lib.form.validator.rule;

import android.text.TextUtils;

import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.validator.ValidateInfo;
import com.lorsavio.lib.form.validator.Validator;
import com.lorsavio.lib.form.view.FormView;

public class RegexValidator implements Validator {
    private ValidateInfo validateInfo;
    @Override
    public String getErrorMessage() {
        String msg = validateInfo.getMessage();
        if(TextUtils.isEmpty(msg)){
            msg = "输入的信息不规范！";
        }
        return msg;
    }

    @Override
    public boolean validate(ValidateInfo validateInfo, FormRow row, FormView view) {
        this.validateInfo = validateInfo;
        boolean flag = true;
        Object value = row.getValue();
        if(null == value){
            flag = true;
            return flag;
        }
        String text = value.toString();
        String pattern = validateInfo.getValue();
        // String.matches needs the entire text to match, so "\\d+" accepts "123" but rejects "12a"
        // even though it starts with digits.
        if(!text.matches(pattern)){
            flag = false;
        }
        return flag;
    }
}
