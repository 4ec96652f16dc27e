/*
 * Shows the mapped text for the data and returns it. With config {"0":"未读"}, no default and data
 * "2", it shows "2"; null data shows "".
 */
package com.lorsavio.querymodule.render;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.render.IRenderFunction;

/**
 * 渲染类型 mappingTextTrans:按配置把数据换成显示文本,如 {"0":"未读","1":"已读"}。
 * 没有对应项时用 default 项,也没有时显示原数据。
 */
public class MappingTextTransRender implements IRenderFunction {

    @Override
    public String render(View view, JSONObject config, String data) {
        String text = RenderSupport.mapValue(config, data);
        if (text == null) {
            text = data == null ? "" : data;
        }
        RenderSupport.setText(view, text);
        return text;
    }
}
