package com.lorsavio.html.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * The argument text of a bridge call (__Native__.invoke(module, method, json)), read with
 * fastjson: {"callbackId": id the answer goes back to, "params": {...the method's arguments}}.
 */
public class JSParam {

    private String callbackId;
    private JSONObject params;

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }
}
