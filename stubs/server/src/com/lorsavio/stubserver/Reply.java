// Stand-in for the app's backend (the field-sales server the app talks to): an answer that is not
// the usual {code, errorCode, message} envelope. Not part of the app.
package com.lorsavio.stubserver;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Handlers normally return the payload of a success envelope; they return a Reply for a file, a
 * plain JSON document, the {result, data} shape or an HTTP error status.
 */
public final class Reply {
    final int status;
    final String contentType;
    final byte[] body;

    Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(int status, Object json) {
        String text = json instanceof String ? (String) json : JSONObject.toJSONString(json);
        return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(200, contentType, body);
    }

    /** The shape NetWorkMgr.execCloudInterface(url, callback) reads: {result:"success"|"fail", data}. */
    public static Reply result(boolean success, Object data) {
        JSONObject o = new JSONObject(true);
        o.put("result", success ? "success" : "fail");
        o.put("data", data);
        return json(200, o);
    }

    public static Reply notFound(String what) {
        JSONObject o = new JSONObject(true);
        o.put("code", 404);
        o.put("errorCode", "NOT_FOUND");
        o.put("message", what);
        return json(404, o);
    }
}
