package com.lorsavio.form.bean;

/**
 * Config of a "Date" row. itemType: time (date and time), year-month, hour-minute, short-date
 * (submitted as yyyyMMdd); anything else is a day. daySpan "min,max" limits the pick to days
 * relative to today (-999 / 999 leave that side open).
 */
public class FormDateRowInfo extends FormBaseRowInfo {
    private String itemType;
    private String placeholder;
    private String daySpan;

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

    public String getDaySpan() {
        return daySpan;
    }

    public void setDaySpan(String daySpan) {
        this.daySpan = daySpan;
    }
}
