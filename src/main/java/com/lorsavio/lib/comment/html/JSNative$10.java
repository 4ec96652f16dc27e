package com.lorsavio.lib.comment.html;

import android.os.Handler;
import android.os.Looper;

import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.support.LocationReceiver;

class JSNative$10 implements LocationReceiver {
    final JSNative outer;
    final String key;
    final String callback;

    JSNative$10(JSNative outer, String key, String callback) {
        this.outer = outer;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void onReceive(LocationInfo info) {
        Handler handler = new Handler(Looper.getMainLooper());
        JSNative$10$1 part2 = new JSNative$10$1(this, info);
        handler.post(part2);
    }

}
