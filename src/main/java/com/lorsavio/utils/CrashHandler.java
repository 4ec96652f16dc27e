/*
 * Eager singleton that, once installed, receives every uncaught exception in the process. It
 * records the exception through ErrorLog, then either calls the handler that was the default at
 * install time or ends the process. install must run before any crash it is meant to record.
 */
package com.lorsavio.utils;

/**
 * 未捕获异常处理：安装为默认的 UncaughtExceptionHandler，异常先交给 {@link ErrorLog} 记录，
 * 然后按 install 的参数交还给原来的处理器（系统默认是结束进程）或直接结束进程。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    /**
     * Captured once at the first install; may be null if no default handler was set.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean passToPrevious = true;
    private boolean installed = false;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 安装为默认的未捕获异常处理器。passToPrevious 为 true 时记录后交给原来的处理器；为 false 时记录后结束进程。
     * 重复调用只更新 passToPrevious。
     */
    public synchronized void install(boolean passToPrevious) {
        // Set before the installed check, so repeat calls can switch the behaviour without
        // reinstalling.
        this.passToPrevious = passToPrevious;
        if (installed) {
            return;
        }
        // Read before replacing it, so the earlier handler can still be called; if it was null,
        // crashes take the kill path.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        installed = true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            ErrorLog.INSTANCE.logCrash(thread, error);
        } catch (Throwable ignored) {
            // Recording must never hide the original crash.
        }
        // The previous handler gets the same thread and throwable after the error is recorded.
        if (passToPrevious && previousHandler != null) {
            previousHandler.uncaughtException(thread, error);
        } else {
            // Ends the process; System.exit runs only if killProcess returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
