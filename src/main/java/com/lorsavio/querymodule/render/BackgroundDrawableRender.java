/*
 * Writes the data as text, then sets the background to the drawable whose name the config maps the
 * data to, and returns the data unchanged.
 */
package com.lorsavio.querymodule.render;

import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.render.IRenderFunction;

/**
 * 渲染类型 backgroundImage:显示数据,并按配置把 drawable 名称设为控件背景,
 * 如 {"1":"bg_status_green","default":"bg_status_gray"}。没有对应的 drawable 时背景不变。
 */
public class BackgroundDrawableRender implements IRenderFunction {

    @Override
    public String render(View view, JSONObject config, String data) {
        RenderSupport.setText(view, data == null ? "" : data);
        int resId = RenderSupport.drawableId(view.getContext(), RenderSupport.mapValue(config, data));
        // drawableId gives 0 both when nothing is mapped and when the name matches no drawable.
        if (resId != 0) {
            view.setBackgroundResource(resId);
        }
        return data;
    }
}
