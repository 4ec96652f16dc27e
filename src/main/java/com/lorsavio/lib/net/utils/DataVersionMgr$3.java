package com.lorsavio.lib.net.utils;

import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.net.handle.SuccessCallback;

/**
 * Success path of a full fetch. It stores the rows first and then the version when a check exists,
 * so the local version never gets ahead of the stored data.
 */
final class DataVersionMgr$3 implements SuccessCallback {
    final /* synthetic */ String val$code;
    final /* synthetic */ boolean val$autoCreate;
    final /* synthetic */ DataVersionMgr.DataVersion val$check;
    final /* synthetic */ CompletionCallback val$callback;

    DataVersionMgr$3(String str, boolean z, DataVersionMgr.DataVersion check, CompletionCallback completionCallback) {
        val$code = str;
        val$autoCreate = z;
        val$check = check;
        val$callback = completionCallback;
    }

    @Override
    public void doWhenSucc(String s) {
        DataVersionMgr.insertFullJson(val$code, s, val$autoCreate);
        if (this.val$check != null) {
            DataVersionMgr.saveLocalVersion(val$code, val$check.version);
        }
        val$callback.onCompleted();
    }
}
