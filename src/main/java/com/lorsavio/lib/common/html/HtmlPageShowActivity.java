/*
 * Shows one web page inside this activity and exposes native services to that page's JavaScript.
 * onCreate reads the page location and options from the "param" DataInfo extra and turns them into
 * a file, asset or http URL. initViews then wires the top bar, and initWebView configures the
 * WebView, registers five JavaScript bridges and loads the page. The inner bridge class runs
 * network requests, SQL through DbOperations and UI actions, and answers by loading a javascript:
 * URL that calls a callback name supplied by the page. Bridge calls arrive off the main thread, so
 * view work is posted through the shared handler, and the back key walks WebView history before
 * closing.
 */
package com.lorsavio.lib.common.html;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.bean.DataInfo;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.lib.common.R;
import com.lorsavio.lib.common.html.plugin.MobileMethod_Database;
import com.lorsavio.lib.common.html.plugin.MobileMethod_Locate;
import com.lorsavio.lib.common.html.plugin.MobileMethod_Media;
import com.lorsavio.lib.common.html.plugin.MobileMethod_UI;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.component.view.TopBar;
import com.lorsavio.lib.component.view.TopBarClickListener;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.JsonUtils;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("JavascriptInterface")
public class HtmlPageShowActivity extends BaseActivity{

