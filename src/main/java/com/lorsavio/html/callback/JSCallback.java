package com.lorsavio.html.callback;

import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.html.view.NativeWebView;

/**
 * Answers one bridge call of a web page. The page passed a callback id with the call; each answer
 * runs iTek.__html5_cb(callbackId, status, data) in the page on the main thread, status being
 * "success", "error", "fail", "timeout" or "offline". A call without a callback id gets no answer.
 */
public class JSCallback {

    private final NativeWebView webView;
    private final Handler uiHandler;
    private String callbackId;

    public JSCallback(NativeWebView webView, Handler uiHandler) {
        this.webView = webView;
        this.uiHandler = uiHandler;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    /**
     * The call's result (a JSON value, or text).
     */
    public void success(Object data) {
        send("success", data);
    }

    /**
     * The call could not be made: a message, or an object describing the error.
     */
    public void error(Object error) {
        send("error", error);
    }

    /**
     * The server refused the request: {"code": code, "message": message}.
     */
    public void fail(int code, String message) {
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("message", message);
        send("fail", data);
    }

    /**
     * No answer from the server, or no network.
     */
    public void timeout() {
        send("timeout", null);
    }

    /**
     * The request was kept in the offline store to be sent later; message tells the user so.
     */
    public void offline(String message) {
        send("offline", message);
    }

    private void send(String status, Object data) {
        if (TextUtils.isEmpty(callbackId) || webView == null) {
            return;
        }
        final String script = "iTek.__html5_cb(" + JSON.toJSONString(callbackId) + ","
                + JSON.toJSONString(status) + "," + JSON.toJSONString(data) + ");";
        Runnable run = new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        };
        if (uiHandler != null) {
            uiHandler.post(run);
        } else {
            webView.post(run);
        }
    }
}
