/*
 * Reads JSON from raw resources. readRaw opens a resource by id and reads it fully as UTF-8,
 * loadJson and loadJsonArray parse that text, and the getString pair looks up one key, resolving
 * the default config resource by name when no id is given. Every failure maps to the caller's
 * default, to null or to an empty array, and each lookup reopens and reparses the resource.
 */
package com.lorsavio.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;

/**
 * 读取 res/raw 下的 JSON 配置。键值配置默认在 raw 资源 config（R.raw.config）中，
 * 内容为一个 JSON 对象，如 {"prop_baseurl_key": "http://host:port/", "prop_upgrade_version_url": "..."}。
 * 每次调用都重新读取资源，不做缓存。
 */
public class RawJsonLoader {
    /** 默认键值配置的 raw 资源名。 */
    private static final String CONFIG_RAW_NAME = "config";

    /**
     * 从默认配置 raw/config 读取 key 的文本值；资源或键不存在、值为 null 时返回 defValue。
     */
    public static String getString(Context context, String key, String defValue) {
        if (context == null) {
            return defValue;
        }
        // getIdentifier resolves the resource by name at runtime and returns 0 when the package
        // has none.
        int rawId = context.getResources().getIdentifier(CONFIG_RAW_NAME, "raw", context.getPackageName());
        if (rawId == 0) {
            DebugLog.logError("RawJsonLoader", "raw resource not found: " + CONFIG_RAW_NAME);
            return defValue;
        }
        return getString(context, rawId, key, defValue);
    }

    /**
     * 从 raw 资源 rawId（JSON 对象）读取 key 的文本值；资源或键不存在、值为 null 时返回 defValue。
     */
    public static String getString(Context context, int rawId, String key, String defValue) {
        JSONObject config = loadJson(context, rawId);
        if (config == null || key == null) {
            return defValue;
        }
        // fastjson's getString turns non-string values into text, so a number 8080 comes back as
        // "8080".
        String value = config.getString(key);
        return value == null ? defValue : value;
    }

    /**
     * 把 raw 资源 rawId 解析为 JSON 对象；资源不存在、为空或不是 JSON 对象时返回 null。
     */
    public static JSONObject loadJson(Context context, int rawId) {
        String text = readRaw(context, rawId);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // Any RuntimeException from the parser becomes null, which covers malformed text.
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            DebugLog.logException("RawJsonLoader", "raw resource is not a JSON object: " + rawId, e);
            return null;
        }
    }

    /**
     * 把 raw 资源 rawId 解析为 JSON 数组；资源不存在、为空或不是 JSON 数组时返回空数组。
     */
    public static JSONArray loadJsonArray(Context context, int rawId) {
        String text = readRaw(context, rawId);
        if (TextUtils.isEmpty(text)) {
            return new JSONArray();
        }
        try {
            JSONArray array = JSON.parseArray(text);
            return array == null ? new JSONArray() : array;
        } catch (RuntimeException e) {
            DebugLog.logException("RawJsonLoader", "raw resource is not a JSON array: " + rawId, e);
            return new JSONArray();
        }
    }

    private static String readRaw(Context context, int rawId) {
        // rawId 0 is what getIdentifier returns for a missing name, so it is treated as absent
        // without touching Resources.
        if (context == null || rawId == 0) {
            return null;
        }
        InputStream in;
        try {
            in = context.getResources().openRawResource(rawId);
        } catch (Resources.NotFoundException e) {
            DebugLog.logError("RawJsonLoader", "raw resource not found: " + rawId);
            return null;
        }
        // readString reads the stream as UTF-8 and closes it, including on failure.
        return FileUtil.readString(in);
    }
}
