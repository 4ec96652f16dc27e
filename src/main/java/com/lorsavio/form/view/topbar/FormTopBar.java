/*
 * Contract for a form top bar that takes a title and a click listener.
 */
package com.lorsavio.form.view.topbar;

public interface FormTopBar {
    /**
     * 设置标题
     */
    void setTitle(String title);

    /**
     * 设置按钮点击事件监听
     */
    void setFormTopBarClickListener(FormTopBarClickListener listener);
}
