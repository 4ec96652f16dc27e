package com.lorsavio.lib.tool.util;

import android.content.Context;

final class ProcessUtils$1 implements Runnable {
    final Context context;
    final String tag;
    final String[] running;

    ProcessUtils$1(Context context, String tag, String[] running) {
        this.context = context;
        this.tag = tag;
        this.running = running;
    }

    @Override
    public void run() {
        LogcatUtil.saveLogcat(this.context, this.tag, this.running);
    }
}