    private HtmlPageShowActivity activity;
    private WebView webView;
    /**
     * Final URL loaded into the WebView; shouldOverrideUrlLoading also compares each clicked
     * link's scheme and host against it.
     */
    private String pagePath;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult");
        // Only results carrying the media bridge's camera request code are forwarded; mediaMethod
        // is null until initWebView has run.
        if(mediaMethod!=null && requestCode== 1225){
            mediaMethod.afterCamera(requestCode,resultCode,data);
        }
    }

    //根据返回键判断，回到最上一层，或者关闭本页面
    private void goBackOrFinish(){
        // The back key uses this method, so a page reached by links steps back through history
        // before the activity itself closes.
        if(webView.canGoBack()){
            webView.goBack();
        }else{
            finishWithAnimation();
        }
    }

    private SharedPreferences prefs;

    //页面标题显示控件
    private TextView titleView;
    private ImageView backButton;
    //使用自己标题
    private String selfTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_webview);
        this.activity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // App-specific external storage folder "html", used as the base for the "sdcard" path
        // type.
        File file = getExternalFilesDir("html");
        String path = file.getAbsolutePath();
        String prefix = "file://"+path+File.separator;
        try {
            DataInfo dataInfo = getIntent().getParcelableExtra("param");
            Map<String, ?> param = dataInfo.getMap();
            String pathType = (String) param.get("pathtype");
            pagePath = (String) param.get("pathinfo");
            String needParse = (String) param.get("needparse");
            selfTitle = (String) param.get("selftitle");
            // Must be read before initViews, because initWebView passes questionId into the bridge
            // object, which keeps it for requestQuestionItems.
            questionId = (String) param.get(questionIdKey);
            // A missing or empty selftitle falls back to "true", so by default the launcher's
            // title is shown.
            if(StringUtils.isEmpty(selfTitle)){
                selfTitle = "true";
            }
            if("inner".equals(pathType)){
                pagePath = "file:///android_asset/"+pagePath;
            }else if("outer".equals(pathType)){
                pagePath = "http://"+pagePath;
            }else if("sdcard".equals(pathType)){
                pagePath = prefix+pagePath;
            }
            // Placeholders are substituted after the prefix is added, so braces anywhere in the
            // final URL are replaced.
            if("true".equals(needParse)){
                pagePath = replaceBracketParams(pagePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logInfo("HtmlPageShowActivity","解析菜单传递参数异常");
            CommonTools.showToast(activity,"系统异常，请联系管理员！",2);
            // On a parameter error the views are never initialised and no page is loaded.
            return;
        }
        initViews();

    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * bridge threads execute on the UI thread.
     */
    private Handler handler = new Handler();
    private void initViews() {
        TopBar topBar = (TopBar) findViewById(R.id.html_topbar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        webView = (WebView) findViewById(R.id.main_webview);
        titleView = (TextView) topBar.findViewById(R.id.title);
        initWebView();
        if("true".equals(selfTitle)){
            topBar.setTitle(getIntent().getStringExtra("title"));
        }
        topBar.setTopBarClickListener(new TopBarClickListener() {
            @Override
            public void leftBtnClick() {
                finishWithAnimation();
            }

            @Override
            public void rightBtnClick() {

            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 让应用支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Every load skips the WebView cache, so local pages edited on storage are reloaded fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links containing "tel:" are consumed and nothing is opened for them, because the
                // method still returns true below.
                if(url.indexOf("tel:")<0){
                    Uri page = Uri.parse(pagePath);
                    Uri target = Uri.parse(url);
                    if(TextUtils.equals(page.getScheme(), target.getScheme()) && TextUtils.equals(page.getHost(), target.getHost())){
                        view.loadUrl(url);
                    }else{
                        // Other sites open outside, away from this page's bridges
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    }
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setCancelable(false);
                b.create();
                b.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                b.setCancelable(false);
                b.create();
                b.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // WebView reports progress as 0–100, while the window progress feature uses
                // 0–10000, so 37 becomes 3700.
                activity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, final String title) {
                DebugLog.logInfo("HtmlPageShowActivity", "onReceivedTitle");
                activity.setTitle(title);
                // The callback may run off the main thread, so the text change is posted through
                // handler.
                if("false".equals(selfTitle)){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            titleView.setText(title);
                        }
                    });
                }

                super.onReceivedTitle(view, title);
            }
        });
        // Each name becomes a global object in page JavaScript; for example,
        // window.mobile.setTitle("x") reaches MobileMethodMgr.setTitle.
        webView.addJavascriptInterface(new MobileMethodMgr(questionId), "mobile");
        webView.addJavascriptInterface(new MobileMethod_UI(activity, webView), "mobile_ui");
        webView.addJavascriptInterface(new MobileMethod_Database(activity, webView), "mobile_database");
        webView.addJavascriptInterface(new MobileMethod_Locate(activity, webView), "mobile_locate");
        // Kept in a field so onActivityResult can return camera results to the same bridge
        // instance the page is using.
        mediaMethod = new MobileMethod_Media(activity, webView);
        webView.addJavascriptInterface(mediaMethod, "mobile_media");

        DebugLog.logInfo("HtmlPageShowActivity", "url to show:"+pagePath);
        if(!StringUtils.isEmpty(pagePath)){
            webView.loadUrl(pagePath);
        }
    }

    /**
     * Key of the DataInfo map entry whose value is used as the guid for requestQuestionItems.
     */
    public static String questionIdKey = "question_id";
    private String questionId;
    private MobileMethod_Media mediaMethod;

    private class MobileMethodMgr {
        private String idString;
        public MobileMethodMgr(String idString){
            this.idString = idString;
        }

        @JavascriptInterface
        public void updateDataByVersion(String version, String newData){
        }

        @JavascriptInterface
        public void setTitle(String title) {
            logDebug("setTitle:" + title);
            if (!TextUtils.isEmpty(title)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setText(title);
                    }
                });
            }
        }

        @JavascriptInterface
        public void backToMain() {
            logDebug("backToMain");
            // Posted because finishing an activity must happen on the main thread, not on the
            // bridge thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.finishWithAnimation();
                }
            });
        }

        @JavascriptInterface
        public void backToLast(final String title) {
            logDebug("backToLast");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Goes back when history exists and optionally retitles, because a page
                    // restored from history does not call setTitle itself; otherwise the activity
                    // closes.
                    if(webView.canGoBack()){
                        webView.goBack();
                        if(!TextUtils.isEmpty(title)){
                            titleView.setText(title);
                        }
                    }else {
                        activity.finishWithAnimation();
                    }
                }
            });
        }

        @JavascriptInterface
        public void back(){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.finishWithAnimation();
                }
            });
        }

        /**
         * 打开一个新的activity,如果title参数为空,则不会设置;
         */
        @JavascriptInterface
        public void gotoAction(String action, String title,String title1) {
            Intent intent = new Intent(action);
            // Restricting the intent to this app's package means the action string resolves only
            // to this app's own activities.
            intent.setPackage(activity.getPackageName());
            if (title != null) {
                intent.putExtra("title", title);
            }
            // When both titles are non-null, title1 overwrites title under the same "title" key.
            if(title1!=null){
                intent.putExtra("title", title1);
            }

            activity.startActivity(intent);
        }

        /**
         * 根据guid查询试题信息
         *
         * @param callbackName 回调函数
         */
        @JavascriptInterface
        public void requestQuestionItems(final String callbackName){
            NetResultParser netParser = new NetResultParser(activity);
            netParser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(String result) {
                    // The response is parsed and then re-serialised into a JSON object literal,
                    // which is pasted directly as the callback argument. Example: callback
                    // "onItems" produces javascript:onItems({...}).
                    JSONObject resultJson = JSON.parseObject(result);
                    String sendResult = resultJson+"";
                    String url = "javascript:"+callbackName+"("+sendResult+")";
                    if(DebugLog.enabled){
                        DebugLog.logInfo("HtmlPageShowActivity","requestJson result:"+result);
                    }
                    HtmlPageShowActivity.this.webView.loadUrl(url);
                }
            });
            List<NetWorkMgr.Condition> conArrayList = new ArrayList<NetWorkMgr.Condition>();
            NetWorkMgr.Condition con2 = new NetWorkMgr.Condition();
            con2.setCode("guid");
            con2.setOp("=");
            // Queries the "get_exam_info" code of feature "mobi2" with one condition, guid equal
            // to the question id given to this bridge.
            con2.setValue(idString);
            conArrayList.add(con2);
            NetWorkMgr.INSTANCE.queryDataMt("mobi2","get_exam_info",conArrayList,netParser,null);
        }

        /**
         * 一个通用的json请求方法
         */
        @JavascriptInterface
        public void requestJson(String code,String json,final String callbackName){
            NetResultParser netParser = new NetResultParser(activity);
            netParser.setSuccessCallback(new SuccessCallback() {
                @Override
                        public void doWhenSucc(String result) {
                            // Unlike requestQuestionItems, the raw response text is inserted
                            // unparsed, so the page receives whatever the server returned as a
                            // JavaScript expression.
                            String sendResult = result;
                            String url = "javascript:"+callbackName+"("+sendResult+")";
                            if(DebugLog.enabled){
                                DebugLog.logInfo("HtmlPageShowActivity","requestJson result:"+result);
                            }
                            HtmlPageShowActivity.this.webView.loadUrl(url);
                        }
            });
            //上传数据
            NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
            param.setFeatureCode("mobi2");
            param.setJson(json);
            param.setCode(code);
            // The posted JSON body is sent under feature "mobi2" with the page-chosen code; the
            // callback fires only on success through NetResultParser.
            NetWorkMgr.INSTANCE.post(param, netParser, true);
        }

        /**
         * 获取sql查询的结果具体数据
         */
        @JavascriptInterface
        public void execQuery(String sql,String[] params,final String callbackName){
            DebugLog.logInfo("HtmlPageShowActivity", "execQuery");
            // The query runs synchronously on the bridge thread; only the WebView call is moved to
            // the main thread. Each row becomes a column-to-value map, so the callback receives a
            // JSON array of objects.
            List<Map<String,String>> result = DbOperations.queryMaps(sql,params);

            final String resultStr = JsonUtils.toJsonString(result);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String url = "javascript:"+callbackName+"("+resultStr+")";
                    if(DebugLog.enabled){
                        DebugLog.logInfo("HtmlPageShowActivity", "execQuery result:"+resultStr);
                    }
                    webView.loadUrl(url);
                }
            });

        }
        /**
         * 获取sql查询的唯一结果
         * @param callbackName 回调函数
         */
        @JavascriptInterface
        public void getUniqueResult(String sql,String[] params,final String callbackName){
            DebugLog.logInfo("HtmlPageShowActivity", "getUniqueResult");
            // Returns one row as a single JSON object rather than an array.
            Map<String,String> data = DbOperations.getUniqueMap(sql,params);
            final String resultStr = JsonUtils.toJsonString(data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String url = "javascript:"+callbackName+"("+resultStr+")";
                    if(DebugLog.enabled){
                        DebugLog.logInfo("HtmlPageShowActivity", "getUniqueResult:"+resultStr);
                    }
                    webView.loadUrl(url);
                }
            });
        }

        /**
         * 执行多条简单的SQL 数据格式类似如下,可以用来批量插入
         * {
         *     'sql':插入语句
         *     'values':[[1,2,3],[2,3,4]]
         * }
         */
        @JavascriptInterface
        public void execSimpleMultiSqls(String json){
            DebugLog.logInfo("HtmlPageShowActivity", "execMultiSqls");
            String sql = null;
            // One Object[] per row of "values". Example: {"sql":"insert into t
            // values(?,?)","values":[[1,2],[3,4]]} produces two arrays of two parameters each, all
            // used with the same sql.
            List<Object[]> sqlValues = new ArrayList<>();
            try{
                JSONObject jsonObj = JSON.parseObject(json);
                sql = jsonObj.getString("sql");
                JSONArray values = jsonObj.getJSONArray("values");
                int size = values.size();
                for(int i = 0; i<size; i++){
                    JSONArray valueOne = values.getJSONArray(i);
                    int cols = valueOne.size();
                    Object[] objArray = new Object[cols];
                    for(int j = 0; j < cols; j ++){
                        objArray[j] = valueOne.get(j);
                    }
                    sqlValues.add(objArray);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Runs even after a parse error, using whatever was collected so far; sql stays null
            // if parsing failed before it was read.
            DbOperations.execSimpleMultiSqls(sql,sqlValues);
        }

        /**
         * 执行多条SQL,形式如下
         * @param json [{'sql':sql,'value':[param1,param2,..]},{},{}......]
         */
        @JavascriptInterface
        public void execMultiSqls(String json){
            DebugLog.logInfo("HtmlPageShowActivity", "execMultiSqls");
            // Parallel lists: each complete element adds its sql and its "value" parameters at the
            // same index.
            List<String> sqlList = new ArrayList<>();
            List<Object[]> sqlValues = new ArrayList<>();
            try{
                JSONArray array = JSON.parseArray(json);
                int size = array.size();
                for(int i = 0; i < size; i++){
                    JSONObject jsonObj = array.getJSONObject(i);
                    String sql = jsonObj.getString("sql");
                    sqlList.add(sql);
                    JSONArray jsonArray = jsonObj.getJSONArray("value");
                    int lg = jsonArray.size();
                    Object[] paraArray = new Object[lg];
                    for(int j = 0; j < lg; j++){
                        paraArray[j] = jsonArray.get(j);
                    }
                    sqlValues.add(paraArray);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            DbOperations.execMultiSqls(sqlList,sqlValues);
        }

        /**
         * 执行SQL语句
         */
        @JavascriptInterface
        public void execSql(String sql, String[] params) {
            DebugLog.logInfo("HtmlPageShowActivity", "execSql");
            // Runs immediately on the bridge thread with no callback, so the page cannot tell when
            // it has finished or whether it failed.
            DbOperations.execSql(sql, params);
        }
        //显示结果对话框
        @JavascriptInterface
        public void showGrade(String score){
            AbstractBasicActivity.showMessageDialog(activity,"结果",score,true);
        }
        //显示一个等待框
        @JavascriptInterface
        public void showWaitDialog(final String msg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.showProgressDialog(msg, true);
                }
            });
        }
        //关闭一个等待框
        @JavascriptInterface
        public void closeWaitDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.dismissProgressDialog();
                }
            });
        }
        //以Toast显示一个提示
        @JavascriptInterface
        public void alert(String msg) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }

        /**
         * 放大显示一张图片
         */
        @JavascriptInterface
        public void zoomImg(String url){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The single image is wrapped in a one-element list, because the viewer reads
                    // a list of paths from the "imgpaths" DataInfo.
                    List<String> list = new ArrayList<>();
                    list.add(url);
                    Intent intent = new Intent(activity, ZoomableImgShowActivity.class);
                    DataInfo dataInfo = new DataInfo();
                    dataInfo.setList(list);
                    intent.putExtra("imgpaths",dataInfo);
                    intent.putExtra("pathType",1);
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Replaces each {key} with the default SharedPreferences string for that key, or "" when the
     * key is absent. Example: "a.com/p?u={uid}" with uid stored as "42" becomes "a.com/p?u=42".
     * Empty braces "{}" are not matched, and each replace call removes every occurrence of that
     * token.
     */
    private String replaceBracketParams(String url) {
        String regexRule = "\\{([^\\}]+)\\}";
        Pattern pattern = Pattern.compile(regexRule);
        // The matcher scans the original string, so replaced text is never rescanned for new
        // placeholders.
        Matcher matcher = pattern.matcher(url);
        boolean find = matcher.find();
        while (find) {
            String toSearch = matcher.group(0);
            String key = matcher.group(1);
            String value = prefs.getString(key, "");
            url = url.replace(toSearch, value);
            find = matcher.find();
        }
        return url;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so the default finish never runs and history
        // navigation comes first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
