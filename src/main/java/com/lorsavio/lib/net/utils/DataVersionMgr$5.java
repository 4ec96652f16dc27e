package com.lorsavio.lib.net.utils;

import com.lorsavio.base.click.CompletionCallback;
import com.lorsavio.net.handle.TimeoutCallback;

/**
 * A timeout reaches the caller the same way as a failure.
 */
final class DataVersionMgr$5 implements TimeoutCallback {
    final /* synthetic */ CompletionCallback val$callback;

    DataVersionMgr$5(CompletionCallback completionCallback) {
        val$callback = completionCallback;
    }

    @Override
    public void doWhenTimeout() {
        val$callback.onError();
    }
}
