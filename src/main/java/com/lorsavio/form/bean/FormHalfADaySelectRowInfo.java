package com.lorsavio.form.bean;

/**
 * Config of a "HalfADaySelectView" row: a day plus a half-day item. halfADayItems is the items
 * joined by commas (default 上午,下午); with ignoreHalfValue only the day is picked and
 * submitted.
 */
public class FormHalfADaySelectRowInfo extends FormBaseRowInfo {
    private String placeholder;
    private String halfADayItems;
    private boolean ignoreHalfValue;

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getHalfADayItems() {
        return halfADayItems;
    }

    public void setHalfADayItems(String halfADayItems) {
        this.halfADayItems = halfADayItems;
    }

    public boolean isIgnoreHalfValue() {
        return ignoreHalfValue;
    }

    public void setIgnoreHalfValue(boolean ignoreHalfValue) {
        this.ignoreHalfValue = ignoreHalfValue;
    }
}
