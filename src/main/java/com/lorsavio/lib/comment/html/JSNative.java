/*
 * Exposes native features to the page in a WebView, and each @JavascriptInterface method answers
 * by loading a "javascript:callback(args)" URL into it. Answers come from a network post, local
 * database tables, the location manager or activities started for result. The activity holds one
 * result listener. The constructor installs the photo listener, and selectUser swaps in its own
 * listener and puts the photo listener back when its result arrives. Several methods post loadUrl
 * to the main looper, and some run their database query on AsyncTask's executor first.
 */
package com.lorsavio.lib.comment.html;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.common.activity.ContactsSelectActivity;
import com.lorsavio.lib.component.activity.CommonTakeImgActivity;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.FileIntentUtils;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.support.LocateManager;
import com.lorsavio.locate.support.LocationReceiver;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 暴露给h5的类
 */
public class JSNative {
    /**
     * Folder for takeImag photos, resolved once when the class loads.
     */
    public static final String photoDir = BaseApplication.getSdPackagePath() + "photos/";
    private BaseActivity activity;
    /**
     * Written by takeImag and read by the photo listener, so only the most recent capture path is
     * remembered.
     */
    private String imagePath;
    private AbstractBasicActivity.ActivityResultListener photoResultListener;
    /**
     * Every callback delivers its result by loading a javascript: URL into this view.
     */
    WebView webView;

    static {
        BaseApplication.getSdPackagePath();
    }

