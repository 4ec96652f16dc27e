package com.lorsavio.lib.tool.util;

import android.os.AsyncTask;

/**
 * Runs a piece of work off the main thread, on the shared AsyncTask thread pool. The work posts
 * its own results back to the UI thread when it needs to.
 */
public class RunnableTask {

    private final Runnable runnable;

    public RunnableTask(Runnable runnable) {
        this.runnable = runnable;
    }

    public void execute() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
