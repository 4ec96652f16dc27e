package com.lorsavio.yum.bean;

import java.io.Serializable;

/**
 * Row config of a YumCustomSelectInputView, read from the form's row JSON. itemType picks the item
 * view ("lightbox", "envelop", else counter); items and items2 hold the option lists, either as a
 * List or as a String with a JSON array or comma-separated values.
 */
public class YumCustomSelectInputRowInfo implements Serializable {

    private String code;
    private String label;
    private String labelHint;
    private String labelSelect;
    private String labelInput;
    private String itemType;
    private boolean readonly;
    private Object items;
    private Object items2;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabelHint() {
        return labelHint;
    }

    public void setLabelHint(String labelHint) {
        this.labelHint = labelHint;
    }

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

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public Object getItems() {
        return items;
    }

    public void setItems(Object items) {
        this.items = items;
    }

    public Object getItems2() {
        return items2;
    }

    public void setItems2(Object items2) {
        this.items2 = items2;
    }
}
