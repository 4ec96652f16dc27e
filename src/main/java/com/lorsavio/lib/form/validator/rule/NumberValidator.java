/*
 * Compares a row's value, as a number, with either a constant from the rule's value or the value
 * of the row named by the rule's key, applying the rule's operation through ValidateMgr.compare.
 */
package com.lorsavio.lib.form.validator.rule;

import android.text.TextUtils;

import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.validator.ValidateInfo;
import com.lorsavio.lib.form.validator.ValidateMgr;
import com.lorsavio.lib.form.validator.Validator;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.utils.NumberUtil;

public class NumberValidator implements Validator {

    /**
     * Kept from the last validate call so that getErrorMessage can return the rule's own message.
     */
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
        // An empty row passes; only entered values are checked.
        if(null == value){
            flag = true;
            return flag;
        }
        String source = value.toString();
        String target = "";
        String ruleKey = validateInfo.getKey();
        if(TextUtils.isEmpty(ruleKey)){
            //没有控件设置，设置的是一个常量值
            target = validateInfo.getValue();
        }
        else{
            //比较的是另一个控件的值
            FormRow rule = view.getRow(ruleKey);
            if(null != rule){
                Object value1 = rule.getValue();
                // If the referenced row exists but is empty, the rule passes as well.
                if(null == value1){
                    flag = true;
                    return flag;
                }
                target = value1.toString();
            }
        }
        // Both sides go through NumberUtil.parseDouble; for example, parsed values 12.5 and 10
        // pass with operation ">" and fail with "<=".
        double value1 = NumberUtil.parseDouble(source);
        double value2 = NumberUtil.parseDouble(target);
        String operation = validateInfo.getOperation();
        flag = ValidateMgr.compare(operation, value1, value2);
        return flag;
    }
}
