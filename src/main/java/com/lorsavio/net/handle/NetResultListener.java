/*
 * Outcome callbacks for a network request: break, failure, offline storage, success with content,
 * or timeout.
 */
package com.lorsavio.net.handle;

public interface NetResultListener {
    void onBreak(String statusCode, String breakShowTime);

    void onFail(String statusCode, String errorMessage);

    void onOffline(boolean showMessage);

    void onSucc(String content);

    void onTimeout();
}
