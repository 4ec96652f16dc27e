/*
 * Opens a web page inside a native activity, with a top bar, optional watermark and configurable
 * back behaviour. The static launchers build a page URL from base URLs, tenant and user ids and
 * values stored in DbEditor, then put it with boolean flags into Intent extras. onCreate copies
 * those extras into fields before calling super.onCreate, so any overridden hook the base class
 * calls from there already sees them. Hardware back and the top bar's left button both go through
 * handleBack, which picks one of three modes from oneBack and nativeBack.
 */
package com.lorsavio.lib.component.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.html.view.CommonWebView;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.html.view.NvWebViewActivity;
import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.watermark.WatermarkHelper;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.component.web.FileChooserWebChromeClient;
import com.lorsavio.lib.component.web.WebJsInterface;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.StringUtils;

public class NaviWebViewActivity extends NvWebViewActivity
{

    /**
     * Read from EXTRA_RIGHTTEXT, which only startWithRightText sets; when non-empty it is written
     * to the top bar after each page load.
     */
    private String  rightText;
    protected TopBar  topBar;
    /**
     * Defaults to true in onCreate; it only matters when oneBack is false.
     */
    private boolean nativeBack;
    /**
     * Takes precedence over nativeBack in handleBack: when true, back closes the activity without
     * walking the page history.
     */
    private boolean oneBack;
    private boolean drawWatermark;
    /**
     * Filled from the intent on the first loadPage and kept, so a later reload from
     * onActivityResult reuses the same address.
     */
    private String url;
    private boolean showTopBar;
    /**
     * Makes sure the progress shown in onCreate is dismissed only on the first load callback, not
     * on later loads.
     */
    private boolean firstLoad = true;
    /**
     * When true, onDestroy clears the web view's stored data before the activity is torn down.
     */
    private boolean clearCookie = false;

