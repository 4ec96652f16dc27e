/*
 * Builds platform and cloud request URLs, sends them through OkHttpMgr either blocking or with
 * callbacks, turns the JSON reply envelope into a ResponseInfo, and routes that result to a
 * NetResultListener. Most entry points pack their arguments into a NetWorkParam and then go
 * through post or postSync, then getUrl and OkHttpMgr. Replies go through handleWhenReceiveResult,
 * then parseResult, then handleResponseInfo, which calls the listener. A NetConfigProvider set
 * through setPostable supplies tenant and user ids, base URLs, file upload, offline storage,
 * submit records, error reports and special-error handling. Until it is set, the getters return
 * fixed fallback values and every delegating call does nothing. Depending on the caching flag and
 * submit type, attached files are handed over either before the text request or after it succeeds.
 */
package com.lorsavio.net.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.net.config.NetConfigProvider;
import com.lorsavio.net.handle.NetResultListener;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.DeviceIdUtil;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MultipartBody;

/**
 * http请求管理器，用于向平台发出http请求
 * 可以从这里寻找入口：
 * 同步请求：
 * postJsonSync
 * 异步请求：
 * postJson
 *
 * 平台云端接口同步通用请求----execCloudInterfaceSync
 * 平台云端接口异步通用请求----execCloudInterface
 */
public enum NetPostMgr {
    /**
     * The only instance, so every caller shares the single postable provider held below.
     */
    INSTANCE;
    /**
     * Provider consulted by all delegating methods; while null, file upload, offline saving,
     * records and error reports are skipped silently.
     */
    private NetConfigProvider postable;

    /**
     * Default namespace used by getFeatureCode and getUrl, and the value postSync compares against
     * to decide whether the JSON also goes into the URL.
     */
    public static final String FEATURECODE_SFA = "mobi2";
    /**
     * Holds the same text as FEATURECODE_SFA, so a namespace set from either constant takes the
     * same branches.
     */
    public static final String FEATURECODE_IM = "mobi2";

