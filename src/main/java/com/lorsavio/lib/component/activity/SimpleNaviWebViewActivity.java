package com.lorsavio.lib.component.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lorsavio.html.view.CommonWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain web page under the native top bar: the NaviWebViewActivity screen, opened with just an
 * address and an optional title. Without a title the bar shows the page's own title. Subclasses
 * add their page bridges in configureWebView, which runs before the page loads.
 */
public class SimpleNaviWebViewActivity extends NaviWebViewActivity {

    /**
     * Opens url with the same options as NaviWebViewActivity (isPortrait, nativeBack, oneBack),
     * top bar shown.
     */
    public static void open(Context context, String url, String title, boolean isPortrait, boolean nativeBack, boolean oneBack) {
        Intent intent = createIntent(context, url, title, isPortrait, nativeBack, oneBack, true);
        intent.setClass(context, SimpleNaviWebViewActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        configureWebView(webView);
    }

    /**
     * Called once the web view is set up and before the page loads; adds nothing here.
     */
    protected void configureWebView(CommonWebView webView) {
    }

    /**
     * A title given at launch stays; without one the page's title is shown.
     */
    @Override
    protected boolean shouldSkipTitleUpdate() {
        return !TextUtils.isEmpty(getIntent().getStringExtra("EXTRA_TITLE"));
    }

    /**
     * The page bridge "__NativeImg__": shows a page's pictures full screen.
     */
    public static class JSImageNativeClass {

        private final Activity activity;

        public JSImageNativeClass(Activity activity) {
            this.activity = activity;
        }

        /**
         * Opens the picture viewer on the pictures of urls (a JSON array, or addresses joined
         * with commas) at position index. Web addresses are downloaded, other paths read from the
         * device.
         */
        @JavascriptInterface
        public void showImage(String urls, int index) {
            final List<String> list = parseUrls(urls);
            if (list.isEmpty() || activity == null) {
                return;
            }
            final int start = index >= 0 && index < list.size() ? index : 0;
            String first = list.get(0).toLowerCase();
            final int pathType = first.startsWith("http://") || first.startsWith("https://") ? 1 : 2;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ZoomableImgShowActivity.startViewerForResult(activity, list, start, false, null, pathType);
                }
            });
        }

        private static List<String> parseUrls(String urls) {
            List<String> list = new ArrayList<String>();
            if (TextUtils.isEmpty(urls)) {
                return list;
            }
            String text = urls.trim();
            if (text.startsWith("[")) {
                try {
                    JSONArray array = JSON.parseArray(text);
                    for (int i = 0; i < array.size(); i++) {
                        String url = array.getString(i);
                        if (!TextUtils.isEmpty(url)) {
                            list.add(url.trim());
                        }
                    }
                    return list;
                } catch (Exception e) {
                    list.clear();
                }
            }
            for (String url : text.split(",")) {
                if (!TextUtils.isEmpty(url.trim())) {
                    list.add(url.trim());
                }
            }
            return list;
        }
    }
}
