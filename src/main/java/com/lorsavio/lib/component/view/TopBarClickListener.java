package com.lorsavio.lib.component.view;

/**
 * TopBar 左右按钮的点击回调
 */
public interface TopBarClickListener {

    /** 左侧按钮(一般为返回)点击 */
    void leftBtnClick();

    /** 右侧按钮点击 */
    void rightBtnClick();
}
