/*
 * Writes the data as text, sets the text colour that the config maps the data to, and returns the
 * data unchanged.
 */
package com.lorsavio.querymodule.render;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.render.IRenderFunction;

/**
 * 渲染类型 textColor:显示数据,并按配置给文字上色,如 {"是":"#33AA33","否":"#FF3333","default":"#333333"}。
 * 没有对应项也没有 default 时颜色不变。之后的文本渲染会替换这里显示的文本。
 */
public class TextColorRender implements IRenderFunction {

    @Override
    public String render(View view, JSONObject config, String data) {
        RenderSupport.setText(view, data == null ? "" : data);
        String color = RenderSupport.mapValue(config, data);
        // Colour is applied only to a TextView; a ContentSetter view still gets its text but no
        // colour.
        if (color != null && view instanceof TextView) {
            ((TextView) view).setTextColor(Color.parseColor(color));
        }
        return data;
    }
}