    /**
     * Only URLs containing "pssing-biz" and no "token" text get the stored token; empty or null
     * URLs are returned unchanged. The token is joined with "&", so the URL is expected to carry a
     * query already. For example "host/pssing-biz/p?a=1" becomes "host/pssing-biz/p?a=1&token="
     * plus the stored value.
     */
    private static String appendToken(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("pssing-biz") && !url.contains("token")) {
            return url + "&token=" + DbEditor.INSTANCE.getString("token", "");
        }
        return url;
    }

    /**
     * Always opens the query with "?", so the input should have no query of its own. Unlike
     * buildReportUrl, distributor_guid is appended even when the stored value is empty.
     */
    public static String appendUserParams(String url) {
        String route = "";
        route += url + "?tenant_id=" + BaseApplication.getTenantId() + "&dept_guid=" + DbEditor.INSTANCE.getString("deptGuid", "") + "&emp_guid=" + BaseApplication.getCurrentUserId() + "&distributor_guid=" + DbEditor.INSTANCE.getString("distributorGuid", "");
        return route;
    }

    /**
     * Same as createIntentFull with clearCookie false.
     */
    public static Intent createIntent(Context context, String url, String title, boolean isPortrait, boolean nativeBack, boolean oneBack, boolean showTopBar) {
        return createIntentFull(context, url, title, isPortrait, nativeBack, oneBack, showTopBar, false);
    }

    /**
     * EXTRA_TYPE is put (as 1) only for portrait; otherwise the extra is left absent.
     * EXTRA_PORTRAIT is not set here, so onCreate keeps the base orientation.
     */
    public static Intent createIntentFull(Context context, String url, String title, boolean isPortrait,
                                          boolean nativeBack, boolean oneBack, boolean showTopBar, boolean clearCookie) {
        Intent intent = new Intent(context, NaviWebViewActivity.class);
        intent.putExtra("url", appendToken(url));
        intent.putExtra("EXTRA_TITLE", title);
        if (isPortrait)   intent.putExtra("EXTRA_TYPE", 1);
        intent.putExtra("EXTRA_NATIVEBACK", nativeBack);
        intent.putExtra("EXTRA_ONEBACK", oneBack);
        intent.putExtra("EXTRA_SHOWTOPBAR", showTopBar);
        intent.putExtra("EXTRA_CLEARCOOKIE", clearCookie);
        return intent;
    }

    /**
     * distributor_guid is added only when a non-empty value is stored, so the URL never ends with
     * an empty distributor_guid=.
     */
    private static String buildReportUrl(String guid) {
        String url = BaseApplication.getCloudBaseUrl() + "/data-service/m-report-page/index.html?guid=" + guid + "&tenant_id=" + BaseApplication.getTenantId() + "&dept_guid=" + DbEditor.INSTANCE.getString("deptGuid", "") + "&emp_guid=" + BaseApplication.getCurrentUserId();
        String distributorGuid = DbEditor.INSTANCE.getString("distributorGuid", "");
        if (!TextUtils.isEmpty(distributorGuid)) url += "&distributor_guid=" + distributorGuid;
        return url;
    }

    /**
     * The URL goes in exactly as given, with no token appended, unlike startWebPage.
     * EXTRA_SHOWTOPBAR is absent, so onCreate's default of true shows the top bar that will carry
     * rightText.
     */
    public static void startWithRightText(Context context, String url, String title, String rightText, boolean isPortrait, boolean nativeBack, boolean oneBack) {
        Intent intent = new Intent(context, NaviWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("EXTRA_TITLE", title);
        if (isPortrait)   intent.putExtra("EXTRA_TYPE", 1);
        intent.putExtra("EXTRA_RIGHTTEXT", rightText);
        intent.putExtra("EXTRA_NATIVEBACK", nativeBack);
        intent.putExtra("EXTRA_ONEBACK", oneBack);
        context.startActivity(intent);
    }

    /**
     * Appends the token like createIntent, but sets neither EXTRA_SHOWTOPBAR nor
     * EXTRA_CLEARCOOKIE, so the top bar shows and cookies are kept.
     */
    public static void startWebPage(Context context, String url, String title, boolean isPortrait, boolean nativeBack, boolean oneBack) {
        Intent intent = new Intent(context, NaviWebViewActivity.class);
        intent.putExtra("url", appendToken(url));
        intent.putExtra("EXTRA_TITLE", title);
        if (isPortrait)   intent.putExtra("EXTRA_TYPE", 1);
        intent.putExtra("EXTRA_NATIVEBACK", nativeBack);
        intent.putExtra("EXTRA_ONEBACK", oneBack);
        context.startActivity(intent);
    }

    public static void startPage(Context context, String url, String title, boolean isPortrait, boolean nativeBack, boolean oneBack, boolean showTopBar) {
        context.startActivity(createIntent(context, url, title, isPortrait, nativeBack, oneBack, showTopBar));
    }

    public static void startPageWithClearCookie(Context context, String url, String title, boolean isPortrait,
                                                boolean nativeBack, boolean oneBack, boolean showTopBar, boolean clearCookie) {
        context.startActivity(createIntentFull(context, url, title, isPortrait, nativeBack, oneBack, showTopBar, clearCookie));
    }

    /**
     * Hides the top bar and uses native history back. The query names are taskId and
     * processInstanceId, which differ from createWfFormIntent's taskGuid and processInstanceGuid.
     */
    public static void startWfForm(Context context, String taskId, String businessKey, String processInstanceGuid, boolean isCC) {
        String url = StringUtils.joinUrl(BaseApplication.getBaseUrl(), "/plugins/mobi/index.html#/wf-form-m?taskId=" + taskId + "&bizGuid=" + businessKey
                + "&processInstanceId=" + processInstanceGuid + "&bizKey=" + "AE51F0C2BADFC398E050840A06396D46" + "&isCC=" + isCC);
        Intent intent = new Intent(context, NaviWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("EXTRA_NATIVEBACK", true);
        intent.putExtra("EXTRA_ONEBACK", false);
        intent.putExtra("EXTRA_SHOWTOPBAR", false);
        context.startActivity(intent);
    }

    /**
     * Builds the same form page as startWfForm but returns the Intent and uses the taskGuid and
     * processInstanceGuid query names.
     */
    public static Intent createWfFormIntent(Context context, String taskId, String businessKey, String processInstanceGuid, boolean isCC) {
        String url = StringUtils.joinUrl(BaseApplication.getBaseUrl(), "/plugins/mobi/index.html#/wf-form-m?taskGuid=" + taskId + "&bizGuid=" + businessKey
                + "&processInstanceGuid=" + processInstanceGuid + "&bizKey=" + "AE51F0C2BADFC398E050840A06396D46" + "&isCC=" + isCC);
        Intent intent = new Intent(context, NaviWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("EXTRA_NATIVEBACK", true);
        intent.putExtra("EXTRA_ONEBACK", false);
        intent.putExtra("EXTRA_SHOWTOPBAR", false);
        return intent;
    }

    /**
     * Same as startDataReportFull without a watermark. isPortrait sets EXTRA_TYPE, while the
     * separate portrait flag set to false forces landscape in onCreate.
     */
    public static void startDataReport(Context context, String guid, String title, JSONObject params, boolean isPortrait, boolean nativeBack, boolean oneBack, boolean portrait, boolean appendUserParams) {
        startDataReportFull(context, guid, title, params, isPortrait, nativeBack, oneBack, portrait, appendUserParams, false);
    }

    public static void startDataReportFull(Context context, String guid, String title, JSONObject params, boolean isPortrait,
                                            boolean nativeBack, boolean oneBack, boolean portrait, boolean appendUserParams, boolean drawWatermark) {
        Intent intent = new Intent(context, NaviWebViewActivity.class);

        // Without appendUserParams the URL carries only guid and tenant_id. Extra params follow
        // with a leading "&", e.g. {"region":"east"} gives "...&tenant_id=T&region=east".
        String url = appendUserParams ? buildReportUrl(guid) : BaseApplication.getCloudBaseUrl() + "/data-service/m-report-page/index.html?guid=" + guid + "&tenant_id=" + BaseApplication.getTenantId();
        intent.putExtra("url", url + withQuestionMark(params, false));
        intent.putExtra("EXTRA_TITLE", title);
        if (isPortrait)   intent.putExtra("EXTRA_TYPE", 1);
        intent.putExtra("EXTRA_NATIVEBACK", nativeBack);
        intent.putExtra("EXTRA_ONEBACK", oneBack);
        intent.putExtra("EXTRA_PORTRAIT", portrait);
        intent.putExtra("EXTRA_DRAWWATERMARK", drawWatermark);
        context.startActivity(intent);
    }

    /**
     * Opens the mobile form page of the form with this guid (the comm-form pages beside approve.html),
     * with the same flags as startDataReportFull; params are joined with "&" after form_guid.
     */
    public static void startForm(Context context, String guid, String title, JSONObject params, boolean isPortrait,
                                 boolean nativeBack, boolean oneBack, boolean portrait, boolean appendUserParams, boolean drawWatermark) {
        Intent intent = new Intent(context, NaviWebViewActivity.class);
        String url = BaseApplication.getCloudBaseUrl() + "/data-service/comm-form/index.html?form_guid=" + guid
                + "&tenant_id=" + BaseApplication.getTenantId();
        // Only emp_guid is added here; dept and distributor values are never included, unlike
        // buildReportUrl.
        if (appendUserParams) url += "&emp_guid=" + BaseApplication.getCurrentUserId();
        intent.putExtra("url", url + withQuestionMark(params, false));
        intent.putExtra("EXTRA_TITLE", title);
        if (isPortrait) intent.putExtra("EXTRA_TYPE", 1);
        intent.putExtra("EXTRA_NATIVEBACK", nativeBack);
        intent.putExtra("EXTRA_ONEBACK", oneBack);
        intent.putExtra("EXTRA_PORTRAIT", portrait);
        intent.putExtra("EXTRA_DRAWWATERMARK", drawWatermark);
        context.startActivity(intent);
    }

    /**
     * Always carries the user params from buildReportUrl, takes no extra query params and never
     * draws a watermark.
     */
    public static void startReport(Context context, String guid, String title, boolean isPortrait, boolean nativeBack, boolean oneBack, boolean portrait) {
        Intent intent = new Intent(context, NaviWebViewActivity.class);
        intent.putExtra("url", buildReportUrl(guid));
        intent.putExtra("EXTRA_TITLE", title);
        if (isPortrait) intent.putExtra("EXTRA_TYPE", 1);
        intent.putExtra("EXTRA_NATIVEBACK", nativeBack);
        intent.putExtra("EXTRA_ONEBACK", oneBack);
        intent.putExtra("EXTRA_PORTRAIT", portrait);
        context.startActivity(intent);
    }

    /**
     * Values are concatenated as given; native history back is forced, and the top bar shows
     * because EXTRA_SHOWTOPBAR is absent.
     */
    public static void startApprove(Context context, String formGuid, String dataGuid, String taskId, String processInstanceId, String title) {
        String url = BaseApplication.getCloudBaseUrl() + "/data-service/comm-form/approve.html?";
        url += "form_guid=" + formGuid;
        url += "&data_guid=" + dataGuid;
        url += "&task_id=" + taskId;
        url += "&process_instance_id=" + processInstanceId;
        url += "&tenant_id=" + BaseApplication.getTenantId();
        url += "&emp_guid=" + BaseApplication.getCurrentUserId();

        Intent intent = new Intent(context, NaviWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_NATIVEBACK", true);
        intent.putExtra("EXTRA_ONEBACK", false);
        context.startActivity(intent);

    }

    /**
     * Same query and flags as startApprove, aimed at show_wf.html instead of approve.html.
     */
    public static void startShowWf(Context context, String formGuid, String dataGuid, String taskId, String processInstanceId, String title) {
        String url = BaseApplication.getCloudBaseUrl() + "/data-service/comm-form/show_wf.html?";
        url += "form_guid=" + formGuid;
        url += "&data_guid=" + dataGuid;
        url += "&task_id=" + taskId;
        url += "&process_instance_id=" + processInstanceId;
        url += "&tenant_id=" + BaseApplication.getTenantId();
        url += "&emp_guid=" + BaseApplication.getCurrentUserId();

        Intent intent = new Intent(context, NaviWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_NATIVEBACK", true);
        intent.putExtra("EXTRA_ONEBACK", false);
        context.startActivity(intent);
    }

    /**
     * Null or empty values are skipped and the trailing "&" is removed. For example
     * {"a":"1","b":"","c":"2"} gives "&a=1&c=2", or "?a=1&c=2" when questionMark is true. When
     * nothing is left it returns "", so callers can append the result unconditionally. Pair order
     * follows the JSONObject's key iteration.
     */
    public static String withQuestionMark(JSONObject obj, boolean questionMark) {
        if (obj == null)   return "";
        StringBuilder urlBuilder = new StringBuilder();
        for (String key : obj.keySet()) {
            String val = obj.getString(key);
            if (TextUtils.isEmpty(val))  continue;
            urlBuilder.append(key).append("=").append(val).append("&");
        }
        if (urlBuilder.length() > 0) {
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
            return questionMark ? "?" + urlBuilder.toString() : "&" + urlBuilder.toString();
        }
        return "";
    }

    @Override
    public void finishWithAnimation() {
        // Posting defers destroyWebView until the current message finishes, so the super call
        // below still runs against a live web view.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.destroyWebView();
            }
        });
        super.finishWithAnimation();
    }

    @Override
    @SuppressLint("AddJavascriptInterface")
    protected void bindViews() {
        View rootLayout = findViewById(R.id.rootLayout);
        topBar = (TopBar) findViewById(R.id.panel_top);
        webView = (NativeWebView) findViewById(R.id.panel_webview);
        initTopBar();
        // The web view is made transparent at 60% opacity so the watermark applied to the root
        // layout shows through the page. Any remaining background is then set to an alpha of 2 out
        // of 255.
        if (drawWatermark) {
            webView.setBackgroundColor(0);
            webView.setAlpha(0.6f);
            WatermarkHelper.applyWatermark(this, rootLayout, 1358098667);
            Drawable background = webView.getBackground();
            if (background != null) {
                background.setAlpha(2);
            }
        }

        // The page reaches these objects through the names "__NativeImg__" and
        // "__NativeNavigation__".
        webView.addJavascriptInterface(new SimpleNaviWebViewActivity.JSImageNativeClass(this), "__NativeImg__");
        webView.addJavascriptInterface(new WebJsInterface(this), "__NativeNavigation__");

        webView.setWebChromeClient(new FileChooserWebChromeClient(this, webView));
        webView.setInitPluginOnce(true);

        // Runs as the load listener. It dismisses the progress from onCreate only the first time,
        // while rightText is re-applied on every call because the page may reset the title bar.
        webView.setLoadListener(new Runnable() {
            @Override
            public void run() {
                if (firstLoad) {
                    firstLoad = false;
                    dismissProgressDialog();
                }
                if (!TextUtils.isEmpty(rightText)) {
                    topBar.setRightText(rightText);
                }
            }
        });
    }

    @Override
    protected void setContentLayout(){
        setContentView(R.layout.activity_web_views_navi);
    }

    @Override
    protected void loadPage(NativeWebView webView) {
        // The intent's URL is read only while the field is empty, which keeps the value cached for
        // reloads.
        if (TextUtils.isEmpty(url)) {
            url = getIntent().getStringExtra("url");
        }
        // launchType comes from the base class: 0 uses a plain loadUrl, and any other value uses
        // loadSonicUrl.
        if (launchType == 0) {
            webView.loadUrl(url);
        } else {
            webView.loadSonicUrl(url);
        }

        DebugLog.logInfo("NvWebViewActivity", "loadUrl-->" + url);
    }

    /**
     * oneBack is checked first and closes at once. nativeBack then walks the web history and
     * closes once the history is empty. Otherwise the page's own goBack() handles navigation, and
     * the activity never closes from here.
     */
    protected void handleBack() {
        if (oneBack) {
            finishWithAnimation();
        } else if (nativeBack) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finishWithAnimation();
            }
        } else {
            // The page must define a global goBack() function, or back does nothing visible.
            webView.loadUrl("javascript:goBack()");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1908, with the web view already bound, reloads the cached url.
        if (resultCode == 1908 && webView != null) {
            loadPage(webView);
        }
    }

    @Override
    public void onBackPressed() {
        // The default finish is bypassed so the hardware back key follows the same rules as the
        // top bar's left button.
        handleBack();
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        // These are read before super.onCreate so the flags are set before the base class builds
        // views and loads the page.
        rightText = getIntent().getStringExtra("EXTRA_RIGHTTEXT");
        nativeBack = getIntent().getBooleanExtra("EXTRA_NATIVEBACK", true);
        oneBack = getIntent().getBooleanExtra("EXTRA_ONEBACK", false);
        drawWatermark = getIntent().getBooleanExtra("EXTRA_DRAWWATERMARK", false);
        showTopBar = getIntent().getBooleanExtra("EXTRA_SHOWTOPBAR", true);
        clearCookie = getIntent().getBooleanExtra("EXTRA_CLEARCOOKIE", false);
        // Shown before the page starts loading; the first call of the load listener in bindViews
        // dismisses it.
        showProgress("加载界面中...");
        super.onCreate(savedInstanceState);
        // Only an explicit false forces landscape. Launchers that never set EXTRA_PORTRAIT keep
        // the default of true, so no orientation is requested.
        if (!getIntent().getBooleanExtra("EXTRA_PORTRAIT", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, while the web view field is still set.
        if (clearCookie) {
            CommonWebView.clearWebViewData(webView);
        }
        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title) {

        super.setTitle(title);
        // Subclasses can override shouldSkipTitleUpdate to keep the top bar title fixed while page
        // titles still reach super.setTitle.
        if (!shouldSkipTitleUpdate() && title != null) {
            topBar.setTitle(title.toString());
        }
    }

    /**
     * When the bar is hidden, the click listener is still attached, so the left button maps to
     * handleBack and the right button finishes regardless.
     */
    protected void initTopBar() {
        if (showTopBar) {
            topBar.setTitle(" ");
            String title = getIntent().getStringExtra("EXTRA_TITLE");
            topBar.setTitle(title);
        } else {
            topBar.setVisibility(View.GONE);
        }

        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                handleBack();
            }

            @Override
            public void rightBtnClick() {
                finishWithAnimation();
            }
        });
    }
    /**
     * 返回true时不把页面标题同步到顶栏.
     */
    protected boolean shouldSkipTitleUpdate() {
        return false;
    }
}
