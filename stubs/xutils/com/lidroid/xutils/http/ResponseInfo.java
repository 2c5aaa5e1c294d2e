// Replacement for xUtils 2's ResponseInfo, written for this app from its calls (not the original library).
package com.lidroid.xutils.http;

/** A successful answer: result is the body as a String (send) or the written File (download). */
public class ResponseInfo<T> {
    /**
     * Only the result here; xUtils 2 also carries status code, reason phrase and headers.
     */
    public T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
