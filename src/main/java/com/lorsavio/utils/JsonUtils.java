/*
 * Thin fastjson wrappers that turn objects into JSON text and JSON text back into a bean, a bean
 * list, a JSONObject list or a list of string maps. The list methods return an empty list for
 * blank input, and parseMapList builds on parseObjectList.
 */
package com.lorsavio.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON 工具（基于 fastjson）：对象与 JSON 文本互转，JSON 数组文本转列表。
 */
public class JsonUtils {

    /**
     * 对象（bean、Map、List 等）转为 JSON 文本；null 为 "null"。
     */
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * JSON 对象文本转为 clazz 的实例；null 或空文本返回 null。
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    /**
     * JSON 数组文本转为 clazz 的列表；null 或空文本返回空列表。
     */
    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        List<T> list = JSON.parseArray(json, clazz);
        // Guards against a null result from parseArray so the method never returns null.
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * JSON 数组文本转为 JSONObject 列表，数组里不是对象的元素被跳过；null 或空文本返回空列表（从不返回 null）。
     */
    public static List<JSONObject> parseObjectList(String json) {
        List<JSONObject> result = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return result;
        }
        JSONArray array = JSON.parseArray(json);
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.size(); i++) {
            // Numbers, strings, nested arrays and nulls fail the instanceof check and are dropped,
            // so [{"a":1},2,null] yields one object.
            Object item = array.get(i);
            if (item instanceof JSONObject) {
                result.add((JSONObject) item);
            }
        }
        return result;
    }

    /**
     * JSON 数组文本转为 Map 列表，每个值转为文本（null 值保持 null）；null 或空文本返回空列表。
     */
    public static List<Map<String, String>> parseMapList(String json) {
        List<Map<String, String>> result = new ArrayList<>();
        for (JSONObject item : parseObjectList(json)) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                Object value = entry.getValue();
                // Strings are copied as-is and other values are re-serialized:
                // {"n":1,"o":{"k":2},"s":"x"} gives n = "1", o = "{"k":2}" and s = "x". Entries
                // keep the JSONObject's own iteration order.
                map.put(entry.getKey(), value == null ? null : (value instanceof String ? (String) value : JSON.toJSONString(value)));
            }
            result.add(map);
        }
        return result;
    }
}