    /**
     * Parses msg only when no result was passed in. With sync true, the listener work is posted to
     * the main looper and the parsed result is returned at once, possibly before the listener
     * runs. Otherwise the listener runs on the calling thread before returning. The return value
     * is null when the reply was empty.
     */
    private ResponseInfo dispatchResponse(ResponseInfo result, Handler mHandler, final String requestId, final String json, final String msg, final NetWorkParam param, final NetResultListener listener, boolean sync){
        if(result == null){
            result = parseResult(requestId, msg);
        }
        // The anonymous Runnable can capture only effectively final locals, and result may have
        // been reassigned above.
        final ResponseInfo finalResult = result;
        if(sync){//同步方式的请求，切换到主线程处理返回结果
            if(mHandler == null)
                mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleResponseInfo(requestId, json, finalResult, param, listener);
                }
            });
        }else {
            handleResponseInfo(requestId, json, finalResult, param, listener);
        }
        return result;
    }

    /**
     * Sends one text request, as a POST with the JSON as body or as a GET with the JSON in the
     * query. On success, postFile decides whether files follow. On failure, a caching param is
     * stored offline and reported through onOffline rather than onTimeout.
     */
    private void doPost(final String requestId, final NetWorkParam param, final NetResultListener listener, boolean isPost, final boolean postFile){
        if(param == null)
            return;
        final String featureCode = param.getFeatureCode();
        final String cloudUrl = param.getCloudUrl();
        // Kept so that handleResponseInfo can pass the submitted text to postError when the
        // platform rejects it.
        final String json = param.getJson();
        if(DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:"+requestId+", post:"+param.getJson());
        OkHttpMgr.ResultCallback callback = new OkHttpMgr.ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                ResponseInfo result =  handleWhenReceiveResult(requestId, json, msg, param, listener);
                if(!postFile)
                    return;
                // Files follow only a successful text submit; a null result means the reply was
                // empty and the listener already got onTimeout.
                if(result == null || result.getState() != ResponseInfo.STATE_SUCC)
                    return;
                submitFile(requestId, param);
            }

            @Override
            public void onFailure(Integer code) {
                if(DebugLog.enabled)
                    DebugLog.logDebug(getTag(), "requestId:"+requestId+", return--> responseCode = "+code);
                // With caching on, the text is stored for a later resend, and any files are still
                // handed to the provider even though the text failed.
                if(param.isCaching()){
                    saveOfflineTextData(requestId, param);
                    if(listener != null)
                        listener.onOffline(param.isVisible());
                    if(postFile){
                        submitFile(requestId, param);
                    }
                }else {
                    if(listener != null)
                        listener.onTimeout();
                }
            }
        };
        // useCommonHeader picks between the two shared clients; the choice only affects headers,
        // not the URL.
        OkHttpMgr mgr = param.useCommonHeader ? OkHttpMgr.getCommonHeaderInstance():OkHttpMgr.getInstance();
        // For POST the URL is built without the JSON because it travels in the body. For GET,
        // getUrl appends it URL-encoded as the data parameter.
        if(isPost)
            mgr.postAsync(getUrl(param.getUrl(), requestId, featureCode, param.getCode(), null, true, cloudUrl,null),param.getJson(),null, callback, param.getPostTag(), true);
        else
            mgr.getAsync(getUrl(param.getUrl(), requestId, featureCode, param.getCode(),param.getJson(), false, cloudUrl, null), callback, param.getPostTag());
    }

    /**
     * H5页面发起的平台请求: posted like doPost, but the page's callback gets the raw reply text
     * (it reads the envelope itself). A failed request with caching on is also stored for a later
     * resend.
     */
    public void postH5(final NetWorkParam param, final OkHttpMgr.ResultCallback callback){
        if(param == null)
            return;
        // Used both as the guid in the URL and as the id of any offline copy, so a resend can be
        // matched to this request.
        final String requestId = StringUtils.generateGuid();
        if(DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:"+requestId+", post:"+param.getJson());
        OkHttpMgr mgr = param.useCommonHeader ? OkHttpMgr.getCommonHeaderInstance():OkHttpMgr.getInstance();
        String url = getUrl(param.getUrl(), requestId, param.getFeatureCode(), param.getCode(), null, true, param.getCloudUrl(), null);
        mgr.postAsync(url, param.getJson(), null, new OkHttpMgr.ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                if(callback != null)
                    callback.onSuccess(msg);
            }

            @Override
            public void onFailure(Integer code) {
                // The raw callback still gets onFailure after the offline save; there is no
                // onOffline notification here, unlike doPost.
                if(param.isCaching())
                    saveOfflineTextData(requestId, param);
                if(callback != null)
                    callback.onFailure(code);
            }
        }, param.getPostTag(), true);
    }

    /**
     * IM通道上传，固定使用post方式
     */
    public void postIM(String namespace, String code, String json, File file, final NetResultListener listener, String tag){
        post(namespace, code, json, file, listener, tag, true);
    }
    /**
     * Sends the JSON in the query string and the optional file as the body, with a fresh request
     * id for each call. isPost is passed both to getUrl, which adds the guid only for posts, and
     * to postAsync. No param is passed on success, so no submit record or error report follows,
     * and failures are never cached.
     */
    public void post(String namespace, String code, String json, File file, final NetResultListener listener, String tag, boolean isPost){
        final String requestId = StringUtils.generateGuid();
        if(DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:"+requestId+", post:"+json);
        String paramUrl = getUrl(null, requestId, namespace, code, json, isPost, null, null);
        OkHttpMgr mgr = OkHttpMgr.getInstance();
        mgr.postAsync(paramUrl, null, file, new OkHttpMgr.ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                handleWhenReceiveResult(requestId, null, msg, null, listener);
            }

            @Override
            public void onFailure(Integer code) {
                if(DebugLog.enabled)
                    DebugLog.logDebug(getTag(), "requestId:"+requestId+", return--> responseCode = "+code);
                if(listener != null)
                    listener.onTimeout();
            }
        }, tag, isPost);
    }

    /**
     * 发起异步网络请求，不带文件
     */
    public void postJson(String featureCode, String code, String json, final NetResultListener listener, String postTag, boolean transfromToJson, boolean useCommonHeader){
        // The fresh param has caching off and submit type 0, so post sends the text immediately;
        // transfromToJson becomes the POST/GET choice in doPost.
        NetWorkParam netWorkParam = new NetWorkParam();
        netWorkParam.featureCode = featureCode;
        netWorkParam.code = code;
        netWorkParam.json = json;
        netWorkParam.setPostTag(postTag);
        netWorkParam.setUseCommonHeader(useCommonHeader);
        post(netWorkParam, listener, transfromToJson);
    }

    /**
     * 发起异步网络请求，可附带文件
     */
    public void postJson(String featureCode, String code, String json, List<File> files, final NetResultListener listener, String postTag, boolean transfromToJson, boolean useCommonHeader){
        // The list is copied so that later changes by the caller to their own list do not alter
        // which files this request uploads.
        NetWorkParam netWorkParam = new NetWorkParam();
        netWorkParam.featureCode = featureCode;
        netWorkParam.code = code;
        netWorkParam.json = json;
        if(files != null)
            netWorkParam.setFiles(new ArrayList<File>(files));
        netWorkParam.setPostTag(postTag);
        netWorkParam.setUseCommonHeader(useCommonHeader);
        post(netWorkParam, listener, transfromToJson);
    }

    /**
     * 同步方式请求平台
     * @param namespace 请求命名空间
     * @param code
     * @param json
     * @param postTag
     * @param transfromToJson
     */
    public ResponseInfo postJsonSync(String namespace, String code, String json, String postTag, boolean transfromToJson, boolean useCommonHeader){
        // Blocks the calling thread and uses no listener, so only the return value reports the
        // outcome. It is null for an empty reply, or when neither code nor cloud URL is set.
        NetWorkParam netWorkParam = new NetWorkParam();
        netWorkParam.featureCode = namespace;
        netWorkParam.code = code;
        netWorkParam.json = json;
        netWorkParam.setPostTag(postTag);
        netWorkParam.setUseCommonHeader(useCommonHeader);
        return postSync(netWorkParam, null,false, transfromToJson);
    }

    /**
     * 重发离线数据时调用，重传时需要设置固定的requestid
     * @param requestId
     * @param param
     * @param transfromToJson
     * @return
     */
    public ResponseInfo postOfflineDataSync(String requestId, NetWorkParam param, boolean transfromToJson){
        // Passing the stored requestId makes the resent request carry the same guid that was used
        // when the text was saved offline.
        return postSync(requestId, param, null, false, transfromToJson);
    }

    /**
     * Blocking submit with no listener; see the five-argument postSync for the rules.
     */
    public ResponseInfo postSync(NetWorkParam param, boolean transfromToJson){
        return postSync(param, null, false, transfromToJson);
    }

    /**
     * 同步提交
     * @param param
     * @param listener
     * @param transfromToJson
     * @return
     */
    public ResponseInfo postSync(NetWorkParam param, final NetResultListener listener, boolean syncListener, final boolean transfromToJson){
        return postSync(null, param, listener, syncListener, transfromToJson);
    }
    /**
     * Returns null for a null param, or when neither an api code nor a cloud URL is set. Files go
     * to the provider first, then the text is posted or fetched on this thread. With syncListener
     * set, listener calls are posted to the main thread, while the ResponseInfo is returned at
     * once.
     */
    public ResponseInfo postSync(String requestId, NetWorkParam param, final NetResultListener listener, boolean syncListener, final boolean transfromToJson){
        if(param == null)
            return null;
        if(TextUtils.isEmpty(param.getCode()) && TextUtils.isEmpty(param.getCloudUrl()))
            return null;
        // submitFile receives the id exactly as passed in, which is null when the caller gave
        // none; the URL and logs use the generated id.
        final String originalRequestId = requestId;
        if(TextUtils.isEmpty(requestId))
            requestId = StringUtils.generateGuid();
        final String featureCode = param.getFeatureCode();
        final String json = param.getJson();
        if(DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:"+requestId+", post:"+param.getJson());
        //先上传文件，然后再提交文本数据
        submitFile(originalRequestId, param);
        Handler mHandler = null;
        // A main-looper Handler is made here only when listener calls must run on the UI thread;
        // dispatchResponse creates one itself otherwise if needed.
        if(syncListener){
            mHandler = new Handler(Looper.getMainLooper());
        }
        //如果没有文本信息，则表明本次提交是单独提交文件，无需再提交文本数据
        if(TextUtils.isEmpty(json) && TextUtils.isEmpty(param.getCloudUrl())){
            // A file-only submit returns a synthetic success with code 0 without contacting the
            // server or calling the listener.
            ResponseInfo result = new ResponseInfo();
            result.setState(ResponseInfo.STATE_SUCC);
            result.setCode(0);
            result.setMsg("auto upload file");
            return result;
        }
        String code = param.code;
        OkHttpMgr mgr = param.useCommonHeader ? OkHttpMgr.getCommonHeaderInstance():OkHttpMgr.getInstance();
        String result = null;
        String url = null;
        // transfromToJson selects a POST with the JSON as body; otherwise the JSON goes only into
        // a GET query.
        if(transfromToJson){
            // getFeatureCode never returns null, so equals is safe. For example, a null namespace
            // becomes "mobi2", which matches, so the JSON is sent both in the URL data parameter
            // and in the body.
            if(featureCode.equals(FEATURECODE_SFA)){
                url = getUrl(param.getUrl(), requestId, featureCode, code,json, true, param.getCloudUrl(),null);
            }else{
                url = getUrl(param.getUrl(), requestId, featureCode, code, null, true, param.getCloudUrl(), null);

            }
            result = mgr.postSync(url, json, null, param.getPostTag(), true);
        }else{
            result = mgr.getSync(getUrl(param.getUrl(), requestId, featureCode, code, json, false, param.getCloudUrl(), null), param.getPostTag());
        }
        // A null result makes dispatchResponse parse the raw reply; a null reply becomes a null
        // return and a listener onTimeout.
        return dispatchResponse(null, mHandler, requestId, json, result, param, listener, syncListener);
    }
    /**
     * 统一发起异步网络请求的入口
     */
    public void post(NetWorkParam param, final NetResultListener listener, boolean transfromToJson){
        // One requestId is shared by the text request and the file upload, so the provider can
        // link them.
        if(param == null)
            return;
        final String featureCode = param.getFeatureCode();
        final String cloudUrl = param.getCloudUrl();
        final String requestId = StringUtils.generateGuid();
        final String json = param.getJson();
        // Caching off with any submit type other than background means files must succeed first.
        // Caching on or background mode means the text goes first, with files after it, or even
        // after a cached failure.
        final int submitType = param.getSubmitType();
        //如果支持文件延迟上传，则直接尝试提交文本，文本提交成功后再提交文件；如果不支持，先提交文件，成功后提交文本
        if(!param.isCaching() && submitType != NetWorkParam.SUBMITTYPE_FILE_BACKGROUND){
            List<File> files = param.getFiles();
            // Without files there is nothing to wait for, so the text is sent directly and doPost
            // is told not to upload afterwards.
            if(files == null || files.isEmpty()) {
                doPost(requestId, param, listener, transfromToJson, false);
                return;
            }
            //如果不支持缓存，先调用文件上传接口上传文件，然后再使用json方式上传文本信息
            submitFile(requestId, param, new CompletionCallback() {

                // Called by the provider once files are uploaded; with no provider set it is never
                // called, so neither the text request nor the listener fires.
                @Override
                public void onCompleted() {
                    //如果json为空，则说明这次提交只有文件信息，无需再提交文本信息
                    if(TextUtils.isEmpty(json) && TextUtils.isEmpty(cloudUrl)){
                        if(listener != null)
                            listener.onSucc("upload file succ");
                        return;
                    }
                    doPost(requestId, param, listener, transfromToJson, false);
                }

                @Override
                public void onError() {
                    if(listener != null)
                        listener.onTimeout();
                }
            });
        }else {
            // Example: caching on with JSON "{}" and one file posts the text first. On success the
            // file follows; on failure the text is stored offline, onOffline fires, and the file
            // is still submitted.
            if(!TextUtils.isEmpty(json) || !TextUtils.isEmpty(cloudUrl)){
                //先提交文本，成功后再提交文件
                doPost(requestId, param, listener, transfromToJson, true);
            }else{
                // With no text to send, success is reported at once, before the files are handed
                // over, so the listener does not learn how the upload went.
                if(listener != null)
                    listener.onSucc("auto upload file");
                submitFile(requestId, param);
            }

        }
    }

    /**
     * Mutable bag of request settings read by post, postSync and doPost, and handed whole to the
     * provider for file upload, offline storage and submit records. The enclosing enum writes
     * featureCode, code and json directly, bypassing the setters.
     */
    public static class NetWorkParam{
        /**
         * featureCode is the namespace in the URL path and code the api name. url overrides the
         * platform base, and a non-empty cloudUrl replaces path building entirely.
         */
        private String featureCode, code, json,
                url, cloudUrl;
        private boolean isVisible, useCommonHeader;
        /**
         * Defaults: submit type 0 (foreground), file type FILETYPE_AUTO, http_type 0.
         */
        private int submitType, fileType = FILETYPE_AUTO, http_type = 0;
        /**
         * These are public and not final. post compares submitType only with
         * SUBMITTYPE_FILE_BACKGROUND, so any other value acts as foreground. File types are not
         * interpreted here, only passed to the provider.
         */
        public static int
                SUBMITTYPE_FILE_FOREGROUND = 0,//文件前台发送，在执行json提交前先提交文件
                SUBMITTYPE_FILE_BACKGROUND = 2,//文件后台发送，json提交成功后再上传文件
                FILETYPE_AUTO = 1,//自动识别文件上传类型
                FILETYPE_NORMAL = 2,//常规文件上传
                FILETYPE_MICROSERVICE = 3,//微服务文件上传类型
                FILETYPE_OLD = 4,//老接口文件上传类型
                FILETYPE_FORM = 5;//以form表单方式上传文件接口

        public String getCloudUrl() {
            return cloudUrl;
        }

        public void setCloudUrl(String cloudUrl) {
            this.cloudUrl = cloudUrl;
        }
        private String fileCategory, fileFlag;//用于指定文件存储时的categoryid
        private List<File> files;
        /**
         * When true, a failed text request is stored via saveOfflineTextData and the text is sent
         * before the files.
         */
        private boolean isCaching;
        private String postTag;
        private String showName, showClass, comments, tag;

        public String getShowName() {
            return showName;
        }

        public void setShowName(String showName) {
            this.showName = showName;
        }

        public String getShowClass() {
            return showClass;
        }

        public void setShowClass(String showClass) {
            this.showClass = showClass;
        }

        /**
         * A visible param gets a submit record saved on success, and the flag is passed to
         * listener.onOffline.
         */
        public boolean isVisible() {
            return isVisible;
        }

        public void setVisible(boolean visible) {
            isVisible = visible;
        }

        public void setCaching(boolean caching) {
            isCaching = caching;
        }

        public String getFileFlag() {
            return fileFlag;
        }

        public void setFileFlag(String fileFlag) {
            this.fileFlag = fileFlag;
        }

        public String getFileCategory() {
            return fileCategory;
        }

        public void setFileCategory(String fileCategory) {
            this.fileCategory = fileCategory;
        }


        public int getFileType() {
            return fileType;
        }

        public void setFileType(int fileType) {
            this.fileType = fileType;
        }

        public boolean isUseCommonHeader() {
            return useCommonHeader;
        }

        public void setUseCommonHeader(boolean useCommonHeader) {
            this.useCommonHeader = useCommonHeader;
        }

        public int getHttp_type() {
            return http_type;
        }

        public void setHttp_type(int http_type) {
            this.http_type = http_type;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getComments() {
            return comments;
        }

        public void setComments(String comments) {
            this.comments = comments;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public List<File> getFiles() {
            return files;
        }

        public void setFiles(List<File> files) {
            this.files = files;
        }

        public String getPostTag() {
            return postTag;
        }

        public void setPostTag(String postTag) {
            this.postTag = postTag;
        }

        public String getFeatureCode() {
            // Only null falls back to the default; an empty string is returned as is, and getUrl
            // then maps it to the default namespace too.
            return featureCode == null ? FEATURECODE_SFA : featureCode;
        }

        public void setFeatureCode(String featureCode) {
            this.featureCode = featureCode;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public int getSubmitType() {
            return submitType;
        }

        public void setSubmitType(int submitType) {
            this.submitType = submitType;
        }

        public String getJson() {
            return json;
        }

        public void setJson(String json) {
            this.json = json;
        }

        public boolean isCaching() {
            return isCaching;
        }
    }
    /**
     * Pure delegation; how and when files are uploaded, and whether this blocks, is up to the
     * provider. Without a provider nothing is uploaded.
     */
    public void submitFile(final String requestId, final NetWorkParam param){
        if(postable != null)
            postable.submitFile(requestId, param);
    }

    /*
    * 上传文件，完成后回调completionCallback
    */
    public void submitFile(final String requestId, final NetWorkParam proxy, @NonNull final CompletionCallback completionCallback){
        // With no provider the call does nothing and completionCallback is never invoked.
        if(postable != null)
            postable.submitFile(requestId, proxy, completionCallback);
    }

    /**
     * 与云端平台直接交互，可附带文件
     * @param cloudUrl
     * @param files
     * @param useCommonHeader
     * @param listener
     */
    public void execCloudInterface(String cloudUrl, List<File> files,boolean useCommonHeader, final NetResultListener listener){
        // The relative path is joined onto the cloud base. Marking the param visible makes a
        // success save a submit record. Because cloudUrl is then non-empty, post still sends the
        // text request after the files even though no JSON is set.
        cloudUrl = StringUtils.joinUrl(getCloudBaseUrl(),cloudUrl);
        NetWorkParam netWorkParam = new NetWorkParam();
        netWorkParam.setCloudUrl(cloudUrl);
        netWorkParam.setVisible(true);
        netWorkParam.setFileCategory("IMG_STORE");
        if(files != null)
            netWorkParam.setFiles(new ArrayList<File>(files));
        netWorkParam.setUseCommonHeader(useCommonHeader);
        execCloudInterface(netWorkParam, listener, true);
    }

    /**
     * 复杂结构的请使用此方法接口
     * @param netWorkParam
     * @param listener
     * @param isPost
     */
    public void execCloudInterface(NetWorkParam netWorkParam, final NetResultListener listener, boolean isPost){
        // isPost is forwarded as transfromToJson, the POST/GET switch used by post and doPost.
        post(netWorkParam, listener, isPost);
    }

    /**
     * Serialises the JSON structure into the POST body; with a null structure the request is still
     * sent, because the cloud URL alone counts as text.
     */
    public void execCloudInterface(String cloudUrl, JSON param,boolean useCommonHeader, final NetResultListener listener){
        cloudUrl = StringUtils.joinUrl(getCloudBaseUrl(),cloudUrl);
        NetWorkParam netWorkParam = new NetWorkParam();
        netWorkParam.setCloudUrl(cloudUrl);
        if(param != null)
            netWorkParam.setJson(param.toJSONString());
        netWorkParam.setVisible(true);
        netWorkParam.setUseCommonHeader(useCommonHeader);
        execCloudInterface(netWorkParam, listener, true);
    }

    /**
     * A null base means the cloud base URL is used.
     */
    public void execCloudInterface(String cloudUrl, boolean post,boolean useCommonHeader, final NetResultListener listener){
        execCloudInterface(null, cloudUrl, post, useCommonHeader, listener);
    }

    /**
     * Uses the cloud base URL and the client without common headers.
     */
    public void execCloudInterfaceWithFile(String cloudUrl, List<File> files, final NetResultListener listener){
        execCloudInterfaceWithFile(null, cloudUrl, files, false, listener);
    }

    /**
     * @title: 以form表单形式提交文件，不用考虑其他复杂请求逻辑；没有文件时按普通post请求处理
     * @param baseUrl
     * @param cloudUrl
     * @param files
     * @param useCommonHeader
     * @param listener
     */
    public void execCloudInterfaceWithFile(String baseUrl, String cloudUrl, List<File> files,boolean useCommonHeader, final NetResultListener listener){
        // With no files, this falls back to a plain form POST with no body.
        if(files == null || files.isEmpty()){
            execCloudInterface(baseUrl, cloudUrl, true, useCommonHeader,listener);
            return;
        }
        if(TextUtils.isEmpty(baseUrl))
            baseUrl = getCloudBaseUrl();
        final String url = StringUtils.joinUrl(baseUrl, cloudUrl);

        final String requestId = StringUtils.generateGuid();
        if(DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:"+requestId+", post url: " + url);

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // Null or missing files are skipped. Each part is named by the file name without its
        // extension, for example "a.jpg" becomes "a".
        for(File file : files){
            if(file == null || !file.exists())
                continue;
            String ndw = FileUtil.getNameWithoutExtension(file.getName());
            OkHttpMgr.addFilePart(builder, ndw, ndw, file);
        }
        OkHttpMgr.getInstance().postMultipartAsync(url, builder, null, new OkHttpMgr.ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                // No param is passed, so success saves no record and failure files no error
                // report.
                handleWhenReceiveResult(requestId, null, msg, null, listener);
            }

            @Override
            public void onFailure(Integer code) {
                if(listener != null)
                    listener.onTimeout();
            }
        });
    }

    /**
     * The path is only joined onto the base; unlike getUrl, no tenant or user parameters are
     * appended. POST sends a form with no body, while GET sends no tag.
     */
    public void execCloudInterface(String baseUrl, String cloudUrl, boolean post,boolean useCommonHeader, final NetResultListener listener){
        if(TextUtils.isEmpty(baseUrl))
            baseUrl = getCloudBaseUrl();
        cloudUrl = StringUtils.joinUrl(baseUrl,cloudUrl);
        final String requestId = StringUtils.generateGuid();
        if(DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:"+requestId+", post url: " + cloudUrl);
        OkHttpMgr.ResultCallback callback = new OkHttpMgr.ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                handleWhenReceiveResult(requestId, null, msg, null, listener);
            }

            @Override
            public void onFailure(Integer code) {
                if(listener != null)
                    listener.onTimeout();
            }
        };
        OkHttpMgr mgr = useCommonHeader ? OkHttpMgr.getCommonHeaderInstance():OkHttpMgr.getInstance();
        if(post){
            mgr.postFormAsync(cloudUrl, null,null,callback);
        }else{
            mgr.getAsync(cloudUrl, callback,null);
        }
    }
    public ResponseInfo execCloudInterfaceSync(String cloudUrl, boolean useCommonHeader){
        return execCloudInterfaceSync(null, cloudUrl, useCommonHeader);
    }

    /**
     * Blocking GET on the joined URL; the result is null for an empty reply, and no listener or
     * error reporting is involved.
     */
    public ResponseInfo execCloudInterfaceSync(String baseUrl, String cloudUrl, boolean useCommonHeader){
        if(TextUtils.isEmpty(baseUrl))
            baseUrl = getCloudBaseUrl();
        cloudUrl = StringUtils.joinUrl(baseUrl,cloudUrl);
        final String requestId = StringUtils.generateGuid();
        if(DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:"+requestId+", post url: " + cloudUrl);
        String result = null;
        OkHttpMgr mgr = useCommonHeader ? OkHttpMgr.getCommonHeaderInstance():OkHttpMgr.getInstance();
        result = mgr.getSync(cloudUrl, null);
        return parseResult(requestId, result);
    }

    /**
     * GET against the platform path with the JSON URL-encoded as data. The JSON is passed on
     * success, but with a null param handleResponseInfo never reports failures.
     */
    public void execGet(String namespace, String code, JSON param, final NetResultListener listener, String postTag){
        final String requestId = StringUtils.generateGuid();
        final String json = param == null ? null : JSON.toJSONString(param);
        OkHttpMgr mgr = OkHttpMgr.getInstance();
        mgr.getAsync(getUrl(null, requestId, namespace, code, json, false, null, null), new OkHttpMgr.ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                handleWhenReceiveResult(requestId, json, msg, null, listener);
            }

            @Override
            public void onFailure(Integer code) {
                if(DebugLog.enabled)
                    DebugLog.logDebug(getTag(), "requestId:"+requestId+", return--> responseCode = "+code);
                if(listener != null)
                    listener.onTimeout();
            }
        }, postTag);
    }

    /**
     * Same as the other execGet, but uses a client built with the given timeout for both of
     * OkHttpMgr's timeout arguments, and no tag.
     */
    public void execGet(String namespace, String code, JSON param, final NetResultListener listener, int timeout){
        final String requestId = StringUtils.generateGuid();
        final String json = param == null ? null : JSON.toJSONString(param);
        OkHttpMgr mgr = OkHttpMgr.getTimeoutInstance(timeout, timeout);
        mgr.getAsync(getUrl(null, requestId, namespace, code, json, false, null, null), new OkHttpMgr.ResultCallback() {
            @Override
            public void onSuccess(String msg) {
                handleWhenReceiveResult(requestId, json, msg, null, listener);
            }

            @Override
            public void onFailure(Integer code) {
                if(DebugLog.enabled)
                    DebugLog.logDebug(getTag(), "requestId:"+requestId+", return--> responseCode = "+code);
                if(listener != null)
                    listener.onTimeout();
            }
        }, null);
    }
    /**
     * Blocking version of execGet; a null return means the reply was empty.
     */
    public ResponseInfo execGetSync(String namespace, String code, JSON param, String postTag){
        final String requestId = StringUtils.generateGuid();
        final String json = param == null ? null : JSON.toJSONString(param);
        OkHttpMgr mgr = OkHttpMgr.getInstance();
        return parseResult(requestId, mgr.getSync(getUrl(null, requestId, namespace, code, json, false, null, null), postTag));
    }

    /**
     * 返回ResponseInfo格式的同步请求提交方法
     * @param param
     * @param transfromToJson
     */
    public ResponseInfo execCloudInterfaceSync(NetWorkParam param, boolean transfromToJson){
        // Plain alias for postSync, so the same null cases apply.
        return postSync(param, transfromToJson);
    }

    /**
     * 文件上传接口，同步方式上传文件
     */
    public ResponseInfo uploadFileToCloudSync(@NonNull String url,@Nullable String accessToken,@NonNull File file, String yyyyMMdd){
        // Sends a blocking multipart form with tenantId, empGuid, date and a file part to the URL
        // exactly as given, and returns the parsed envelope.
        final String requestId = StringUtils.generateGuid();
        if(DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:"+requestId+", post url: " + url);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        String tenantId = getTenantId();
        String userId = getUserId();
        String date = yyyyMMdd;
        // An empty or null date falls back to DateUtil.today().
        if(TextUtils.isEmpty(yyyyMMdd)){
            date = DateUtil.today();
        }
        builder.addFormDataPart("tenantId", tenantId);
        builder.addFormDataPart("empGuid", userId);
        builder.addFormDataPart("date", date);
        // The part field is "file"; accessToken goes in the argument that addFilePart receives,
        // with its meaning defined there.
        OkHttpMgr.addFilePart(builder, "file", accessToken, file);
        OkHttpMgr mgr = OkHttpMgr.getInstance();
        String result = mgr.postMultipartSync(url, builder, null);
        return parseResult(requestId, result);
    }

    /**
     * An empty reply returns null, which listeners see as a timeout. Text that is not a JSON
     * object becomes FAIL with a format message. Otherwise code, errorCode and message are copied
     * across, and state is derived from code.
     */
    public ResponseInfo parseResult(String requestId, String result){
        boolean noResultMsg = TextUtils.isEmpty(result);
        if(noResultMsg){
            if(DebugLog.enabled)
                DebugLog.logDebug(getTag(), "requestId:"+requestId+", return--> null");
            return null;
        } else{
            if(DebugLog.enabled){
                // Debug output is capped at the first 10000 characters, so large replies do not
                // flood the log.
                if(result.length() < 10000)
                    DebugLog.logDebug(getTag(), "requestId:"+requestId+", return--> "+result);
                else{
                    DebugLog.logDebug(getTag(), "requestId:"+requestId+", return str is too large");
                    DebugLog.logDebug(getTag(), "requestId:"+requestId+", return--> "+result.substring(0,10000));
                }
            }
            JSONObject responseJsonObject = null;
            try{
                responseJsonObject = JSON.parseObject(result);
            }catch (Exception e){
                e.printStackTrace();
            }
            ResponseInfo responseInfo = new ResponseInfo();
            if(responseJsonObject == null){
                responseInfo.setState(ResponseInfo.STATE_FAIL);
                responseInfo.setMsg("返回数据格式异常！");
            }else{
                // getIntValue yields 0 when "code" is absent, so a reply without it counts as
                // success.
                int code = responseJsonObject.getIntValue("code");
                String eerrorCode = responseJsonObject.getString("errorCode");
                String msg = responseJsonObject.getString("message");
                responseInfo.setCode(code);
                responseInfo.setErrorCode(eerrorCode);
                responseInfo.setMsg(msg);
                // Example: {"code":0,"message":"ok"} gives SUCC with msg "ok". For a non-zero code
                // the provider may claim the reply and set its state; if it claims it without
                // setting one, state stays 0 and handleResponseInfo reports it as unknown.
                if(code == 0){
                    responseInfo.setState(ResponseInfo.STATE_SUCC);
                }else if(parseSpecialErrorInfo(responseInfo)){
                }else{
                    // Reached for non-zero codes that no provider claims, including every non-zero
                    // code when postable is null.
                    responseInfo.setState(ResponseInfo.STATE_FAIL);
                }
            }
            return responseInfo;
        }
    }

    /**
     * Parses and notifies on the thread that delivered the reply, then returns the result so
     * callers can decide whether to upload files.
     */
    public ResponseInfo handleWhenReceiveResult(final String requestId, String submitJson, String msg, NetWorkParam param, final NetResultListener listener){
        ResponseInfo result = null;
        result = parseResult(requestId, msg);
        handleResponseInfo(requestId, submitJson, result, param, listener);
        return result;
    }

    /**
     * Maps the parsed state onto a listener call, with null meaning an empty reply and so
     * onTimeout. Success may save a submit record. Failure may file an error report. Any other
     * state, including the default 0, becomes onFail with a null error code.
     */
    public void handleResponseInfo(final String requestId, final String submitJson, final ResponseInfo responseInfo, final NetWorkParam param, final NetResultListener listener){
        if(responseInfo == null){
            if(listener != null)
                listener.onTimeout();
            return;
        }
        switch (responseInfo.getState()){
            case ResponseInfo.STATE_SUCC:
                // Records are saved only for visible params; callers passing a null param never
                // create one.
                if(param != null && param.isVisible()){
                    saveSubmitRecord(param);
                }
                if(listener != null)
                    listener.onSucc(responseInfo.getMsg());
                break;
            case ResponseInfo.STATE_FAIL:
                if(listener != null)
                    listener.onFail(responseInfo.getErrorCode(), responseInfo.getMsg());
                // Failures are reported only when both the submitted text and the param are known.
                // The cloud URL is preferred as the description, otherwise the api code.
                if(submitJson != null && param != null){
                    String comments = param.getCloudUrl();
                    if(TextUtils.isEmpty(comments)){
                        comments = param.getCode();
                    }
                    postError(requestId, param.getFeatureCode(),comments, submitJson, param.getPostTag());
                }
                break;
            case ResponseInfo.STATE_BREAK:
                if(listener != null)
                    listener.onBreak(responseInfo.getErrorCode(),responseInfo.getMsg());
                break;
            default:
                if(listener != null)
                    listener.onFail(null, "未知的返回值:"+responseInfo.getState());
        }
    }

    /**
     * 特殊错误交给postable处理，返回true表示已处理
     * @param responseInfo
     * @return
     */
    public boolean parseSpecialErrorInfo(ResponseInfo responseInfo){
        // Without a provider this is always false, so every non-zero code ends as FAIL.
        if(postable != null)
            return postable.parseSpecialErrorInfo(responseInfo);
        return false;
    }

    /**
     * Parsed reply envelope. state is one of the three constants, or 0 when the provider claimed a
     * reply without setting it. code mirrors the reply's "code" field and msg its "message" field.
     */
    public static class ResponseInfo{

        public static final int
                STATE_SUCC = 1,
                STATE_FAIL = 2,
                STATE_BREAK = 3;

        private int state,
                code;
        private String msg,
                    errorCode;

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Log tag for every debug line here, taken from the provider when one is set.
     */
    public String getTag(){
        return postable != null ? postable.getTag():"NetPostMgr";
    }

    /**
     * 获取平台的基地址
     */
    public String getBaseUrl(){
        // The fallback "unknown" ends up inside request URLs when requests are made before
        // setPostable.
        return postable != null ? postable.getBaseUrl() : "unknown";
    }

    /**
     * 获取云端基地址
     */
    public String getCloudBaseUrl(){
        return postable != null ? postable.getCloudBaseUrl() : "unknown";
    }

    /**
     * 获取当前的租户id
     */
    public String getTenantId() {
        // Sent as tenant_id by getUrl and as tenantId in uploadFileToCloudSync.
        return postable != null ? postable.getTenantId() : "unknown";
    }

    /**
     * 获取当前的部门id
     */
    public String getDeptId() {
        return postable != null ? postable.getDeptId() : "unknown";
    }

    /**
     * 获取当前的用户id
     */
    public String getUserId(){
        // Sent as emp_guid by getUrl and as empGuid in uploadFileToCloudSync.
        return postable != null ? postable.getUserId() : "unknown";
    }

    /**
     * 获取请求头内容
     */
    public String getHeaderContent(){
        // Falls back to the same fixed text as getTag when no provider is set.
        return postable != null ? postable.getHeaderContent():"NetPostMgr";
    }

    /**
     * 获取公共请求头
     * @return
     */
    public JSONObject getCommonHeader() {
        // Returns null without a provider, so callers must expect that.
        return postable != null ? postable.getCommonHeader() : null;
    }

    /**
     * 获取token
     */
    public String getToken(){
        return postable != null ? postable.getToken() : null;
    }

    /**
     * Builds the platform URL from base, namespace and code, or decorates a full cloud path. An
     * empty requestId is replaced only locally, so the caller's id is unaffected. categoryId
     * becomes a flag parameter.
     */
    public String getUrl(String baseUrl, String requestId, String namespace, String code, String json, boolean post, String cloudPath, String categoryId){
        if(TextUtils.isEmpty(requestId))
            requestId = StringUtils.generateGuid();
        // A non-empty cloudPath selects the decorating mode below; an empty one selects path
        // building.
        String url = cloudPath, api;
        String tenantId = getTenantId();
        String userId = getUserId();
        api = namespace;
        if(StringUtils.isEmpty(api)){
            api = FEATURECODE_SFA;
        }
        // Without a cloud path the URL is built from the platform base. For example, a null
        // namespace, code "x" and post=true give joinUrl(base, "mobi2/x.m?") followed by
        // "guid=<requestId>&timestamp=<ms>&sign=&tenant_id=<t>&dc=<device>&emp_guid=<u>".
        if(TextUtils.isEmpty(url)){
            if(TextUtils.isEmpty(baseUrl))
                baseUrl = getBaseUrl();
            // The device id and a millisecond timestamp are read fresh on every call, so two URLs
            // built for the same request differ.
            String deviceId = DeviceIdUtil.getDeviceId(AbstractBasicApplication.app);
            long ts = new Date().getTime();
            String temp = StringUtils.joinUrl(baseUrl, api + "/"+code+".m?");
            if(post){
                temp += "guid="+requestId+"&";
            }
            // tenant and user ids come from the provider, or "unknown" without one.
            url = temp +"timestamp="+ts+"&sign="+ "&tenant_id="+tenantId+"&dc="+deviceId+"&emp_guid="+userId;
            if (!TextUtils.isEmpty(json)) {
                try {
                    // The JSON is URL-encoded as UTF-8; if encoding throws, the raw text is
                    // appended unchanged.
                    json = URLEncoder.encode(json, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                url += ("&data=" + json);
            }
            if(!TextUtils.isEmpty(categoryId))
                url += ("&flag=" + categoryId);
        }else{
            if(!url.contains("emp_guid") && !url.contains("tenant_id")){
                if(url.contains("?")){
                    url += ("&tenant_id="+tenantId+"&emp_guid="+userId);
                }else {
                    url += ("?tenant_id="+tenantId+"&emp_guid="+userId);
                }
            }
        }
        if(DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:" + requestId +", post url: " + url);
        return url;
    }



    /**
     * From handleResponseInfo the third argument carries the cloud URL or api code, not the
     * reply's error code.
     */
    public void postError(String requestId,String featureCode,String errorCode, String json, String postTag){
        if(postable != null)
            postable.postError(requestId,featureCode,errorCode, json, postTag);
    }

    /**
     * 保存离线文本数据
     * @param requestId
     * @param proxy
     */
    public  void saveOfflineTextData(String requestId, NetWorkParam proxy){
        // The stored entry keeps requestId, so a later postOfflineDataSync can resend it under the
        // same guid.
        if(postable != null)
            postable.saveOfflineTextData(requestId,proxy);
    }

    /**
     * Called only from handleResponseInfo, after a successful reply for a visible param.
     */
    public void saveSubmitRecord(NetWorkParam proxy){
        if(postable != null)
            postable.saveSubmitRecord(proxy);
    }

    /**
     * Should be set before requests go out; until then ids and base URLs are fallback strings and
     * all delegation is skipped.
     */
    public void setPostable(NetConfigProvider postable) {
        this.postable = postable;
    }

    /**
     * 以表单形式提交数据到平台，成功后继续上传文件
     * @param baseUrl 为null时采用云端基地址
     * @param urlSuffix
     * @param jsonObject
     * @param files
     * @param listener
     */
    public void submitByFormBody(String baseUrl, String urlSuffix, JSONObject jsonObject, final List<File> files, final NetResultListener listener){
        // The request id is shared by the form post and the later file upload.
        final String requestId = StringUtils.generateGuid();
        if(jsonObject != null && DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:"+requestId+", post:"+ jsonObject.toJSONString());

        // Only null falls back to the cloud base; an empty string is used as given.
        if(baseUrl == null)
            baseUrl = getCloudBaseUrl();
        final String strUrl = StringUtils.joinUrl(baseUrl,urlSuffix);
        if(DebugLog.enabled)
            DebugLog.logDebug(getTag(), "requestId:"+requestId+", post url: " + strUrl);

        //把要提交的参数全部写到请求体里面
        FormBody.Builder formBody = new FormBody.Builder();
        if(jsonObject != null) {
            // Each key is sent as its string value, so nested objects and arrays travel as JSON
            // text.
            for (String key : jsonObject.keySet()) {
                formBody.add(key, jsonObject.getString(key));
            }
        }
        // The anonymous callback needs an effectively final copy, because baseUrl was reassigned
        // above.
        final String finalBaseUrl = baseUrl;
        OkHttpMgr.getInstance().postFormAsync(strUrl, formBody.build(), null, new OkHttpMgr.ResultCallback() {

            @Override
            public void onFailure(Integer code) {
                if(DebugLog.enabled)
                    DebugLog.logDebug(getTag(), "requestId:"+requestId+", return--> responseCode = "+code);
                if(listener != null)
                    listener.onTimeout();
            }

            @Override
            public void onSuccess(String msg) {
                ResponseInfo result =  NetPostMgr.INSTANCE.handleWhenReceiveResult(requestId, null, msg, null, listener);
                //文本提交成功后继续上传文件
                if(result == null || result.getState() != ResponseInfo.STATE_SUCC)
                    return;
                // Files are uploaded only after a successful form post, through the provider, with
                // FILETYPE_FORM and the same base URL as the form.
                if(files != null) {
                    NetWorkParam netWorkParam = new NetWorkParam();
                    netWorkParam.setFileType(NetWorkParam.FILETYPE_FORM);
                    netWorkParam.setUrl(finalBaseUrl);
                    netWorkParam.setFiles(files);
                    submitFile(requestId, netWorkParam);
                }
            }
        });
    }
}
