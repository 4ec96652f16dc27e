/*
 * Web screen for a comment's detail page that lets the page's script open a comma-separated list
 * of image URLs in a zoomable viewer through a bridge object named __mobile__.
 */
package com.lorsavio.lib.comment.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.lorsavio.html.view.CommonWebView;
import com.lorsavio.lib.component.activity.SimpleNaviWebViewActivity;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;

import java.util.ArrayList;
import java.util.Collections;

public class CommentDetailActivity extends SimpleNaviWebViewActivity {

    /**
     * 启动评论详情界面
     *
     * @param context
     */
    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, CommentDetailActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("AddJavascriptInterface")
    protected void configureWebView(CommonWebView webView) {
        // Page scripts call the bridge by the name __mobile__.
        webView.addJavascriptInterface(new JSNativeClass(), "__mobile__");
    }


    private class JSNativeClass {

        @JavascriptInterface
        public void showImage(String urls) {
            if (TextUtils.isEmpty(urls))
                return;
            // Example: "a,b" becomes a two-item list and the viewer opens at index 0; empty or
            // null input does nothing.
            String[] urlArray = urls.split(",");
            ArrayList<String> list = new ArrayList<String>();
            Collections.addAll(list, urlArray);
            ZoomableImgShowActivity.startViewerForResult(CommentDetailActivity.this, list, 0, false, null, 1);
        }


    }

}
