// Replacement for xUtils 2's HttpException, written for this app from its calls (not the original library).
package com.lidroid.xutils.exception;

/** A failed HTTP request: a network error (the cause) or an answer with status >= 300 (the code). */
public class HttpException extends Exception {
    private int exceptionCode;

    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }

    public HttpException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        this.exceptionCode = exceptionCode;
    }
}