    public JSNative(BaseActivity activity, final WebView webView) {
        this.activity = activity;
        this.webView = webView;

        File dir = new File(activity.getFilesDir().getAbsolutePath() + "/JSNative/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Ignores the request code, so any RESULT_OK that reaches this listener reports the last
        // imagePath. JSON.toJSONString quotes the path, giving a call like
        // setImg("…/photos/<guid>.jpg").
        photoResultListener = new AbstractBasicActivity.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    String url = "javascript:setImg(" + JSON.toJSONString(imagePath) + ")";

                    Log.i("jsNativeQuery_url", url);
                    webView.loadUrl(url);
                }

            }
        };
        // Replaces whatever listener the activity held before.
        activity.setActivityResultListener(photoResultListener);
    }


    /**
     * 统一post接口，回调为包含服务器返回json的函数
     *
     * @param code    服务端编码
     * @param json    请求json串
     * @param backFun 回调函数
     */
    @JavascriptInterface
    public void post(String code, String json, final String backFun, final ArrayList<String> transJson, final boolean isNeedCache) {
        // A successful response is spliced in unquoted, so it must already be a valid JavaScript
        // expression such as a JSON object. Any failure, whatever its errorCode, calls
        // backFun({code:1,message:""}).
        final OkHttpMgr.ResultCallback resultCallback = new OkHttpMgr.ResultCallback() {
            @Override
            public void onSuccess(final String response) {
                String url = "javascript:" + backFun + "(" + response + ")";
                Log.i("jsNativeQuery_url", url);

                webView.loadUrl(url);
            }

            @Override
            public void onFailure(Integer errorCode) {
                String url = "javascript:" + backFun + "({code:" + 1 + ",message:\"\"})";
                Log.i("jsNativeQuery_url", url);

                webView.loadUrl(url);
            }
        };

        // The request is sent only when transJson is null or empty, always with feature code
        // "mobi2" and the caller's cache flag.
        if (transJson == null || transJson.size() == 0) {
            NetPostMgr.NetWorkParam netWorkParam = new NetPostMgr.NetWorkParam();
            netWorkParam.setCode(code);
            netWorkParam.setCaching(isNeedCache);
            netWorkParam.setFeatureCode("mobi2");
            netWorkParam.setJson(json);
            NetWorkMgr.INSTANCE.postH5(netWorkParam, resultCallback);
        }
    }

    /**
     * 返回上一个界面
     */
    @JavascriptInterface
    public void goBack() {
        // JavascriptInterface methods run on a WebView background thread, so finishing the
        // activity is moved to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finishWithAnimation();
            }
        });
    }

    /**
     * 跳转到照相界面
     *
     * @param needCustom 是否自定义相机
     * @param callback   回调
     */
    @JavascriptInterface
    public void takeImag(boolean needCustom, int callback) {
        // Each call makes a fresh GUID-named file path, overwriting the path from any earlier
        // capture.
        imagePath = photoDir + StringUtils.generateGuid() + ".jpg";

        // The custom camera receives the plain path, while the system camera receives a Uri built
        // for the file by FileIntentUtils.
        if (needCustom) {
            Intent intent = new Intent(activity, CommonTakeImgActivity.class);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imagePath);
            // The page's callback number is only used as the request code, and the photo listener
            // does not read it.
            activity.startActivityForResult(intent, callback);
        } else {
            Intent tt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            tt.putExtra(MediaStore.EXTRA_OUTPUT, FileIntentUtils.getUriForFile(activity, new File(imagePath)));
            activity.startActivityForResult(tt, callback);
        }
    }

    /**
     * 展示 图片
     */
    @JavascriptInterface
    public void showImage(String obj) {
        // Expects JSON such as {"defaultNum":0,"urls":[...]}. Parse errors or a missing urls array
        // are caught and printed, and no viewer opens.
        try {
            JSONObject info = JSON.parseObject(obj);
            if(info == null){
                return;
            }

            int defaultNum = info.getIntValue("defaultNum");
            JSONArray items = info.getJSONArray("urls");
            List<String> urls = new ArrayList<>();
            String baseUrl = null;

            for(int i = 0; i < items.size(); i++) {
                String shotUrl = items.getString(i);
                // Entries starting with "http", "https" included, are used as given. Others are
                // joined to the base URL, which is fetched at most once, so "upload/a.jpg" becomes
                // joinUrl(baseUrl, "upload/a.jpg").
                if(shotUrl.startsWith("http")){
                    urls.add(shotUrl);
                }else{
                    if(baseUrl == null) {
                        baseUrl = BaseApplication.getBaseUrl();
                    }
                    urls.add(StringUtils.joinUrl(baseUrl, shotUrl));
                }
            }
            ZoomableImgShowActivity.startViewerWithDownload(activity, urls, defaultNum, false, 1, 1, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择人员
     *
     * @param callback 回调
     */
    @JavascriptInterface
    public void selectUser(final String callback) {
        Intent intent = new Intent(activity, ContactsSelectActivity.class);

        // The picker's result must not reach the photo listener. Its listener restores
        // photoResultListener first, before any other check, so later photos work even after a
        // cancel.
        activity.setActivityResultListener(new AbstractBasicActivity.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                activity.setActivityResultListener(photoResultListener);
                if (resultCode == Activity.RESULT_OK) {
                    // The userinfo extra is spliced in unquoted as the callback argument, and an
                    // empty or missing value means the page gets no call.
                    final String users = data == null ? null : data.getStringExtra("userinfo");

                    if (TextUtils.isEmpty(users)) return;
                    String url = "javascript:" + callback + "(" + users + ")";
                    Log.i("jsNativeQuery_url", url);

                    webView.loadUrl(url);
                }
            }
        });
        activity.startActivityForResult(intent, 0);

    }


    /**
     * 获得uuid
     */
    @JavascriptInterface
    public String getUUID() {
        return StringUtils.generateGuid();
    }

    /**
     * 获取当前用户信息（用户名，所属部门）
     *
     * @param callback 回调
     */
    @JavascriptInterface
    public void getUserInfo(final String callback) {
        // Fields absent from the DbEditor store are sent as empty strings.
        String deptGuid = DbEditor.INSTANCE.getString("deptGuid", "");
        String userGuid = DbEditor.INSTANCE.getString("userGuid", "");
        String userName = DbEditor.INSTANCE.getString("userName", "");
        String deptName = DbEditor.INSTANCE.getString("deptName", "");
        final JSONObject object = new JSONObject();
        object.put("deptGuid", deptGuid);
        object.put("userGuid", userGuid);
        object.put("userName", userName);
        object.put("deptName", deptName);

        // The values are read on the bridge thread, but loadUrl is posted to the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                String url = "javascript:" + callback + "(" + object.toJSONString() + ")";
                Log.i("jsNativeQuery_url", url);
                webView.loadUrl(url);
            }
        });
    }

    /**
     * @param callback 回调
     */
    @JavascriptInterface
    public void getMsgCount(String funcCode, String callback) {
        // Runs synchronously on the bridge thread, and a missing row yields a count of 0.
        Map<String, String> row = DbOperations.getUniqueMap("select * from work_flow_index where name=?", new String[]{funcCode});
        final int count = row == null ? 0 : NumberUtil.parseInt(row.get("count"));
        Handler handler = new Handler(Looper.getMainLooper());
        final String cb = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String url = "javascript:" + cb + "(" + count + ")";
                Log.i("jsNativeQuery_url", url);
                webView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void delectMenuItemCount(String funcCode) {
        // Zeroes the stored count, so a later getMsgCount for the same funcCode returns 0.
        DbOperations.execSql("update work_flow_index set count=0 where name=?", new Object[]{funcCode});
    }


    /**
     * 获取 审批  工作菜单
     * <p>
     * sql: select * from html_examine_menu
     */
    @JavascriptInterface
    public void getApprovalMenu(final String callback) {
        // The query runs off the bridge thread on AsyncTask's executor, and the result is sent as
        // a JSON array of row maps.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List dbRows = DbOperations.queryMaps("select * from html_examine_menu", null);
                Handler handler = new Handler(Looper.getMainLooper());
                final List picWorkList = dbRows;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String url = "javascript:" + callback + "(" + JSON.toJSONString(picWorkList) + ")";
                        Log.i("jsNativeQuery_url", url);
                        webView.loadUrl(url);
                    }
                });
            }
        });
    }

    /**
     * 根据  表单 guid   获取表单内容
     * select * from html_mobile_form where guid = '#{指定guid}'
     */
    @JavascriptInterface
    public void getFormInfo(String guid, final String callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> dbRows = DbOperations.getUniqueMap("select * from html_mobile_form where guid=?", new String[]{guid});
                // When no form matches the guid, the callback is never invoked.
                if (dbRows == null)
                    return;
                Handler handler = new Handler(Looper.getMainLooper());
                final Map<String, String> picWorkList = dbRows;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String url = "javascript:" + callback + "(" + JSON.toJSONString(picWorkList) + ")";
                        Log.i("jsNativeQuery_url", url);
                        webView.loadUrl(url);
                    }
                });
            }
        });
    }

    /**
     * 定位，结果（key、经纬度、地址）以json传给回调函数
     *
     * @param key      页面的请求标识，原样带回
     * @param callback 回调函数
     */
    @JavascriptInterface
    public void startLocate(final String key, final String callback) {
        // Every onReceive posts one callback carrying the caller's key unchanged, so the page can
        // match each reply to its request.
        LocateManager.INSTANCE.startMainLocationClient(new LocationReceiver() {
            @Override
            public void onReceive(final LocationInfo info) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject object = new JSONObject();
                        object.put("key", key);
                        object.put("lng", info.getLng());
                        object.put("lat", info.getLat());
                        object.put("addr", info.getAddress());
                        String url = "javascript:" + callback + "(" + object.toJSONString() + ")";
                        Log.i("jsNativeQuery_url", url);
                        webView.loadUrl(url);
                    }
                });
            }
        });
    }


}
