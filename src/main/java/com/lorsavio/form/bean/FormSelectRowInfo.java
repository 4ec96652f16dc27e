package com.lorsavio.form.bean;

/**
 * Config of a "Select" row. optionDataType "RemoteQuery" picks from a remote query named by
 * dataSource; otherwise the choices are items, given as a list or as JSON array text such as
 * ["A","B"].
 */
public class FormSelectRowInfo extends FormBaseRowInfo {
    private String optionDataType;
    private Object items;
    private String dataSource;
    private String placeholder;
    // 是否允许输入选项以外的值
    private boolean canInputNew;

    public String getOptionDataType() {
        return optionDataType;
    }

    public void setOptionDataType(String optionDataType) {
        this.optionDataType = optionDataType;
    }

    public Object getItems() {
        return items;
    }

    public void setItems(Object items) {
        this.items = items;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isCanInputNew() {
        return canInputNew;
    }

    public void setCanInputNew(boolean canInputNew) {
        this.canInputNew = canInputNew;
    }
}
