/*
 * Callback a top bar uses to report taps on its left and right buttons.
 */
package com.lorsavio.form.view.topbar;

public interface FormTopBarClickListener {
    void leftBtnClick();
    void rightBtnClick();
}
