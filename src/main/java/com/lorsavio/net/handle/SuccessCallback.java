package com.lorsavio.net.handle;

/**
 * When set on NetResultParser, it receives the payload of a successful reply (the envelope's
 * "message", as text).
 */
public interface SuccessCallback {
    void doWhenSucc(String result);
}
