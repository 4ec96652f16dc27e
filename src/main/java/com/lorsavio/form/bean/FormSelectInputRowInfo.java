package com.lorsavio.form.bean;

/**
 * Config of a "SelectInputView" row: repeated lines of a choice (labelSelect, from items: a list,
 * JSON array text or comma-separated text) plus a text input (labelInput), submitted under code
 * as [{f1, f2}].
 */
public class FormSelectInputRowInfo extends FormBaseRowInfo {
    private String labelSelect;
    private String labelInput;
    private Object items;

    public String getLabelSelect() {
        return labelSelect;
    }

    public void setLabelSelect(String labelSelect) {
        this.labelSelect = labelSelect;
    }

    public String getLabelInput() {
        return labelInput;
    }

    public void setLabelInput(String labelInput) {
        this.labelInput = labelInput;
    }

    public Object getItems() {
        return items;
    }

    public void setItems(Object items) {
        this.items = items;
    }
}
