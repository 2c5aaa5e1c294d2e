// Replacement for xUtils 2's HttpException, written for this app from its calls (not the original library).
package com.lidroid.xutils.exception;

/** A failed HTTP request: a network error (the cause) or an answer with status >= 300 (its message). */
public class HttpException extends Exception {

    /**
     * No exception code as in xUtils 2; the status is only in the message.
     */
    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
