/*
 * Callback run after a network action, receiving the activity, node name, info text, request
 * parameters and a Runnable.
 */
package com.lorsavio.lib.net.callback;

import android.app.Activity;

import com.lorsavio.net.util.NetPostMgr;

public interface ActionCallback {
    public void handleAfterAction(Activity act, final String nodeName, final String info, NetPostMgr.NetWorkParam netWorkParam, final Runnable run);
}
