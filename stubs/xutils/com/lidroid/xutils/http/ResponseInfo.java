// Replacement for xUtils 2's ResponseInfo, written for this app from its calls (not the original library).
package com.lidroid.xutils.http;

/** A successful answer: result is the body as a String (send) or the written File (download). */
public class ResponseInfo<T> {
    public T result;
    public final int statusCode;
    public final String reasonPhrase;
    /** Content-Length of the answer, -1 when not given. */
    public final long contentLength;
    /** Always false: no response cache is kept. */
    public final boolean resultFormCache;

    public ResponseInfo(T result, int statusCode, String reasonPhrase, long contentLength, boolean resultFormCache) {
        this.result = result;
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.contentLength = contentLength;
        this.resultFormCache = resultFormCache;
    }
}
