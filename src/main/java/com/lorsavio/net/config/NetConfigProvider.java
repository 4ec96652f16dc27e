/*
 * Supplies the networking layer with request settings and host hooks. These cover common headers,
 * base URLs, tag, token, and user, tenant and department IDs. They also cover hooks for special
 * error parsing, error reporting, offline text storage, submit records and file submission.
 */
package com.lorsavio.net.config;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.net.util.NetPostMgr;

public interface NetConfigProvider {
    JSONObject getCommonHeader();

    String getHeaderContent();

    String getBaseUrl();

    String getCloudBaseUrl();

    String getTag();

    String getToken();

    String getUserId();

    String getTenantId();
    String getDeptId();

    boolean parseSpecialErrorInfo(NetPostMgr.ResponseInfo responseInfo);

    void postError(String url, String params, String code, String message, String detail);

    void saveOfflineTextData(String data, NetPostMgr.NetWorkParam netWorkParam);

    void saveSubmitRecord(NetPostMgr.NetWorkParam netWorkParam);

    void submitFile(String data, NetPostMgr.NetWorkParam netWorkParam);

    /**
     * Overload that requires a callback; the annotation marks that null must not be passed.
     */
    void submitFile(String data, NetPostMgr.NetWorkParam netWorkParam, @NonNull CompletionCallback callback);
}
