/*
 * Methods exposed to page JavaScript through @JavascriptInterface. gotoAction starts an activity
 * in this app's own package for the given action, passing paramValue as EXTRA_HTMLPARAM with
 * request code 1, and prints and ignores any exception, such as no matching activity. showNew
 * opens the action and value in a NaviWebViewActivity.
 */
package com.lorsavio.lib.component.web;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.lorsavio.lib.component.activity.NaviWebViewActivity;

public class WebJsInterface {
    private Activity activity;

    public WebJsInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void gotoAction(String action, String paramValue) {
        try {
            Intent intent = new Intent(action);
            intent.setPackage(activity.getPackageName());
            intent.putExtra("EXTRA_HTMLPARAM", paramValue);
            activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showNew(String action, String paramValue) {
        NaviWebViewActivity.startWebPage(activity, action, paramValue, false, true, false);
    }
}
