/*
 * Contract for the rule validators: validate checks one row against a rule, and getErrorMessage
 * then reports the failure text.
 */
package com.lorsavio.lib.form.validator;

import com.lorsavio.lib.form.FormRow;
import com.lorsavio.lib.form.view.FormView;

public interface Validator {
    /**
     * 验证数据
     */
    boolean validate(ValidateInfo validateInfo, FormRow row, FormView view);
    /**
     * 获得错误信息
     *  1)当用户定义错误信息时，返回用户定义
     *  2）当用户没有定义错误信息时，系统生成错误信息
     */
    String getErrorMessage();
}
