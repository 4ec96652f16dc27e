/*
 * Looks up the drawable that the config maps the data to and shows it on an ImageView. The data is
 * returned unchanged.
 */
package com.lorsavio.querymodule.render;

import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.render.IRenderFunction;

/**
 * 渲染类型 imageResource:按配置把数据换成 drawable 显示在 ImageView 上,
 * 如 {"是":"checkbox_yes","否":"checkbox_no"}。没有对应项(也没有 default)时清空图片,
 * 复用的列表行不会留着上一行的图。
 */
public class ImageResourceRender implements IRenderFunction {

    @Override
    public String render(View view, JSONObject config, String data) {
        // Views other than ImageView are left untouched, but the data is still returned.
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            int resId = RenderSupport.drawableId(view.getContext(), RenderSupport.mapValue(config, data));
            if (resId != 0) {
                imageView.setImageResource(resId);
            } else {
                imageView.setImageDrawable(null);
            }
        }
        return data;
    }
}
