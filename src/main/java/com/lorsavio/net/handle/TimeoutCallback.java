package com.lorsavio.net.handle;

/**
 * When set on NetResultParser, it replaces the default handling of a request that got no reply
 * (HTTP failure or empty answer).
 */
public interface TimeoutCallback {
    void doWhenTimeout();
}
