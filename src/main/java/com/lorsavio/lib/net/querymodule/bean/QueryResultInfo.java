package com.lorsavio.lib.net.querymodule.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Results of a query answer as JSON text per query key. The fetch methods read the result of the
 * unique key: list forms give an empty list when there is no result, single-record forms give
 * null; a single-record form of an array answer is its first row.
 */
public class QueryResultInfo {
    private final Map<String, String> results = new HashMap<>();
    private String uniqueKey;

    public void putResult(String key, String result) {
        results.put(key, result);
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    private String uniqueResult() {
        return uniqueKey == null ? null : results.get(uniqueKey);
    }

    public JSONObject fetchJsonResult() {
        String text = uniqueResult();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Object parsed = JSON.parse(text);
        if (parsed instanceof JSONArray) {
            JSONArray array = (JSONArray) parsed;
            return array.isEmpty() ? null : array.getJSONObject(0);
        }
        return parsed instanceof JSONObject ? (JSONObject) parsed : null;
    }

    public JSONArray fetchJsonArrayResult() {
        String text = uniqueResult();
        if (TextUtils.isEmpty(text)) {
            return new JSONArray();
        }
        Object parsed = JSON.parse(text);
        if (parsed instanceof JSONArray) {
            return (JSONArray) parsed;
        }
        JSONArray array = new JSONArray();
        if (parsed instanceof JSONObject) {
            array.add(parsed);
        }
        return array;
    }

    public List<JSONObject> fetchJsonListResult() {
        JSONArray array = fetchJsonArrayResult();
        List<JSONObject> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    public <T> List<T> fetchArrayResult(Class<T> clazz) {
        return fetchJsonArrayResult().toJavaList(clazz);
    }

    /**
     * The single record with every value as text (null values stay null).
     */
    public Map<String, String> fetchMapResult() {
        JSONObject object = fetchJsonResult();
        return object == null ? null : toStringMap(object);
    }

    public List<Map<String, String>> fetchListMapResult() {
        List<Map<String, String>> list = new ArrayList<>();
        for (JSONObject object : fetchJsonListResult()) {
            list.add(toStringMap(object));
        }
        return list;
    }

    private static Map<String, String> toStringMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            for (String key : object.keySet()) {
                map.put(key, object.getString(key));
            }
        }
        return map;
    }
}
