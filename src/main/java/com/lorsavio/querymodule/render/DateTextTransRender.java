/*
 * Parses the data as a date, rewrites it in the configured pattern, prefixes the label, writes the
 * result to the view and returns the displayed text.
 */
package com.lorsavio.querymodule.render;

import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.render.IRenderFunction;
import com.lorsavio.utils.DateUtil;

import java.util.Date;

/**
 * 渲染类型 dateTextTrans:把日期数据按 formatter(默认 yyyy-MM-dd)重新格式化,前面加 label。
 * 数据可为 yyyy-MM-dd HH:mm:ss、yyyy-MM-dd 或毫秒数;都解析不了时原样显示。
 * 如 {"label":"时间: ","formatter":"yyyy-MM-dd"}。
 */
public class DateTextTransRender implements IRenderFunction {

    @Override
    public String render(View view, JSONObject config, String data) {
        String formatter = config == null ? null : config.getString("formatter");
        if (TextUtils.isEmpty(formatter)) {
            formatter = "yyyy-MM-dd";
        }
        String value = data == null ? "" : data;
        Date date = parse(value);
        // When parsing fails, value keeps the raw text, so the label is still added to the
        // original data.
        if (date != null) {
            value = DateUtil.formatMillis(date.getTime(), formatter);
        }
        String text = RenderSupport.withLabel(config, value);
        RenderSupport.setText(view, text);
        return text;
    }

    /**
     * Tries the date-time pattern first. SimpleDateFormat.parse may stop before the end of the
     * text, so the date-only pattern would also accept a date-time string and lose its time part.
     */
    private Date parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        Date date = DateUtil.parseDateTime(data);
        if (date == null) {
            date = DateUtil.parseDate(data);
        }
        // Only an all-digit string is read as epoch milliseconds. A string too long for a long,
        // such as 20 digits, throws NumberFormatException and falls back to the raw text.
        if (date == null && TextUtils.isDigitsOnly(data)) {
            try {
                date = new Date(Long.parseLong(data));
            } catch (NumberFormatException e) {
                date = null;
            }
        }
        return date;
    }
}
