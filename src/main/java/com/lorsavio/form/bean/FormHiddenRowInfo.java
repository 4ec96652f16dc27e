package com.lorsavio.form.bean;

/**
 * Config of a "Hidden" row: a value submitted under code without being shown. value is its
 * starting value.
 */
public class FormHiddenRowInfo extends FormBaseRowInfo {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
