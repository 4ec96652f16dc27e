/*
 * Web page activity that adds file chooser support to NvWebViewActivity. The static launchers pass
 * the URL and options as intent extras, and bindViews swaps in a chooser-aware chrome client.
 */
package com.lorsavio.lib.common.html;

import android.content.Context;
import android.content.Intent;

import com.lorsavio.html.interfaces.IHtmlResLoadable;
import com.lorsavio.html.view.NvWebViewActivity;
import com.lorsavio.lib.component.web.FileChooserWebChromeClient;

public class NvWebViewFileChooserActivity extends NvWebViewActivity {

    public static void start(Context context, String url, boolean isBaidu) {
        startWithLoader(context, url, isBaidu, false, null);
    }

    public static void startWithLoader(Context context, String url, boolean isBaidu, boolean param, IHtmlResLoadable resLoader) {
        launchWithUrl(context, null, url, isBaidu, param, resLoader);
    }

    public static void launchWithUrl(Context context,String title, String url,boolean isBaidu,boolean param,IHtmlResLoadable resLoader) {
        Intent intent = new Intent(context, NvWebViewFileChooserActivity.class);
        intent.putExtra("url", url);
        if (isBaidu) {
            // The type extra is set only for Baidu pages; otherwise it is absent.
            intent.putExtra("EXTRA_TYPE", 1);
        }
        intent.putExtra("param", param);
        intent.putExtra("EXTRA_DATA", resLoader);
        intent.putExtra("EXTRA_TITLE", title);
        context.startActivity(intent);
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // Replaces the chrome client after super.bindViews has created webView.
        webView.setWebChromeClient(new FileChooserWebChromeClient(this, webView));
    }
}
