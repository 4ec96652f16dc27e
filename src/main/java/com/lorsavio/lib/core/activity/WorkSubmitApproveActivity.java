/*
 * Hosts a NativeWebView that loads a local H5 page. The optional url extra is split into a path
 * and a query, prefixed with a fixed resource directory and resolved by HtmlResZipUtil; index.html
 * is used when no url is given. Activity results are passed on to the web view's listener, and the
 * web view is destroyed both in finishWithAnimation and in onDestroy.
 */
package com.lorsavio.lib.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.core.R;
import com.lorsavio.lib.tool.BaseActivity;

public class WorkSubmitApproveActivity extends BaseActivity {



    private NativeWebView webView;

    @Override
    public void finishWithAnimation(){
        webView.destroyWebView();
        super.finishWithAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results reach the web view only when it has registered a listener.
        if(webView.getOnActivityResultListener()!=null){
            webView.getOnActivityResultListener().onActivityResult(requestCode,resultCode,intent);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_web_views);
        webView = (NativeWebView) findViewById(R.id.nativewebview);
        String url = this.getIntent().getStringExtra("url");

        String urlP=null;
        String paras=null;
        if(TextUtils.isEmpty(url))
        {
            urlP = "/B836F706024B4F3CA547B45227A4AA98/index.html";
        }
        else{
            // Example: url form/edit.html?id=5 gives urlP form/edit.html and paras ?id=5, and urlP
            // then gets the directory prefix; without a ? in the url, paras stays null.
            String[] arr=url.split("\\?");
            if(arr.length==1)
            {
                urlP = arr[0];
            }
            else{
                urlP = arr[0];
                paras="?"+arr[1];
            }
            urlP="/B836F706024B4F3CA547B45227A4AA98/"+urlP;
        }


        String path = HtmlResZipUtil.resolveH5Url(this, urlP, paras);
        // A null result leaves the page unloaded while the activity stays open.
        if(path==null)
        {
            return;
        }
        webView.loadUrl(path);

    }

    @Override
    protected void onDestroy() {
        webView.destroyWebView();
        super.onDestroy();
    }
}
