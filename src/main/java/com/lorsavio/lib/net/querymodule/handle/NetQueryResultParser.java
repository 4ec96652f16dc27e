/*
 * Turns a successful network response into a QueryResultInfo keyed by names the caller sets, and
 * hands it to a QuerySuccListener. A single key stores the raw response text, while a key list
 * parses the response as a JSON object and stores each named field. After notifying, onSucc runs
 * the inherited completion runnable and dismisses the progress dialog unless keepProgress is set.
 * The inherited success callback setter throws, so setQuerySuccListener is the only way to receive
 * results.
 */
package com.lorsavio.lib.net.querymodule.handle;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicActivity;
import com.lorsavio.lib.net.querymodule.bean.QueryResultInfo;
import com.lorsavio.net.handle.NetResultParser;
import com.lorsavio.net.handle.SuccessCallback;

public class NetQueryResultParser extends NetResultParser {
    private QuerySuccListener querySuccListener;
    private String[] keys;
    private String singleKey;

    public NetQueryResultParser(Context context) {
        super(context);
    }

    private void notifyQueryResult(@NonNull QueryResultInfo queryResultInfo) {
        if (querySuccListener != null) {
            querySuccListener.doWhenSucc(queryResultInfo);
        }
    }

    @Override
    @Deprecated
    public void setSuccessCallback(SuccessCallback successCallback) {
        // Throwing forces callers onto setQuerySuccListener, so results always arrive as a
        // QueryResultInfo.
        throw new RuntimeException("NetQueryResultParser should not use setSuccListener method,try to use setQuerySuccListener");
    }

    public void setKeys(String... keys) {
        this.keys = keys;
    }

    public void setQuerySuccListener(QuerySuccListener querySuccListener) {
        this.querySuccListener = querySuccListener;
    }

    public void setSingleKey(String singleKey) {
        this.singleKey = singleKey;
    }

    @Override
    public void onSucc(String result) {
        QueryResultInfo queryResultInfo = new QueryResultInfo();
        try {
            // singleKey takes precedence over keys; when it is set, the response is stored as-is
            // without JSON parsing.
            if (singleKey != null) {
                queryResultInfo.setUniqueKey(singleKey);
                queryResultInfo.putResult(singleKey, result);
            } else {
                JSONObject jsonObject = JSON.parseObject(result);
                if (jsonObject != null && keys != null && keys.length > 0) {
                    // For keys {"a","b"} and response {"a":"x"}, "a" maps to "x" and "b" maps to
                    // null; setUniqueKey is called once per key in array order.
                    for (String key : keys) {
                        queryResultInfo.setUniqueKey(key);
                        queryResultInfo.putResult(key, jsonObject.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener is notified even when parsing threw, so it may receive an empty result.
        notifyQueryResult(queryResultInfo);

        if(completeRunnable!=null){
            completeRunnable.run();
        }
        if(!keepProgress){
            AbstractBasicActivity.dismissProgressDialogFor(context);
        }
    }
}
