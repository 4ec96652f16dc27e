// Stand-in for the app's backend (the field-sales server the app talks to): a refused request,
// answered as {code, errorCode, message}. Not part of the app.
package com.lorsavio.stubserver;

/** Thrown by a handler to answer a failure envelope; the app shows {@link #getMessage()}. */
public final class ApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int code;
    final String errorCode;

    public ApiException(int code, String errorCode, String message) {
        super(message);
        this.code = code;
        this.errorCode = errorCode;
    }

    /** A plain failure (code 1). */
    public static ApiException fail(String errorCode, String message) {
        return new ApiException(1, errorCode, message);
    }
}
