package com.lorsavio.form.bean;

/**
 * Config of an "Input" row. itemType picks the keyboard: number, integer, double or textarea
 * (multi-line); anything else is plain text.
 */
public class FormInputRowInfo extends FormBaseRowInfo {
    private String itemType;
    private String placeholder;
    // 最大输入长度，0或负数不限制
    private int maxLength;

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
