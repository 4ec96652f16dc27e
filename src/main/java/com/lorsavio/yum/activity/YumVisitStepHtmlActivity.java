/*
 * Shows a visit-step page from locally unzipped HTML resources in a NativeWebView. onCreate builds
 * the URL, passing the step item guid as a query: the folder's index.html when isConfig, otherwise
 * a page named after actionGuid. checkResourceAndLoad loads asset URLs directly and checks other
 * URLs against the unzipped file, showing an alert view when it is absent. Tapping the alert
 * unzips the resources again on a background thread and repeats the check. Activity results are
 * forwarded to the web view's listener, and the web view is destroyed on finish.
 */
package com.lorsavio.yum.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.lib.common.htmlres.HtmlResZipUtil;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.yum.R;

import java.io.File;

public class YumVisitStepHtmlActivity extends BaseActivity
{
    /**
     * Built once in onCreate; checkResourceAndLoad dereferences it, so it must be set before that
     * call.
     */
    private String           url            = null;

    /**
     * 是否是配置列表文件
     */
    private boolean          isConfig       = true;

    /**
     * Used as the page file name when isConfig is false; taken as-is from the intent, so it can be
     * null.
     */
    private String           actionGuid     = "";

    private NativeWebView    webView        = null;

    private View alertView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_web_views);
        
        //得到步骤服务guid
        String stepItemGuid = getIntent().getStringExtra("EXTRA_STEPITEMGUID");
        actionGuid = getIntent().getStringExtra("EXTRA_ACTIONGUID");
        isConfig = getIntent().getBooleanExtra("EXTRA_ISCONFIG", true);
        logDebug("stepItemGuid:" + stepItemGuid);
        logDebug("isConfig:" + isConfig);
        if (isConfig)
        {
            url = HtmlResZipUtil.resolveH5Url(
                    this,
                    "/e891e159a5254a578f739a4a3edf2017/index.html",
                    "?step_item_guid="+stepItemGuid);
        }
        else
        {
            url = HtmlResZipUtil.resolveH5Url(
                    this,
                    "/e891e159a5254a578f739a4a3edf2017/" + actionGuid
                            + ".html", "?step_item_guid="+stepItemGuid);

        }
        

        bindViews();
        checkResourceAndLoad();
    }
    
    /**
     * 检查资源是否都已经解压
     */
    private void checkResourceAndLoad()
    {
        // URLs under android_asset are loaded without a file check; any other URL must have its
        // unzipped file present.
        if (!url.startsWith("file:///android_asset"))
        {
            File resDir = getExternalFilesDir("html_res_zip");

            File file = null;

            if (isConfig)
            {
                // This path must match the one passed to resolveH5Url in onCreate, or the check
                // tests a different file from the one loaded.
                file = new File(resDir,
                        "/e891e159a5254a578f739a4a3edf2017/index.html");
            }
            else
            {
                file = new File(resDir, "/e891e159a5254a578f739a4a3edf2017/"
                        + actionGuid + ".html");
            }

            if (file.exists())
            {
                showWebView();
            }
            else
            {
                showErrorToast("资源加载失败");
                showErrorView();
            }
        }
        else
        {
            showWebView();
        }
    }


    /**
     * 初始化view
     */
    private void bindViews()
    {
        webView = (NativeWebView) findViewById(R.id.nativewebview);
        alertView = findViewById(R.id.alertView);
        alertView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                showProgress("加载资源中...");
                // Unzipping runs on a pool thread; the progress dialog is dismissed and the check
                // repeated on the UI thread afterwards, which may show the alert again.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        String baseUrl = HtmlResZipUtil.getBaseUrl();
                        HtmlResZipUtil.unzipH5ResIfChanged(baseUrl + "/resources", "resources", true);
                        HtmlResZipUtil.unzipH5ResIfChanged(baseUrl + File.separator + "e891e159a5254a578f739a4a3edf2017", "e891e159a5254a578f739a4a3edf2017", true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                checkResourceAndLoad();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 加载url网页
     */
    private void loadWebPage()
    {
        webView.loadUrl(url);
        logDebug("url-->" + url);
    }


    private void showErrorView()
    {
        webView.setVisibility(View.GONE);
        alertView.setVisibility(View.VISIBLE);
    }

    private void showWebView()
    {
        webView.setVisibility(View.VISIBLE);
        alertView.setVisibility(View.GONE);
        loadWebPage();
    }

   
    @Override
    public void finishWithAnimation() 
    {
        // The web view is destroyed before the base finish runs.
        webView.destroyWebView();
        super.finishWithAnimation();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The web view may have no result listener, in which case the result is ignored.
        if (webView.getOnActivityResultListener() != null)
        {
            webView.getOnActivityResultListener().onActivityResult(requestCode,
                    resultCode, data);
        }
    }

}
