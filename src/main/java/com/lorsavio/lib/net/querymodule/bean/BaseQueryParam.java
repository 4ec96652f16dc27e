package com.lorsavio.lib.net.querymodule.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * What conditions and parameters of a query have in common: the compared field (code), operator,
 * value type and value(s), plus how the screen fills the value: from a stored DbEditor key
 * (sharedKey), from a value handed in by the caller (receiveKey), or from a view (viewType with
 * its viewParam settings).
 */
public abstract class BaseQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String op;
    private String type;
    private Object value;
    private Object value2;
    private String sharedKey;
    private String receiveKey;
    private String viewType;
    private JSONObject viewParam;

    public abstract String getCode();

    public abstract void setCode(String code);

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue2() {
        return value2;
    }

    public void setValue2(Object value2) {
        this.value2 = value2;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public void setSharedKey(String sharedKey) {
        this.sharedKey = sharedKey;
    }

    /**
     * Named fetch so the key stays out of the JSON sent to the server.
     */
    public String fetchReceiveKey() {
        return receiveKey;
    }

    public void setReceiveKey(String receiveKey) {
        this.receiveKey = receiveKey;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public JSONObject getViewParam() {
        return viewParam;
    }

    public void setViewParam(JSONObject viewParam) {
        this.viewParam = viewParam;
    }

    /**
     * True when no value is set (null or empty text).
     */
    @JSONField(serialize = false)
    public boolean isEmpty() {
        return value == null || TextUtils.isEmpty(value.toString());
    }
}
