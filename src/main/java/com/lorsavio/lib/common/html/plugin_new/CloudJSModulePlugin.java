/*
 * Forwards web-page requests to the cloud service. execute maps the method name to a handler: only
 * get and post send a request, while put, delete and patch answer with an error. Both get and post
 * read their request from param's arg_0 object. They join cloudUrl onto the given url or the
 * application's cloud base URL, then hand a NetWorkParam and a NetResultParser to NetWorkMgr,
 * whose success, fail and timeout callbacks become the matching JSCallback calls. post also
 * attaches stored images and runs the "after" action through ActionDispatcher before it reports
 * success, and it registers an offline handler.
 */
package com.lorsavio.lib.common.html.plugin_new;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.html.interfaces.JsActivityContext;
import com.lorsavio.html.callback.JSCallback;
import com.lorsavio.html.interfaces.JsPlugin;
import com.lorsavio.lib.net.afteraction.ActionDispatcher;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.handle.FailCallback;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;
import com.lorsavio.net.handle.TimeoutCallback;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.NumberUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 描        述:云端接口js对接
 */
public class CloudJSModulePlugin implements JsPlugin {
    /**
     * Log tag shared by the debug output and by the info message logged when a response is not
     * JSON.
     */
    private static final String TAG = "CloudJSModulePlugin";

    /**
     * Returns true when the method is one of the five verbs and false otherwise, so true only
     * means the call was routed; the real outcome always reaches the page through callback.
     */
    @Override
    public Object execute(final JsActivityContext context,String method, JSONObject param, JSCallback callback) {
        // The whole param is serialized only when debug logging is enabled, so normal runs skip
        // the JSON conversion.
        if (DebugLog.enabled)
            DebugLog.logDebug(TAG, "param-->" + JSON.toJSONString(param));
        switch (method) {
            case "post":
                post(context, param, callback);
                return true;
            case "put":
                put(context, param, callback);
                return true;
            case "delete":
                delete(context, param, callback);
                return true;
            case "get":
                get(context, param, callback);
                return true;
            case "patch":
                patch(context, param, callback);
                return true;
            default:
                return false;
        }
    }

    /**
     * Every patch call gets the not-yet-available error; param is ignored.
     */
    private void patch(JsActivityContext context, JSONObject param, JSCallback callback) {
        callback.error("暂未开放");
    }

