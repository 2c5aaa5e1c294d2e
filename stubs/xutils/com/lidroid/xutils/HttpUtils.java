// Replacement for xUtils 2's HttpUtils, written for this app from its calls (not the original library).
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Starts requests on a shared pool of background threads (3 by default, as in xUtils); each
 * returns its HttpHandler. Requests go through java.net.HttpURLConnection, so the JVM proxy
 * settings (http.proxyHost/http.proxyPort) apply to them.
 */
public class HttpUtils {
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "xUtils-http");
                t.setDaemon(true);
                return t;
            });

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    public HttpUtils() {
    }

    /**
     * Accepted for the callers' sake. No response cache is kept at all, so every request goes
     * to the network, which is what the callers' expiry 0 asks for.
     */
    public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
        return this;
    }

    /** The body comes back as a UTF-8 String in ResponseInfo.result. callBack may be null. */
    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    /** params: for POST, the multipart/form-data body. */
    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        HttpHandler<T> handler = new HttpHandler<T>(method, url, params, null, false, false, callBack);
        EXECUTOR.execute(handler);
        return handler;
    }

    /**
     * GETs url into the file target (its folder is created). autoResume: an existing file is
     * continued with "Range: bytes=<length>-" (appended on a 206 answer, rewritten on 200).
     * autoRename: the finished file is renamed after the answer's Content-Disposition file name.
     * ResponseInfo.result is the written File.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callback) {
        HttpHandler<File> handler = new HttpHandler<File>(HttpMethod.GET, url, null, target, autoResume, autoRename,
                callback);
        EXECUTOR.execute(handler);
        return handler;
    }
}
