/*
 * Hosts a native web view that shows report pages and exposes two JavaScript bridges into the host
 * activity. If loadReport runs before the view exists, its URL is stored and loaded once
 * onActivityCreated finds the web view. After that, loadReport loads directly. goBack walks the
 * web history and finishes the host with its animation once no history is left.
 */
package com.lorsavio.lib.component.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.component.activity.SimpleNaviWebViewActivity;
import com.lorsavio.lib.component.web.WebJsInterface;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.utils.DebugLog;

public class NativeWebViewFragment extends Fragment {
    private NativeWebView webView;
    private String url;
    private BaseActivity host;

    /**
     * Must only be called after onActivityCreated, since webView and host are set there.
     */
    public void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            host.finishWithAnimation();
        }
    }

    public void loadReport(String guid, JSONObject data) {
        // The guid and tenant id come first in the query. The parameters built from data by the
        // activity's helper are appended after them.
        String baseUrl = BaseApplication.getCloudBaseUrl() + "/data-service/m-report-page/index.html?guid=" + guid + "&tenant_id=" + BaseApplication.getTenantId();
        String paras = NaviWebViewActivity.withQuestionMark(data, false);
        url = baseUrl + paras;
        // Before the view exists only url is kept, and onActivityCreated loads it later.
        if (webView != null) {
            DebugLog.logInfo("NativeWebViewFragment", "url:" + url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BaseActivity, or this cast fails.
        host = (BaseActivity) getActivity();
        webView = (NativeWebView) getView().findViewById(R.id.panel_webview);
        // Both bridges are registered before the first loadUrl, so the page can reach them under
        // these names from its first load.
        webView.addJavascriptInterface(new SimpleNaviWebViewActivity.JSImageNativeClass(host), "__NativeImg__");
        webView.addJavascriptInterface(new WebJsInterface(host), "__NativeNavigation__");
        if (!TextUtils.isEmpty(url)) {
            DebugLog.logInfo("NativeWebViewFragment", "url:" + url);
            webView.loadUrl(url);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not generated from the
        // container.
        View root = inflater.inflate(R.layout.fragment_webview_native, null);
        return root;
    }
}
