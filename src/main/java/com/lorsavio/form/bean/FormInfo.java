package com.lorsavio.form.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * One server-configured form: the row definitions in display order (each a JSON object with at
 * least "type" and "code", read by FormRowFactory.parseRowInfo) and the validation rules keyed by
 * row code, each an array of {fn, p1, p2, message}.
 */
public class FormInfo {
    private List<JSONObject> rows;
    private JSONObject rules;

    public List<JSONObject> getRows() {
        return rows;
    }

    public void setRows(List<JSONObject> rows) {
        this.rows = rows;
    }

    public JSONObject getRules() {
        return rules;
    }

    public void setRules(JSONObject rules) {
        this.rules = rules;
    }
}
