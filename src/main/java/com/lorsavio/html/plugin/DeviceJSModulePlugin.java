/*
 * Device plugin that handles only the "dial" method by opening the phone dialer; true means the
 * method was handled, false means any other name.
 */
package com.lorsavio.html.plugin;

import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.html.interfaces.JsActivityContext;
import com.lorsavio.html.callback.JSCallback;
import com.lorsavio.html.interfaces.JsPlugin;

public class DeviceJSModulePlugin implements JsPlugin {

    @Override
    public Object execute(JsActivityContext activityContext, String pluginMethodName, JSONObject params, JSCallback callback) {
        if("dial".equals(pluginMethodName)){
            // The number comes from the arg_0 key, e.g. "5551234" builds the URI tel:5551234.
            String number=params.getString("arg_0");
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number));
            activityContext.getActivity().startActivity(intent);
            return true;
        }
        return false;
    }

}
