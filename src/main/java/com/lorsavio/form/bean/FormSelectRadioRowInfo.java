package com.lorsavio.form.bean;

/**
 * Config of a "SelectRadio" row: check boxes for items (a list or JSON array text). itemType
 * "multiple" allows several choices, submitted joined by commas; otherwise one.
 */
public class FormSelectRadioRowInfo extends FormBaseRowInfo {
    private String itemType;
    private Object items;

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Object getItems() {
        return items;
    }

    public void setItems(Object items) {
        this.items = items;
    }
}
