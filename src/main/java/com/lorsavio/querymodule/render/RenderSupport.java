/*
 * Static helpers with no state that the query renders share. mapValue and withLabel read the
 * render config, setText writes to the view, and drawableId resolves a resource name.
 */
package com.lorsavio.querymodule.render;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.render.ContentSetter;

/**
 * 查询模块各渲染共用的小工具:给控件写文本、按配置映射取值、按名称找 drawable。
 */
class RenderSupport {

    /**
     * 映射配置中没有对应项时使用的键
     */
    static final String KEY_DEFAULT = "default";

    /**
     * Private constructor; the class only holds static helpers.
     */
    private RenderSupport() {
    }

    /**
     * TextView 写文本,ContentSetter 写内容,其它控件不处理。
     */
    static void setText(View view, String text) {
        // TextView is checked first, so a view that is both a TextView and a ContentSetter gets
        // setText.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        } else if (view instanceof ContentSetter) {
            ((ContentSetter) view).setContent(text);
        }
    }

    /**
     * config 中 data 对应的值;没有时取 default 项,都没有为 null。
     */
    static String mapValue(JSONObject config, String data) {
        // A null config maps to null, so callers fall back to their own default.
        if (config == null) {
            return null;
        }
        // Null data skips the lookup, so only the default entry can match. With
        // {"1":"A","default":"B"}, "1" gives "A", "7" gives "B", and null gives "B".
        String value = data == null ? null : config.getString(data);
        if (value == null) {
            value = config.getString(KEY_DEFAULT);
        }
        return value;
    }

    /**
     * 配置中的 label 加在文本前面;没有 label 时原样返回。
     */
    static String withLabel(JSONObject config, String text) {
        // Null config or an empty label returns the text as it is, even when the text is null.
        String label = config == null ? null : config.getString("label");
        if (TextUtils.isEmpty(label)) {
            return text;
        }
        // The label is kept and null text becomes "", so label "地址: " with null gives "地址: ".
        return label + (text == null ? "" : text);
    }

    /**
     * 按名称找应用包中的 drawable;名称为空或不存在时为 0。
     */
    static int drawableId(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        // Resolves the name in the application's own package; getIdentifier returns 0 when no
        // drawable has that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
