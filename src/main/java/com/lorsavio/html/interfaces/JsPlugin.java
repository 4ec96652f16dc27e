/*
 * Native handler for a script call: gets the method name, JSON params and a result callback, and
 * returns a value directly.
 */
package com.lorsavio.html.interfaces;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.html.callback.JSCallback;

public interface JsPlugin {

    Object execute(JsActivityContext context, String pluginMethodName, JSONObject params, JSCallback callback);
}
