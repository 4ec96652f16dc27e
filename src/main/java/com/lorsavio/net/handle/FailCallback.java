/*
 * Receives the status code and error message when a request fails.
 */
package com.lorsavio.net.handle;

public interface FailCallback {
    void doWhenFail(String statusCode, String errorMessage);
}
