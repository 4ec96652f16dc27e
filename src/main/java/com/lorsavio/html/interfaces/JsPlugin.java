package com.lorsavio.html.interfaces;

import com.alibaba.fastjson.JSONObject;

public interface JsPlugin {

    Object execute(JsActivityContext context, String pluginMethodName, JSONObject params, JsCallback callback);
}
