/*
 * Bridges calls from a web page to native Android features: execute receives an action name plus
 * JSON arguments and hands them to one handler, which opens native screens, shows dialogs or
 * toasts, picks users or files, uploads a picked file, or downloads a file and optionally opens
 * it. Handlers that wait on another screen register a result listener on the web view before
 * starting that screen, so the result reaches the page's JSCallback. Uploads and downloads run on
 * AsyncTask executors and post every UI change back through runOnUiThread. The single
 * progressDialog field is shared by the upload and download paths, which show it before work
 * starts and dismiss it once the work ends.
 */
package com.lorsavio.lib.common.html.plugin_new;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.base.view.MyProgressDialog;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.html.interfaces.JsActivityContext;
import com.lorsavio.html.callback.JSCallback;
import com.lorsavio.html.interfaces.JsPlugin;
import com.lorsavio.html.view.NativeWebView;
import com.lorsavio.lib.common.activity.CommonUserSelectActivity;
import com.lorsavio.lib.common.activity.ContactsSelectActivity;
import com.lorsavio.lib.common.event.HtmlCloseResultEvent;
import com.lorsavio.lib.component.activity.FileExplorerActivity;
import com.lorsavio.lib.component.activity.NaviWebViewActivity;
import com.lorsavio.lib.component.activity.ZoomableImgShowActivity;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.net.utils.RegUtils;
import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.lib.tool.cache.BitmapLruCacheMgr;
import com.lorsavio.lib.tool.util.AppIntents;
import com.lorsavio.lib.tool.util.DownloadUtil;
import com.lorsavio.lib.tool.util.EventBusUtil;
import com.lorsavio.lib.tool.util.FileOpenUtils;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.lib.tool.util.PermissionUtil;
import com.lorsavio.lib.tool.util.ProjectUtil;
import com.lorsavio.lib.tool.util.UriUtil;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class UIJSModulePlugin implements JsPlugin
{
    /**
     * Created lazily by showWaitDialog for the activity seen on first use and then reused;
     * parseFile and startDownloadFile both open and close this one instance, so the first close
     * ends the dialog for any other operation still running.
     */
    private MyProgressDialog progressDialog;

    /**
     * Request codes 1419 and 1420 tell the system picker apart from the in-app
     * FileExplorerActivity; only the listener installed by selectFile checks them, while
     * gotoSelectUser uses request code 1 and ignores the code.
     */
    private final int REQUESTCODE_SELECTFILE_SYS = 1000 + 419;
    private final int REQUESTCODE_SELECTFILE_OWN = 1000 + 420;

    /**
     * Returns TRUE when the action name is recognised and FALSE otherwise; TRUE means the handler
     * was started, not that it finished, since many handlers answer the callback later or never
     * call it at all.
     */
    @Override
    public Object execute(JsActivityContext jsActivityContext, String action, JSONObject param, JSCallback jsCallback)
    {
        if (DebugLog.enabled) DebugLog.logDebug("UIJSModulePlugin", "param-->" + JSON.toJSONString(param));
        if ("gotoAction".equals(action))
        {
            gotoAction(jsActivityContext, param, jsCallback);
        }
        else if ("gotoHtml".equals(action))
        {
            gotoHtml(jsActivityContext, param, jsCallback);
        }
        else if ("close".equals(action))
        {
            close(jsActivityContext, param);
        }
        else if ("showNew".equals(action))
        {
            showNew(jsActivityContext, param);
        }
        else if ("gotoSelectUser".equals(action))
        {
            gotoSelectUser(jsActivityContext, param, jsCallback);
        }
        else if ("alert".equals(action))
        {
            alert(jsActivityContext, param, jsCallback);
        }
        else if ("confirm".equals(action))
        {
            confirm(jsActivityContext, param, jsCallback);
        }
        else if ("toast".equals(action))
        {
            toast(jsActivityContext, param, jsCallback);
        }
        else if ("registLogin".equals(action))
        {
            registLogin(jsActivityContext, param, jsCallback);
        }
        else if ("showImage".equals(action))
        {
            showImage(jsActivityContext, param, jsCallback);
        }
        else if ("selectFile".equals(action))
        {
            selectFile(jsActivityContext, param, jsCallback);
        }
        else if ("downloadFile".equals(action))
        {
            downloadFile(jsActivityContext, param, jsCallback);
        }
        else if ("downloadAndScanFile".equals(action))
        {
            downloadAndScanFile(jsActivityContext, param, jsCallback);
        }
        else
        {
            // Unknown actions leave the callback untouched; the caller learns of them only through
            // this FALSE.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Reads tenantcode from arg_0, logs the user out and then starts the login screen carrying
     * that code; when arg_0 is absent nothing happens and the callback is not used on any path.
     */
    private void registLogin(final JsActivityContext context, JSONObject param, JSCallback callback)
    {
        final JSONObject arg_0 = param.getJSONObject("arg_0");
        if(arg_0 != null)
        {
            final String tenantcode = arg_0.getString("tenantcode");
            // The login screen is started only inside the runnable passed to doLogout, so it opens
            // after the logout step has run rather than alongside it.
            RegUtils.doLogout(context.getActivity(), new Runnable()
            {
                @Override
                public void run()
                {
                    Map<String,String> params = new HashMap<>();
                    params.put("tenantcode",tenantcode);
                    AppIntents.startLoginActivity(context.getActivity(),true,params);
                }
            });
        }
    }

    /**
     * Shows a two-button dialog and reports confirm as success("") and cancel as error(""); arg_0
     * is dereferenced directly, so it must be present. With arg_0 {"content":"Delete?"} the empty
     * title and button texts fall back to "提示", "确认" and "取消".
     */
    private void confirm(final JsActivityContext context, JSONObject param, final JSCallback callback)
    {
        JSONObject arg_0 = param.getJSONObject("arg_0");
        String content = arg_0.getString("content");
        String title = arg_0.getString("title");
        String confirmBtnStr = arg_0.getString("confirmBtn");
        String cancelBtnStr = arg_0.getString("cancelBtn");
        boolean cancelable = false;

        if (TextUtils.isEmpty(title)) title = "提示";
        if (TextUtils.isEmpty(confirmBtnStr)) confirmBtnStr = "确认";
        if (TextUtils.isEmpty(cancelBtnStr)) cancelBtnStr = "取消";
        CommonTools.showConfirmCancelDialogWithOptions(context.getActivity(), title, content, confirmBtnStr, cancelBtnStr, false, new Runnable()
        {
            @Override
            public void run()
            {
                callback.success("");
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                callback.error("");
            }
        }, cancelable, true);
    }

    /**
     * Single-button variant of confirm with the same title and button defaults; the button only
     * ever calls success(""), and there is no error path.
     */
    private void alert(final JsActivityContext context, JSONObject param, final JSCallback callback)
    {
        JSONObject arg_0 = param.getJSONObject("arg_0");
        String content = arg_0.getString("content");
        String title = arg_0.getString("title");
        String confirmBtnStr = arg_0.getString("confirmBtn");
        boolean cancelable = false;
        if (TextUtils.isEmpty(title)) title = "提示";
        if (TextUtils.isEmpty(confirmBtnStr)) confirmBtnStr = "确认";
        CommonTools.showPromptDialogWithOptions(context.getActivity(), title, content, confirmBtnStr, false, new Runnable()
        {
            @Override
            public void run()
            {
                callback.success("");
            }
        }, cancelable, true);
    }

    /**
     * Message is arg_0 and duration is arg_1; getIntValue yields 0 when arg_1 is missing, and the
     * callback is never called.
     */
    private void toast(JsActivityContext jsActivityContext, JSONObject param, JSCallback callback)
    {
        String msg     = param.getString("arg_0");
        int    showSec = param.getIntValue("arg_1");
        CommonTools.showToast(jsActivityContext.getActivity(), msg, showSec);
    }

    /**
     * Runs on the UI thread because web pages call plugins off it. The web view is marked with
     * setInitPluginOnce(true) before the activity finishes. Only resultCode 1 posts an
     * HtmlCloseResultEvent; a missing arg_0 or resultCode (read as 0) closes the page silently.
     */
    private void close(final JsActivityContext context, JSONObject param)
    {
        final JSONObject arg_0 = param.getJSONObject("arg_0");
        final Activity activity = context.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                context.getWebView().setInitPluginOnce(true);
                if (arg_0 != null)
                {
                    int resultCode = arg_0.getIntValue("resultCode");
                    if(resultCode == 1)
                    {
                        EventBusUtil.postEvent(new HtmlCloseResultEvent(resultCode));
                    }
                }
                activity.finish();
                CommonTools.overrideCloseTransition(activity);
            }
        });

    }

    private void gotoHtml(JsActivityContext context, JSONObject param, JSCallback callback)
    {
        Activity activity = context.getActivity();
        String arg_0      = param.getString("arg_0");
        String arg_1      = param.getString("arg_1");
        JSONObject arg_2  = param.getJSONObject("arg_2");
        // The query text from StringUtils.toQueryString is attached to the relative path before
        // any base is joined, so it stays at the end of the final URL.
        if (arg_2 != null) arg_0 += StringUtils.toQueryString(arg_2);
        int arg_3 = param.getIntValue("arg_3");
        String url  = null;
        if (arg_3 == 0)
        {
            File ext = activity.getExternalFilesDir("html_res_zip");
            // getExternalFilesDir returns null when shared storage is unavailable; the page then
            // gets an error and no screen opens.
            if (ext == null)
            {
                callback.error("请检查SD卡！");
                return;
            }
            else
            {
                url = "file://" + ext.getPath();
                arg_0 = StringUtils.joinUrl(url, arg_0);
            }
        }
        else if (arg_3 == 1)
        {
            url = "file:///android_asset/" + "html_res_zip";
            arg_0 = StringUtils.joinUrl(url, arg_0);
        }

        Intent intent = new Intent(activity, NaviWebViewActivity.class);
        intent.putExtra("EXTRA_TITLE", arg_1);
        intent.putExtra("url", arg_0);
        activity.startActivity(intent);
    }

    /**
     * arg_0 names an intent action; "go_to_form" in any letter case goes to gotoForm, and any
     * other value is started as an implicit intent.
     */
    private void gotoAction(JsActivityContext context, JSONObject param, JSCallback callback)
    {
        String action = param.getString("arg_0");
        if("go_to_form".equalsIgnoreCase(action)){
            //这里要区分一下移动表单的路由
            gotoForm(context, param, callback);
        }else{
            // arg_1 is optional; when it is present, the action and the parameter object
            // serialised back to JSON text travel as extras so the target screen can read both.
            JSON actionParam = param.getJSONObject("arg_1");
            Intent intent  = new Intent(action);
            // setPackage confines intent resolution to this app's own components, so a page cannot
            // reach activities of other apps through this action.
            intent.setPackage(context.getActivity().getPackageName());
            if (actionParam != null)
            {
                intent.putExtra("EXTRA_HTMLACTION", action);
                intent.putExtra("EXTRA_HTMLPARAM", actionParam.toJSONString());
            }
            context.getActivity().startActivity(intent);
        }
    }

    /**
     * 打开移动表单
     */
    private void gotoForm(JsActivityContext context, JSONObject param, JSCallback callback){
        // arg_1 must be present: guid, name and store_guid are read from it and passed on as the
        // creator, title and store, while the department comes from stored settings (empty strings
        // when unset) and the employee id from the current user.
        JSONObject actionParam = param.getJSONObject("arg_1");
        String creator = actionParam.getString("guid");
        String title = actionParam.getString("name");
        String storeGuid = actionParam.getString("store_guid");

        JSONObject formParams = new JSONObject();
        formParams.put("dept_name", DbEditor.INSTANCE.getString("deptName", ""));
        formParams.put("dept_guid", DbEditor.INSTANCE.getString("deptGuid", ""));
        formParams.put("emp_guid", BaseApplication.getCurrentUserId());
        formParams.put("store_guid", storeGuid);

        NaviWebViewActivity.startForm(context.getActivity(), creator, title, formParams, false,
                false, true, true, false, false);

    }


    /**
     * Installs the result listener first and then starts a contact picker with request code 1; an
     * OK result with non-empty userinfo JSON is parsed into an array when multiSelect is set or
     * into a single object otherwise, and any other outcome goes to error.
     */
    private void gotoSelectUser(final JsActivityContext context, JSONObject param, final JSCallback callback)
    {
        final Activity activity         = context.getActivity();
        NativeWebView  webView          = context.getWebView();
        JSONObject     params           = param.getJSONObject("arg_1");
        // multiSelect comes from arg_1 and is false when arg_1 is absent; it selects both the
        // picker mode and how userinfo is parsed.
        final boolean multiSelect = (params != null) ? params.getBooleanValue("multiSelect") : false;
        webView.setOnActivityResultListener(new AbstractBasicActivity.ActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    try
                    {
                        // A null result intent or unparsable userinfo throws inside this try and
                        // reaches the page as an "exception happen:" error instead of crashing.
                        String userinfo = data.getStringExtra("userinfo");
                        if (TextUtils.isEmpty(userinfo))
                        {
                            callback.error("未获取到员工数据");
                        }
                        else
                        {
                            if (multiSelect)
                            {
                                JSONArray users = JSON.parseArray(userinfo);
                                callback.success(users);
                            }
                            else
                            {
                                JSONObject user = JSON.parseObject(userinfo);
                                callback.success(user);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        callback.error("exception happen:" + e.toString());
                    }
                }
                else
                {
                    callback.error("cancel to selectUser");
                }
            }
        });
        // When ProjectUtil.isPassing() is true, the app-defined "yum_contacts_pickmain" picker is
        // used, with EXTRA_TYPE 3 for multiple selection and 2 for a single user.
        if (ProjectUtil.isPassing())
        {
            Intent intent = new Intent("yum_contacts_pickmain");
            if (multiSelect)
            {
                intent.putExtra("EXTRA_TYPE", 3);
            }
            else
            {
                intent.putExtra("EXTRA_TYPE", 2);
            }
            activity.startActivityForResult(intent, 1);
        }
        else
        {
            // Resolves which permission string limits the contact list: use_emp_permission 0 (also
            // when missing) takes cus_emp_permission from arg_1, 2 takes the stored process_auth
            // value, and other values keep "NO_AUTHORIZATION". For {"use_emp_permission":1} the
            // default picker opens.
            String permission = "NO_AUTHORIZATION";
            if (params != null)
            {
                int use_emp_permission = params.getIntValue("use_emp_permission");
                if (use_emp_permission == 0)
                {
                    permission = params.getString("cus_emp_permission");
                }
                else if (use_emp_permission == 2)
                {
                    permission = DbEditor.INSTANCE.getString("process_auth", "NO_AUTHORIZATION");
                }
            }
            // 没有权限配置时，使用默认的通讯录选择
            if (permission == null || "NO_AUTHORIZATION".equals(permission))
            {
                CommonUserSelectActivity.start(activity, 1);
            }
            else
            {
                // A concrete permission opens ContactsSelectActivity with that permission and
                // EXTRA_IGNORE_DEPTGUID_CFG set to true.
                Intent intent = new Intent(activity, ContactsSelectActivity.class);
                intent.putExtra("EXTRA_CUS_EMP_PERMISSION", permission);
                intent.putExtra("EXTRA_IGNORE_DEPTGUID_CFG", true);
                activity.startActivityForResult(intent, 1);
            }
        }
    }

    /**
     * Unlike most actions, it reads url and name as top-level keys instead of arg_N; the callback
     * is not used.
     */
    private void showNew(JsActivityContext context, JSONObject param)
    {
        String url  = param.getString("url");
        String name = param.getString("name");
        NaviWebViewActivity.startWebPage(context.getActivity(), url, name, false, true,false);
    }

    /**
     * Registers the result listener, asks for storage permission, then tries the system
     * ACTION_GET_CONTENT picker for any openable file and falls back to FileExplorerActivity if
     * starting it throws. Results with other request codes, non-OK results or null data are
     * ignored without calling the callback.
     */
    private void selectFile(final JsActivityContext context, JSONObject param, final JSCallback callback)
    {
        final Activity activity = context.getActivity();
        NativeWebView  webView  = context.getWebView();
        webView.setOnActivityResultListener(new AbstractBasicActivity.ActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                try
                {
                    if (requestCode == REQUESTCODE_SELECTFILE_OWN && resultCode == Activity.RESULT_OK && data != null)
                    {
                        parseFileByOwn(context, data, callback);
                    }
                    else if (requestCode == REQUESTCODE_SELECTFILE_SYS && resultCode == Activity.RESULT_OK && data != null)
                    {
                        parseFileBySys(context, data, callback);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    callback.error("exception happen:" + e.toString());
                }
            }
        });
        PermissionUtil.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                "存储权限被禁止影响程序正常使用,是否申请",
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The runnable runs once the permission request is done, so permission is
                        // checked again; if it is still denied, no picker opens and the page gets
                        // no answer.
                        if (EasyPermissions.hasPermissions(activity, "android.permission.WRITE_EXTERNAL_STORAGE"))
                        {
                            try
                            {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                activity.startActivityForResult(intent, REQUESTCODE_SELECTFILE_SYS);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                Intent intent = new Intent(activity, FileExplorerActivity.class);
                                activity.startActivityForResult(intent, REQUESTCODE_SELECTFILE_OWN);
                            }
                        }
                    }
                });

    }

    /**
     * The in-app explorer returns a plain path in RESULT_SELECTFILEPATH; an empty path returns
     * with no toast and no callback.
     */
    private void parseFileByOwn(JsActivityContext context, Intent data, final JSCallback callback)
    {
        String path = data.getStringExtra("RESULT_SELECTFILEPATH");
        if (TextUtils.isEmpty(path)) return;
        File file = new File(path);
        // deleteAfterUpload is false because the file belongs to the user and must stay on disk
        // after upload.
        parseFile(context, file, false,callback);
    }

    /**
     * Turns the picker's content Uri into a file path with UriUtil; a null Uri, an empty path or
     * an exception (which is only printed) routes to parseFileBySysError instead of failing.
     */
    private void parseFileBySys(JsActivityContext context, Intent data, final JSCallback callback)
    {
        Uri uri = data.getData();
        if (uri != null)
        {
            String path = null;
            try
            {
                path = UriUtil.getFilePath(context.getActivity(), uri);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(path))
            {
                parseFileBySysError(context);
            }
            else
            {
                File file = new File(path);
                parseFile(context, file, false,callback);
            }
        }
        else
        {
            parseFileBySysError(context);
        }
    }

    /**
     * Shows an error toast and reopens the in-app explorer with REQUESTCODE_SELECTFILE_OWN, so in
     * selectFile's listener that result is handled by parseFileByOwn.
     */
    private void parseFileBySysError(JsActivityContext context)
    {
        alertError(context,"文件选择失败，请重新选择！");
        Intent intent = new Intent(context.getActivity(), FileExplorerActivity.class);
        context.getActivity().startActivityForResult(intent, REQUESTCODE_SELECTFILE_OWN);
    }

    /**
     * Checks existence and size before uploading: the limit is 20 × 1024 × 1024 = 20971520 bytes,
     * so a file of exactly that size passes and one byte more is rejected. Both rejections show a
     * toast only and leave the callback unanswered. The upload runs on AsyncTask's thread pool
     * with the wait dialog shown.
     */
    private void parseFile(final JsActivityContext context, final File file, final boolean deleteAfterUpload, final JSCallback callback)
    {
        if (!file.exists())
        {
            alertError(context,"选择的文件不存在！");
            return;
        }
        if (file.length() > 20 * 1024 * 1024)
        {
            alertError(context,"文件大小不能超过20M！");
            return;
        }
        showWaitDialog(context);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The file id is generated here, before the upload, and the same id is returned to
                // the page, so the page refers to the stored attachment by this GUID.
                String fid = StringUtils.generateGuid();
                NetPostMgr.ResponseInfo resp = NetWorkMgr.INSTANCE.uploadAttachment2(fid, file);
                // The dialog is closed before the response is checked, so it ends on success and
                // failure alike; the callback itself is invoked from this background thread.
                closeWaitDialog(context);
                // State 1 is treated as success and yields {fileId, fileName}; a null response or
                // any other state shows a toast and calls error with the same text.
                if (resp != null && resp.getState() == 1)
                {
                    JSONObject result = new JSONObject();
                    result.put("fileId", fid);
                    result.put("fileName", file.getName());
                    callback.success(result);
                }
                else
                {
                    alertError(context,"文件上传失败，请重新选择！");
                    callback.error("文件上传失败，请重新选择！");
                }

                // Deletion runs whatever the upload outcome was, once the upload call has
                // returned.
                if (deleteAfterUpload)
                {
                    FileUtil.deleteFile(file);
                }
            }
        });
    }

    /**
     * Downloads arg_0 into Downloads/<package name>/<arg_1> on public storage once storage
     * permission is granted; no completion listener is passed, so the page learns the result only
     * from toasts and the callback is never called.
     */
    private void downloadFile(final JsActivityContext context, final JSONObject param, final JSCallback callback)
    {
        final Activity activity = context.getActivity();
        PermissionUtil.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                "存储权限被禁止影响程序正常使用,是否申请",
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (EasyPermissions.hasPermissions(activity, "android.permission.WRITE_EXTERNAL_STORAGE"))
                        {
                            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            if (root != null)
                            {
                                String fileName = param.getString("arg_1");
                                String pkgName = activity.getPackageName();
                                File file = new File(root.getPath() +
                                        File.separator + pkgName +
                                        File.separator + fileName);
                                // Rejects names that leave the package folder: arg_1 "../x.txt"
                                // resolves to Downloads/x.txt, which is not below
                                // Downloads/<package>/, so a toast is shown and nothing is
                                // downloaded.
                                if (!isInsideFolder(new File(root.getPath() + File.separator + pkgName), file))
                                {
                                    alertError(context,"文件下载失败！");
                                    return;
                                }
                                // The File returned by FileUtil.prepareFile, not the one built
                                // above, becomes the download target.
                                file = FileUtil.prepareFile(file);
                                String url = param.getString("arg_0");
                                startDownloadFile(context, url, file, null);
                            }
                            else
                            {
                                alertError(context,"SD卡不可用！");
                            }
                        }
                    }
                });
    }

    /**
     * Uses the same path rules as downloadFile, then opens the file with an external app; a file
     * already at that name is opened as is without contacting the server, and a new one is opened
     * only after the download reports completion.
     */
    private void downloadAndScanFile(final JsActivityContext context, final JSONObject param, final JSCallback callback)
    {
        final Activity activity = context.getActivity();
        PermissionUtil.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                "存储权限被禁止影响程序正常使用,是否申请",
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (EasyPermissions.hasPermissions(activity, "android.permission.WRITE_EXTERNAL_STORAGE"))
                        {
                            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            if (root != null)
                            {
                                String fileName = param.getString("arg_1");
                                String pkgName = activity.getPackageName();
                                final File file = new File(root.getPath() +
                                        File.separator + pkgName +
                                        File.separator + fileName);
                                if (!isInsideFolder(new File(root.getPath() + File.separator + pkgName), file))
                                {
                                    alertError(context,"文件下载失败！");
                                    return;
                                }
                                if (!file.exists())
                                {
                                    String url = param.getString("arg_0");
                                    startDownloadFile(context, url, file, new CompletionCallback()
                                    {
                                        @Override
                                        public void onCompleted()
                                        {
                                            startScanFile(context, file);
                                        }

                                        // Download failures are already reported by
                                        // startDownloadFile's toast, so this listener has nothing
                                        // further to do.
                                        @Override
                                        public void onError()
                                        {

                                        }
                                    });
                                }
                                else
                                {
                                    startScanFile(context, file);
                                }
                            }
                            else
                            {
                                alertError(context,"SD卡不可用！");
                            }
                        }
                    }
                });
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing, and the separator
     * appended to base demands that the target lie strictly inside folder. With base
     * "/s/Download/com.app", the target "/s/Download/com.app.x/f" fails because it does not start
     * with "/s/Download/com.app/", and the folder itself also fails. An IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * A null URL fails at once with a toast and onError. Otherwise the work goes to
     * AsyncTask.execute, which uses AsyncTask's serial executor, so downloads queue one after
     * another, unlike uploads, which use the thread pool. The dialog, toasts and listener calls
     * all run back on the UI thread.
     */
    private void startDownloadFile(final JsActivityContext context, final String downloadUrl, final File file, final CompletionCallback listener)
    {
        if (downloadUrl == null)
        {
            alertError(context,"文件下载失败！");
            if(listener != null){
                listener.onError();
            }
            return;
        }
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The "http" prefix also covers "https"; any other value is treated as relative,
                // so "/files/a.pdf" becomes joinUrl(base URL, "/files/a.pdf").
                String url = (downloadUrl.startsWith("http")) ? downloadUrl : StringUtils.joinUrl(BaseApplication.getBaseUrl(), downloadUrl);
                showWaitDialog(context);
                final boolean succ = DownloadUtil.downloadToFile(url, file);
                // Handing the outcome to the UI thread lets listeners such as startScanFile start
                // activities and show toasts directly.
                context.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        closeWaitDialog(context);
                        if (succ)
                        {
                            alertSucc(context,"文件已下载到" + file.getPath());
                            if(listener != null){
                                listener.onCompleted();
                            }
                        }
                        else
                        {
                            alertError(context,"文件下载失败！");
                            if(listener != null){
                                listener.onError();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds an open-file intent for the file and starts it; a null intent does nothing, and an
     * exception such as no app being able to open the type shows "无对应程序！".
     */
    private void startScanFile(JsActivityContext context, File file)
    {
        if (file == null)
        {
            alertError(context,"文件加载失败！");
        }
        else
        {
            try
            {
                Intent intent = FileOpenUtils.getOpenFileIntent(context.getActivity(), file);
                if (intent != null)
                {
                    context.getActivity().startActivity(intent);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                alertError(context,"无对应程序！");
            }
        }
    }

    /**
     * arg_0.defaultNum picks the first image shown, and each imageDatas entry supplies either
     * base64Data or url. URLs not starting with "http" are joined to the base URL, which is
     * fetched once and reused. Decoded images are put in the bitmap cache under a new GUID, and
     * that key stands in the list where a path would. Any exception, such as a missing imageDatas,
     * is only printed, and the callback is never used.
     */
    private void showImage(final JsActivityContext context, JSONObject param, JSCallback callback)
    {
        try
        {
            JSONObject arg_0 = param.getJSONObject("arg_0");
            if (arg_0 != null)
            {
                int             defaultNum = arg_0.getIntValue("defaultNum");
                JSONArray       imgs       = arg_0.getJSONArray("imageDatas");
                String          baseUrl    = null;
                List<String>    imgPaths   = new ArrayList<>();
                for (int i = 0; i < imgs.size(); i++)
                {
                    JSONObject obj = imgs.getJSONObject(i);
                    String base64Data = obj.getString("base64Data");
                    if (TextUtils.isEmpty(base64Data))
                    {
                        String url = obj.getString("url");
                        if (url.startsWith("http"))
                        {
                            imgPaths.add(url);
                        }
                        else
                        {
                            if (baseUrl == null) baseUrl = BaseApplication.getBaseUrl();
                            url = StringUtils.joinUrl(baseUrl, url);
                            imgPaths.add(url);
                        }
                    }
                    else
                    {
                        // Decoding starts after the first comma so that data URLs like
                        // "data:image/png;base64,..." work; with no comma, indexOf gives -1, plus
                        // one is 0, and the whole string is decoded.
                        byte[] source = Base64.decode(base64Data.substring(base64Data.indexOf(',') + 1), Base64.DEFAULT);
                        Bitmap bmp = ImageHelper.decodeBytes(source);

                        BitmapLruCacheMgr mgr = BitmapLruCacheMgr.getInstance();
                        String key = StringUtils.generateGuid();
                        mgr.putBitmap(key, bmp);
                        imgPaths.add(key);
                    }
                }
                ZoomableImgShowActivity.startViewerForResult(context.getActivity(), imgPaths, defaultNum, false, 1, 1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread so that background upload and download code can call it; the dialog
     * is created only once, and show is skipped when it is already visible, so repeated calls do
     * not stack dialogs.
     */
    private void showWaitDialog(final JsActivityContext context)
    {
        final Activity   activity = context.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (progressDialog == null) progressDialog = MyProgressDialog.create(activity);
                    progressDialog.setCancelable(true);
                    if (!progressDialog.isShowing()) progressDialog.show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Dismisses on the UI thread but keeps the instance for the next showWaitDialog; exceptions,
     * for example from a window that has already gone, are printed and swallowed.
     */
    private void closeWaitDialog(final JsActivityContext context)
    {
        final Activity   activity = context.getActivity();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (progressDialog != null) progressDialog.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the error toast via runOnUiThread, so the background runnables in parseFile and
     * startDownloadFile can report failures safely.
     */
    private void alertError(final JsActivityContext context, final String msg){
        context.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CommonTools.showErrorToast(context.getActivity(),msg);
            }
        });
    }

    /**
     * Counterpart of alertError for info toasts; startDownloadFile uses it to tell the user where
     * the file was saved.
     */
    private void alertSucc(final JsActivityContext context, final String msg){
        context.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CommonTools.showInfoToast(context.getActivity(),msg);
            }
        });
    }


}
