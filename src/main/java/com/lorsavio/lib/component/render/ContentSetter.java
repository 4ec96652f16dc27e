package com.lorsavio.lib.component.render;

/**
 * 可由字符串内容直接赋值的控件。表单行(Row)、表格(FormTableView)等在控件不是 TextView 时,
 * 通过这个接口把值写进控件。
 */
public interface ContentSetter {

    /**
     * 用字符串内容设置控件显示的值
     */
    void setContent(String content);
}
