/*
 * Turns a code into its dictionary name through DictInfo.fetchName, adds the label, writes the
 * text to the view and returns the displayed text.
 */
package com.lorsavio.querymodule.render;

import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.render.IRenderFunction;
import com.lorsavio.lib.tool.bean.DictInfo;

/**
 * 渲染类型 textTrans:把编码按数据字典(dictCode 为字典目录)转成名称显示,前面加 label。
 * 字典中没有该编码时显示原数据。如 {"dictCode":"visit_type","label":"类型: "}。
 */
public class TextTransRender implements IRenderFunction {

    @Override
    public String render(View view, JSONObject config, String data) {
        String value = data == null ? "" : data;
        String dictCode = config == null ? null : config.getString("dictCode");
        // The dictionary is not consulted when dictCode is missing or the data is empty.
        if (!TextUtils.isEmpty(dictCode) && !TextUtils.isEmpty(value)) {
            String name = DictInfo.fetchName(dictCode, value);
            // An empty or null name keeps the raw code. With the config in the class comment, a
            // name N for the code shows "类型: N", and no name shows "类型: " plus the code.
            if (!TextUtils.isEmpty(name)) {
                value = name;
            }
        }
        String text = RenderSupport.withLabel(config, value);
        RenderSupport.setText(view, text);
        return text;
    }
}
