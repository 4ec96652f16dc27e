package com.lorsavio.form.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Config of a "Group" row (a titled block of rows) and of a "GroupClone" row (a block the user
 * can repeat). subRows are the row definitions inside the block.
 */
public class FormGroupInfo extends FormBaseRowInfo {
    private List<JSONObject> subRows;

    public List<JSONObject> getSubRows() {
        return subRows;
    }

    public void setSubRows(List<JSONObject> subRows) {
        this.subRows = subRows;
    }
}
