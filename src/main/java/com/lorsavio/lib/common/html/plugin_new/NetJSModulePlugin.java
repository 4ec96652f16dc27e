/*
 * Bridges network requests from a web page's JavaScript to the app's HTTP layer. execute routes a
 * method name to a handler, but only get and post send anything; the other verbs answer with an
 * error. Both senders build a NetWorkParam from the "arg_0" object, show the shared progress
 * dialog and register NetResultParser hooks that turn success, failure and timeout into JSCallback
 * calls and close the dialog on completion. post also attaches local image files, runs an
 * after-action through ActionDispatcher before answering, and can park the request in an offline
 * store.
 */
package com.lorsavio.lib.common.html.plugin_new;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.view.MyProgressDialog;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NetJSModulePlugin implements JsPlugin {
    private static final String TAG = "NetJSModulePlugin";
    /**
     * Created lazily by showWaitDialog and never reset to null, so every later request reuses it,
     * and overlapping requests share one dialog that the first completion closes.
     */
    private MyProgressDialog progressDialog;

    @Override
    public Object execute(final JsActivityContext activityCtx, String methodName, JSONObject param, final JSCallback callback) {
        if (DebugLog.enabled) {
            DebugLog.logDebug(TAG, "param-->" + JSON.toJSONString(param));
        }
        // The return value only says whether the name was recognised: true for the five verbs even
        // when their handler reports an error, false for anything else, in which case no callback
        // is invoked.
        switch (methodName) {
            case "post":
                post(activityCtx, param, callback);
                break;
            case "get":
                get(activityCtx, param, callback);
                break;
            case "put":
                put(activityCtx, param, callback);
                break;
            case "delete":
                delete(activityCtx, param, callback);
                break;
            case "patch":
                patch(activityCtx, param, callback);
                break;
            default:
                return false;
        }
        return true;
    }

    private void put(final JsActivityContext activityCtx, JSONObject param, final JSCallback callback) {
        // Answers at once through callback.error without touching the network; delete and patch
        // below behave the same way.
        callback.error("暂未开放");
    }

    private void delete(final JsActivityContext activityCtx, JSONObject param, final JSCallback callback) {
        callback.error("暂未开放");
    }

    private void patch(final JsActivityContext activityCtx, JSONObject param, final JSCallback callback) {
        callback.error("暂未开放");
    }

    private void get(final JsActivityContext activityCtx, JSONObject param, final JSCallback callback) {
        // A null param is reported as an error, but param must also hold an "arg_0" object, since
        // its fields are read without a check.
        if (param == null) {
            callback.error("param参数为空！");
            return;
        }

        // With no connection the page gets callback.timeout rather than an error, so being offline
        // looks the same as a slow server.
        if (BaseApplication.isNetConnect()) {
            JSONObject ajaxParam = param.getJSONObject("arg_0");
            String url = ajaxParam.getString("url");
            String code = ajaxParam.getString("code");
            NetPostMgr.NetWorkParam netParam = new NetPostMgr.NetWorkParam();
            netParam.setUrl(url);// 后台访问地址
            netParam.setCode(code);
            netParam.setJson(ajaxParam.getString("data"));
            netParam.setFeatureCode(ajaxParam.getString("serviceCode"));

            // The dialog is shown before the request starts and is hidden only by the completion
            // runnable registered below.
            showWaitDialog(activityCtx);

            NetResultParser parser = new NetResultParser(activityCtx.getActivity());
            parser.setKeepProgress(true);
            parser.setShowErrorMessage(false);
            parser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(String result) {
                    try {
                        // The body is handed to the page as parsed JSON when possible; if parsing
                        // throws, the raw text is passed to success instead.
                        Object jsonObject = JSON.parse(result);
                        callback.success(jsonObject);
                    } catch (Exception e) {
                        DebugLog.logInfo(TAG, "返回值不是json格式");
                        callback.success(result);
                    }
                }
            });
            parser.setFailCallback(new FailCallback() {
                @Override
                public void doWhenFail(String code, String msg) {
                    // A null or empty message is replaced with a default text asking the user to
                    // log in again and retry.
                    if (TextUtils.isEmpty(msg)) {
                        msg = "系统异常，请重新登录后再尝试操作！";
                    }
                    callback.fail(NumberUtil.parseInt(code), msg);
                }
            });
            parser.setTimeoutCallback(new TimeoutCallback() {
                @Override
                public void doWhenTimeout() {
                    callback.timeout();
                }
            });
            parser.setCompleteRunnable(new Runnable() {
                @Override
                public void run() {
                    closeWaitDialog(activityCtx);
                }
            });

            // Unlike post, get passes false here and registers no offline runnable.
            NetWorkMgr.INSTANCE.post(netParam, parser, false);
        } else {
            callback.timeout();
        }
    }

    private void post(final JsActivityContext activityCtx, JSONObject param, final JSCallback callback) {
        if (param == null) {
            callback.error("param参数为空！");
            return;
        }
        JSONObject ajaxParam = param.getJSONObject("arg_0");
        if (BaseApplication.isNetConnect()) {
            final Activity activity = activityCtx.getActivity();
            // Names the after-action that ActionDispatcher runs with the response, or with null
            // when the request goes to the offline store.
            final String after = ajaxParam.getString("after");
            final NetPostMgr.NetWorkParam netParam = new NetPostMgr.NetWorkParam();
            netParam.setUrl(ajaxParam.getString("url"));// 后台访问地址
            netParam.setCode(ajaxParam.getString("code"));
            netParam.setJson(ajaxParam.getString("data"));
            netParam.setFeatureCode(ajaxParam.getString("serviceCode"));
            // Caching, visibility, display name and comments are fixed values, not taken from the
            // page.
            netParam.setCaching(false);
            netParam.setVisible(false);
            netParam.setShowName("离线数据");
            netParam.setComments("");

            // Each array entry may list several image ids separated by commas, each mapped to
            // "<id>.jpg" in the app's "image_common_tempdir" external files directory; an entry
            // "a,b" yields a.jpg and b.jpg.
            JSONArray imagesJsonArray = ajaxParam.getJSONArray("images");
            if (imagesJsonArray != null && !imagesJsonArray.isEmpty()) {
                List<File> images = new ArrayList<>();
                File baseFileDir = activity.getExternalFilesDir("image_common_tempdir");
                // getExternalFilesDir returns null when shared storage is unavailable; the call
                // then ends with an error object before any dialog is shown.
                if (baseFileDir == null) {
                    JSONObject object = new JSONObject();
                    object.put("result", "图片数据解析失败，请检查SD卡！");
                    callback.error(object);
                    return;
                }
                for (int i = 0; i < imagesJsonArray.size(); i++) {
                    String perImg = imagesJsonArray.getString(i);
                    if (perImg != null) {
                        for (String imgId : perImg.split(",")) {
                            File imgFile = new File(baseFileDir.getPath() + File.separator + imgId + ".jpg");
                            // Missing files are skipped silently, as are ids such as "../x" that
                            // resolve outside the directory.
                            if (imgFile.exists() && isInsideDir(baseFileDir, imgFile)) {
                                images.add(imgFile);
                            }
                        }
                    }
                }

                // Files are set whenever the array was non-empty, even if no id matched and the
                // list is empty.
                netParam.setFiles(images);
            }

            showWaitDialog(activityCtx);

            NetResultParser parser = new NetResultParser(activity);
            parser.setKeepProgress(true);
            parser.setShowErrorMessage(false);
            parser.setSuccessCallback(new SuccessCallback() {
                @Override
                public void doWhenSucc(final String result) {
                    // The page is answered only from inside the after-action's runnable, so it
                    // sees the result after dispatch finishes.
                    ActionDispatcher.dispatch(activity, after, result, netParam, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Object jsonObject = JSON.parse(result);
                                callback.success(jsonObject);
                            } catch (Exception e) {
                                DebugLog.logInfo(TAG, "返回值不是json格式");
                                callback.success(result);
                            }
                        }
                    });
                }
            });
            parser.setFailCallback(new FailCallback() {
                @Override
                public void doWhenFail(String code, String msg) {
                    if (TextUtils.isEmpty(msg)) {
                        msg = "系统异常，请重新登录后再尝试操作！";
                    }
                    callback.fail(NumberUtil.parseInt(code), msg);
                }
            });
            parser.setTimeoutCallback(new TimeoutCallback() {
                @Override
                public void doWhenTimeout() {
                    callback.timeout();
                }
            });
            // request was stored in the offline cache for later submission
            parser.setOfflineRunnable(new Runnable() {
                @Override
                public void run() {
                    // The after-action runs with a null result, since no response exists yet, and
                    // then the page is told through callback.offline that the data is queued.
                    ActionDispatcher.dispatch(activity, after, null, netParam, new Runnable() {
                        @Override
                        public void run() {
                            callback.offline("数据已进入离线库,有网时会自动提交,可在系统设置->离线缓存中查看数据");
                        }
                    });
                }
            });
            parser.setCompleteRunnable(new Runnable() {
                @Override
                public void run() {
                    closeWaitDialog(activityCtx);
                }
            });

            // true here, with the offline runnable above, is the path that lets a post request be
            // stored instead of failing.
            NetWorkMgr.INSTANCE.post(netParam, parser, true);
        } else {
            callback.timeout();
        }
    }

    /**
     * Compares canonical paths so "..", "." and symbolic links are resolved first; the trailing
     * separator stops "/x/img" from matching "/x/img2/a.jpg", and an IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posted to the UI thread because the dialog must be touched there; the dialog keeps the
     * activity it was first created with, even when a later request comes from another activity.
     */
    private void showWaitDialog(JsActivityContext activityCtx) {
        final Activity activity = activityCtx.getActivity();
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    if (progressDialog == null) {
                        progressDialog = MyProgressDialog.create(activity);
                    }
                    progressDialog.setCancelable(true);

                    // Skips show when the dialog is already visible, so a second request while one
                    // is pending does not stack dialogs; any exception is only printed.
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Dismisses but keeps the instance for the next showWaitDialog; like showing, it runs on the
     * UI thread and swallows exceptions.
     */
    private void closeWaitDialog(JsActivityContext activityCtx) {
        activityCtx.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
