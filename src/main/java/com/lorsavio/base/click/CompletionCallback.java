/*
 * Callback pair reporting whether an operation finished or failed.
 */
package com.lorsavio.base.click;

public interface CompletionCallback {

    /**
     * 操作处理完成时的回调接口
     */
    public void onCompleted();

    /**
     * 操作处理失败时回调的接口
     */
    public void onError();
}
