package com.lorsavio.lib.component.popupwindow;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

/**
 * The screen or view a popup is shown for: it supplies the popup's context and parameters, tells
 * whether the popup may still be shown, and is told when the popup closes.
 */
public interface PopupFrame {

    Context getContext();

    /**
     * Parameters handed to the popup's content when it is bound.
     */
    JSONObject getParam();

    /**
     * False when the popup must not be shown (e.g. the screen is closing).
     */
    boolean isValid();

    /**
     * Called after the popup has closed.
     */
    void dismiss();
}
