package com.lorsavio.querymodule.render;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.render.IRenderFunction;

/**
 * 渲染类型 cusTextTrans:显示 "label + 数据",如 {"label":"地址: "} 把 "上海" 显示为 "地址: 上海"。
 */
public class CusTextTransRender implements IRenderFunction {

    @Override
    public String render(View view, JSONObject config, String data) {
        String text = RenderSupport.withLabel(config, data == null ? "" : data);
        RenderSupport.setText(view, text);
        return text;
    }
}
