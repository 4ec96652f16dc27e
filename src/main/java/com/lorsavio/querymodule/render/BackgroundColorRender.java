/*
 * Writes the data as text, then sets the background to the colour that RenderSupport.mapValue
 * picks for it, and returns the data unchanged.
 */
package com.lorsavio.querymodule.render;

import android.graphics.Color;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.render.IRenderFunction;

/**
 * 渲染类型 backgroundColor(未识别的渲染类型也用它):显示数据,并按配置设置控件背景色,
 * 如 {"1":"#FFEEEE","default":"#FFFFFF"}。没有对应项也没有 default 时背景不变。
 */
public class BackgroundColorRender implements IRenderFunction {

    @Override
    public String render(View view, JSONObject config, String data) {
        RenderSupport.setText(view, data == null ? "" : data);
        String color = RenderSupport.mapValue(config, data);
        if (color != null) {
            // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException on text it cannot parse.
            view.setBackgroundColor(Color.parseColor(color));
        }
        return data;
    }
}
