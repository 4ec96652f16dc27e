package com.lorsavio.lib.form.validator;

import java.io.Serializable;

/**
 * One check on a row's value: its type, the operator, the constant value or the key of the row
 * to compare with, an extra parameter (the date pattern for Datetime) and the message shown when
 * the check fails.
 */
public class ValidateInfo implements Serializable {
    private static final long serialVersionUID = -2694508921703146395L;

    private ValidateType type;
    //比较符：>=、<=、=、>、<
    private String operation;
    //常量值，或正则表达式
    private String value;
    //比较的另一个控件的key
    private String key;
    private String param;
    private String message;

    public ValidateType getType() {
        return type;
    }

    public void setType(ValidateType type) {
        this.type = type;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
