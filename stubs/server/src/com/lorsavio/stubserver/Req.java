// Stand-in for the app's backend (the field-sales server the app talks to): one parsed request.
// Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a handler sees: the path (no leading "/"), for platform interfaces the feature code and
 * interface code of {featureCode}/{code}.m, the URL and form parameters, and the JSON the app sent.
 * The app sends JSON either as the body (POST) or as the URL parameter "data" (GET, and also on
 * some POSTs); the body wins when it holds JSON. A form body (the log-in) becomes parameters.
 */
public final class Req {
    public final String method;
    public final String path;
    public final String featureCode;
    public final String code;
    public final Map<String, String> params;
    public final Object json;
    /** The body as sent (text; for a multipart upload, its part headers are readable). */
    public final String body;
    /** The body's bytes as sent (a file upload's content). */
    byte[] raw = new byte[0];
    /** The log-in token the app sends as the "token" header on every call (null when none). */
    String token;

    Req(String method, String path, String rawQuery, String body, String contentType) {
        this.method = method;
        this.path = path;
        this.params = new LinkedHashMap<>();
        this.body = body == null ? "" : body;
        parseForm(rawQuery, params);
        Object parsed = null;
        String b = body == null ? "" : body.trim();
        boolean form = contentType != null && contentType.toLowerCase().contains("x-www-form-urlencoded");
        if (!b.isEmpty() && !form && (b.startsWith("{") || b.startsWith("["))) {
            parsed = parseJson(b);
        } else if (!b.isEmpty() && (form || b.contains("=")) && !multipart(contentType)) {
            parseForm(b, params);
        }
        if (parsed == null && multipart(contentType)) {
            parsed = multipartJson(b);
        }
        if (parsed == null && params.get("data") != null && !params.get("data").isEmpty()) {
            parsed = parseJson(params.get("data"));
        }
        this.json = parsed;
        String fc = null;
        String c = null;
        if (path.endsWith(".m")) {
            String p = path.substring(0, path.length() - 2);
            int slash = p.lastIndexOf('/');
            c = p.substring(slash + 1);
            if (slash > 0) {
                String head = p.substring(0, slash);
                fc = head.substring(head.lastIndexOf('/') + 1);
            }
        }
        this.featureCode = fc;
        this.code = c;
    }

    /** The bytes of the multipart part with this name, or null. */
    public byte[] part(String name) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"[^\n]*\n(?:[^\n]+\n)*?\r?\n").matcher(text);
        if (!m.find()) {
            return null;
        }
        int end = text.indexOf("\r\n--", m.end());
        return text.substring(m.end(), end < 0 ? text.length() : end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static boolean multipart(String contentType) {
        return contentType != null && contentType.toLowerCase().contains("multipart/form-data");
    }

    /** The JSON of a multipart body: the part whose file name is "json" (the IM sends), or null. */
    private static Object multipartJson(String body) {
        Matcher m = Pattern.compile("filename=\"json\"[^\\n]*\\n(?:[^\\n]+\\n)*?\\r?\\n([\\s\\S]*?)\\r?\\n--").matcher(body);
        return m.find() ? parseJson(m.group(1).trim()) : null;
    }

    private static Object parseJson(String text) {
        try {
            return JSON.parse(text, Feature.OrderedField);
        } catch (RuntimeException e) {
            throw ApiException.fail("BAD_JSON", "请求数据格式错误: " + e.getMessage());
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }

    /** The JSON object sent, or an empty object. */
    public JSONObject obj() {
        return json instanceof JSONObject ? (JSONObject) json : new JSONObject(true);
    }

    /** The JSON array sent, or null. */
    public JSONArray arr() {
        return json instanceof JSONArray ? (JSONArray) json : null;
    }

    public String param(String name) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? null : v;
    }

    /** A required parameter: refused with the app-facing message when missing. */
    public String need(String name) {
        String v = param(name);
        if (v == null) {
            throw ApiException.fail("MISSING_PARAM", "缺少参数: " + name);
        }
        return v;
    }

    /** The calling employee: URL emp_guid, else empGuid / emp_guid in the JSON. */
    public String empGuid() {
        String v = param("emp_guid");
        if (v == null) {
            v = nonEmpty(obj().getString("empGuid"));
        }
        if (v == null) {
            v = nonEmpty(obj().getString("emp_guid"));
        }
        return v;
    }

    /** The calling tenant: URL tenant_id, else tenantId / tenant_id in the JSON. */
    public String tenantId() {
        String v = param("tenant_id");
        if (v == null) {
            v = nonEmpty(obj().getString("tenantId"));
        }
        if (v == null) {
            v = nonEmpty(obj().getString("tenant_id"));
        }
        return v;
    }

    static String nonEmpty(String s) {
        return s == null || s.isEmpty() || "unknown".equals(s) ? null : s;
    }

    @Override
    public String toString() {
        return method + " /" + path + (params.isEmpty() ? "" : " " + params) + (json == null ? "" : " " + JSON.toJSONString(json));
    }
}