    /**
     * Reports through callback in one of four ways: an error when param is null, a timeout when
     * there is no connection, or the parser's success, fail or timeout callback once the request
     * has run.
     */
    private void get(JsActivityContext context, JSONObject param, final JSCallback callback) {
        if (param == null) {
            callback.error("param参数为空！");
            return;
        }
        // With no network the page gets callback.timeout rather than an error, so a timed-out
        // request and an offline device look the same to the caller.
        boolean isNetConnect = BaseApplication.isNetConnect();
        if (isNetConnect) {
            //封装参数
            JSONObject json = param.getJSONObject("arg_0");
            String url = json.getString("url");//url可空
            String cloudUrl = json.getString("cloudUrl");
            // The base is url when it is non-empty, otherwise the application's cloud base URL;
            // StringUtils.joinUrl then joins cloudUrl onto it.
            cloudUrl = StringUtils.joinUrl(TextUtils.isEmpty(url) ? BaseApplication.getCloudBaseUrl() : url, cloudUrl);
            String data = json.getString("data");
            NetPostMgr.NetWorkParam netParam = new NetPostMgr.NetWorkParam();
            netParam.setCloudUrl(cloudUrl);
            // data is handed over as a string without being parsed, so it must already be the JSON
            // text the service expects.
            netParam.setJson(data);
            netParam.setVisible(true);
            //请求
            NetResultParser parser = new NetResultParser(context.getActivity());
            parser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(String data) {
                    try {
                        // A response that fastjson can parse reaches the page as the parsed
                        // object; any response it rejects is passed on as the raw string, so the
                        // page may get either type.
                        Object target = JSON.parse(data);
                        callback.success(target);
                    } catch(Exception e) {
                        DebugLog.logInfo(TAG, "返回值不是json格式");
                        callback.success(data);
                    }
                }
            });
            parser.setFailCallback(new FailCallback() {
                @Override
                public void doWhenFail(String errorCode, String message) {
                    // An empty failure message becomes a generic system-error message, and the
                    // string error code is turned into an int by NumberUtil.parseInt.
                    String error = TextUtils.isEmpty(message) ? "系统异常，请重新登录后再尝试操作！" : message;
                    callback.fail(NumberUtil.parseInt(errorCode), error);
                }
            });
            parser.setTimeoutCallback(new TimeoutCallback() {
                @Override
                public void doWhenTimeout() {
                    callback.timeout();
                }
            });
            // get passes false as the last argument, where post passes true and also registers an
            // offline handler.
            NetWorkMgr.INSTANCE.execCloudInterface(netParam, parser, false);
        } else {
            callback.timeout();
        }
    }

    /**
     * delete is not available yet and always answers with the same error as put and patch.
     */
    private void delete(JsActivityContext context, JSONObject param, JSCallback callback) {
        callback.error("暂未开放");

    }

    /**
     * put is not available yet; param is ignored.
     */
    private void put(JsActivityContext context, JSONObject param, JSCallback callback) {
        callback.error("暂未开放");
    }

    /**
     * Works like get, but it can upload images, runs the "after" action before it answers, and has
     * an offline path.
     */
    private void post(final JsActivityContext context, JSONObject param, final JSCallback callback) {
        if (param == null) {
            callback.error("param参数为空！");
            return;
        }
        boolean isNetConnect = BaseApplication.isNetConnect();
        if (isNetConnect) {
            //封装参数
            JSONObject json = param.getJSONObject("arg_0");
            final Activity activity = context.getActivity();
            String url = json.getString("url");//url可空
            String cloudUrl = json.getString("cloudUrl");
            cloudUrl = StringUtils.joinUrl(TextUtils.isEmpty(url) ? BaseApplication.getCloudBaseUrl() : url, cloudUrl);
            String fileCategory = json.getString("fileCategory");
            // A missing or empty fileCategory falls back to IMG_STORE.
            fileCategory = TextUtils.isEmpty(fileCategory) ? "IMG_STORE" : fileCategory;
            String data = json.getString("data");
            // after is final because the success and offline handlers both capture it;
            // ActionDispatcher gets it in both cases.
            final String after = json.getString("after");
            final NetPostMgr.NetWorkParam netParam = new NetPostMgr.NetWorkParam();
            netParam.setCloudUrl(cloudUrl);
            netParam.setJson(data);
            netParam.setVisible(true);
            netParam.setFileCategory(fileCategory);
            //处理照片
            JSONArray array = json.getJSONArray("images");
            if (array != null && !array.isEmpty()) {
                List<File> files = new ArrayList<>();
                // getExternalFilesDir returns null when external storage is unavailable; the page
                // then gets an error object whose result field holds the message, and no request
                // is sent.
                File dir = activity.getExternalFilesDir("image_common_tempdir");
                if (dir == null) {
                    JSONObject obj = new JSONObject();
                    obj.put("result", "图片数据解析失败，请检查SD卡！");
                    callback.error(obj);
                    return;
                }
                for (int i = 0; i < array.size(); i++) {
                    String val = array.getString(i);
                    if (val != null) {
                        String[] keys = val.split(",");
                        if (keys != null && keys.length > 0) {
                            for (String key : keys) {
                                File file = new File(dir.getPath() + File.separator + key + ".jpg");
                                if (file.exists()) {
                                    files.add(file);
                                }
                            }
                        }
                    }
                }
                // The list is set even when none of the named files exist, in which case it is
                // empty.
                netParam.setFiles(files);
            }
            //请求
            NetResultParser parser = new NetResultParser(activity);
            // Turned off for post only; get keeps the parser's default.
            parser.setShowErrorMessage(false);
            parser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(final String data) {
                    // The page hears of success only when the dispatcher runs this Runnable, after
                    // the after action has been given the response data and netParam.
                    ActionDispatcher.dispatch(activity, after, data, netParam, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Object target = JSON.parse(data);
                                callback.success(target);
                            } catch(Exception e) {
                                DebugLog.logInfo(TAG, "返回值不是json格式");
                                callback.success(data);
                            }
                        }
                    });
                }
            });
            parser.setFailCallback(new FailCallback() {
                @Override
                public void doWhenFail(String errorCode, String message) {
                    String error = TextUtils.isEmpty(message) ? "系统异常，请重新登录后再尝试操作！" : message;
                    callback.fail(NumberUtil.parseInt(errorCode), error);
                }
            });
            parser.setTimeoutCallback(new TimeoutCallback() {
                @Override
                public void doWhenTimeout() {
                    callback.timeout();
                }
            });
            // When the request is kept offline, the after action is dispatched with null data;
            // only then is the page told that the data went to the offline store.
            parser.setOfflineRunnable(new Runnable() {
                @Override
                public void run() {
                    ActionDispatcher.dispatch(activity, after, null, netParam, new Runnable() {
                        @Override
                        public void run() {
                            callback.offline("数据已进入离线库,有网时会自动提交,可在系统设置->离线缓存中查看数据");
                        }
                    });
                }
            });
            // true is passed here together with the offline handler above.
            NetWorkMgr.INSTANCE.execCloudInterface(netParam, parser, true);
        } else {
            callback.timeout();
        }
    }

}
