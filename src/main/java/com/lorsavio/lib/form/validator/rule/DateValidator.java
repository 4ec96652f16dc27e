/*
 * Checks a row's date text against either a constant date or another row's value, using the rule's
 * param as the date pattern for both sides. Both dates become epoch milliseconds and are handed to
 * ValidateMgr.compare with the rule's operation.
 */
package com.lorsavio.lib.form.validator.rule;

import android.text.TextUtils;

import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.validator.ValidateInfo;
import com.lorsavio.lib.form.validator.ValidateMgr;
import com.lorsavio.lib.form.validator.Validator;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.utils.DateUtil;

import java.util.Date;

/**
 * 日期比较
 */
public class DateValidator implements Validator{

    /**
     * Stored by validate so that getErrorMessage can read the rule's custom message; validate must
     * run first.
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
        String format = validateInfo.getParam();
        Object value = row.getValue();
        // An empty row passes, so date rules only constrain values that have been filled in.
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
                // A comparison row that exists but holds no value also passes, since there is
                // nothing to compare against.
                if(null == value1){
                    flag = true;
                    return flag;
                }
                target = value1.toString();
            }
        }
        Date date1 = DateUtil.parseWithPattern(source, format);
        Date date2 = DateUtil.parseWithPattern(target, format);
        // If either side does not parse to a Date the rule fails; with no operation set, compare
        // also returns false.
        if(null != date1 && null != date2){
            double value1 = date1.getTime();
            double value2 = date2.getTime();
            String operation = validateInfo.getOperation();
            flag = ValidateMgr.compare(operation, value1, value2);
        }else{
            flag = false;
        }
        return flag;
    }
}
