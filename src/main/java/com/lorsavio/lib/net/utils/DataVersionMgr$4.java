package com.lorsavio.lib.net.utils;

import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.net.handle.FailCallback;

/**
 * Any failure of the request ends the fetch as an error for the caller.
 */
final class DataVersionMgr$4 implements FailCallback {
    final /* synthetic */ CompletionCallback val$callback;

    DataVersionMgr$4(CompletionCallback completionCallback) {
        val$callback = completionCallback;
    }

    @Override
    public void doWhenFail(String s, String s1) {
        val$callback.onError();
    }
}
