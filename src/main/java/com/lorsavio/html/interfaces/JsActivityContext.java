/*
 * Gives a JavaScript plugin the calling web view and its host activity.
 */
package com.lorsavio.html.interfaces;

import android.app.Activity;

import com.lorsavio.html.view.NativeWebView;

public interface JsActivityContext {

    NativeWebView getWebView();

    Activity getActivity();

}
