// Replacement for xUtils 2's RequestCallBack, written for this app from its calls (not the original library).
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Callbacks of one request, all called on the main thread: onStart, onLoading (at most once
 * per getRate() milliseconds, plus at the start and the end of the body), then one of
 * onSuccess, onFailure or onCancelled.
 */
public abstract class RequestCallBack<T> {
    /**
     * Fixed at 1000 ms here; xUtils 2 also has setRate.
     */
    private int rate = 1000;
    /** Read directly by the app's subclasses. */
    protected Object userTag;

    public RequestCallBack() {
    }

    public int getRate() {
        return rate;
    }

    public Object getUserTag() {
        return userTag;
    }

    public void setUserTag(Object userTag) {
        this.userTag = userTag;
    }

    public void onStart() {
    }

    public void onCancelled() {
    }

    /** total is -1 when the server gives no length. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    /** msg is error.getMessage(). */
    public abstract void onFailure(HttpException error, String msg);
}
