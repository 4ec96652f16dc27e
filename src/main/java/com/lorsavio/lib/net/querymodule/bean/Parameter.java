package com.lorsavio.lib.net.querymodule.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A named value the query definition substitutes (key = value). A range picker fills two keys at
 * once: key gets value and key2 gets value2.
 */
public class Parameter extends BaseQueryParam {
    private static final long serialVersionUID = 1L;

    private String key;
    private String key2;

    public Parameter() {
    }

    public Parameter(String key, Object value) {
        this.key = key;
        setValue(value);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        this.key2 = key2;
    }

    /**
     * A parameter's code is its key; not sent separately.
     */
    @Override
    @JSONField(serialize = false, deserialize = false)
    public String getCode() {
        return key;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public void setCode(String code) {
        this.key = code;
    }
}
