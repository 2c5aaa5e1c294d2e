// Replacement for xUtils 2's HttpHandler, written for this app from its calls (not the original library).
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.OtherUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One request (made by HttpUtils): it runs on an HttpUtils executor thread over
 * HttpURLConnection and posts its callbacks to the main looper. The state changes on the
 * main thread together with the callback it belongs to.
 */
public class HttpHandler<T> implements Runnable {

    public enum State {
        WAITING(0), STARTED(1), LOADING(2), FAILURE(3), CANCELLED(4), SUCCESS(5);

        private final int value;

        State(int value) {
            this.value = value;
        }

        /** The number DbUtils stores for this state. */
        public int value() {
            return value;
        }

        public static State valueOf(int value) {
            for (State s : values()) {
                if (s.value == value) {
                    return s;
                }
            }
            // A number outside 0 to 5 gives null in this stub, unlike xUtils 2, whose
            // State.valueOf returns FAILURE for any unknown number.
            return null;
        }
    }

    private interface Call<T> {
        void on(RequestCallBack<T> callBack);
    }

    private static final int TIMEOUT = 15 * 1000;

    private final HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final File target;
    private final boolean autoResume;
    private final boolean autoRename;
    private volatile RequestCallBack<T> callBack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile State state = State.WAITING;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private long lastLoading;

    /**
     * target null: the body is read as a UTF-8 String. Otherwise the body is written to the
     * target file; with autoResume an existing file is continued with a Range request, with
     * autoRename the finished file takes the name from the answer's Content-Disposition.
     */
    public HttpHandler(HttpMethod method, String url, RequestParams params, String target,
                       boolean autoResume, boolean autoRename, RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.target = target == null ? null : new File(target);
        this.autoResume = autoResume;
        this.autoRename = autoRename;
        this.callBack = callBack;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public RequestCallBack<T> getRequestCallBack() {
        return callBack;
    }

    /**
     * Stops the request: no later callback is delivered and a download stops writing. Unless
     * the request had already finished, the state becomes CANCELLED and onCancelled is called
     * (at once on the main thread, else posted to it).
     */
    public void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        if (state == State.SUCCESS || state == State.FAILURE) {
            return;
        }
        state = State.CANCELLED;
        HttpURLConnection conn = connection;
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Throwable ignored) {
            }
        }
        final RequestCallBack<T> cb = callBack;
        if (cb != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                cb.onCancelled();
            } else {
                mainHandler.post(() -> cb.onCancelled());
            }
        }
    }

    private void post(final State newState, final Call<T> call) {
        mainHandler.post(() -> {
            if (cancelled) {
                return;
            }
            state = newState;
            RequestCallBack<T> cb = callBack;
            if (cb != null) {
                call.on(cb);
            }
        });
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        post(State.STARTED, cb -> cb.onStart());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(OtherUtils.encodeUrl(url)).openConnection();
            connection = conn;
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            conn.setRequestMethod(method.name());
            long existing = 0;
            if (target != null && autoResume && target.length() > 0) {
                existing = target.length();
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            if (params != null && method == HttpMethod.POST) {
                params.writeBody(conn);
            }
            int code = conn.getResponseCode();
            Object result;
            if (target != null) {
                result = download(conn, code, existing);
            } else {
                if (code >= 300) {
                    throw new HttpException(conn.getResponseMessage());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                try {
                    copy(in, out, 0, contentLength(conn));
                } finally {
                    in.close();
                }
                result = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            if (cancelled) {
                return;
            }
            @SuppressWarnings("unchecked")
            final ResponseInfo<T> info = new ResponseInfo<T>((T) result);
            post(State.SUCCESS, cb -> cb.onSuccess(info));
        } catch (Throwable t) {
            if (!cancelled) {
                final HttpException e = t instanceof HttpException ? (HttpException) t : new HttpException(t);
                post(State.FAILURE, cb -> cb.onFailure(e, e.getMessage()));
            }
        } finally {
            connection = null;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Writes the body to the target; null when cancelled. */
    private File download(HttpURLConnection conn, int code, long existing) throws IOException, HttpException {
        File file = target;
        if (code == 416 && existing > 0) {
            // The range starts at the end of the file: complete if the server's length is ours.
            String range = conn.getHeaderField("Content-Range");
            if (range != null && range.trim().endsWith("/" + existing)) {
                postLoading(existing, existing, true);
                return file;
            }
        }
        if (code >= 300) {
            throw new HttpException(conn.getResponseMessage());
        }
        boolean append = existing > 0 && code == 206;
        long current = append ? existing : 0;
        long length = contentLength(conn);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        InputStream in = conn.getInputStream();
        try {
            OutputStream out = new FileOutputStream(file, append);
            try {
                if (!copy(in, out, current, length < 0 ? -1 : length + current)) {
                    return null;
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (autoRename) {
            String name = fileName(conn.getHeaderField("Content-Disposition"));
            if (name != null) {
                File renamed = new File(dir, name);
                if (!renamed.exists() && file.renameTo(renamed)) {
                    file = renamed;
                }
            }
        }
        return file;
    }

    /** Copies with progress; false when cancelled. */
    private boolean copy(InputStream in, OutputStream out, long current, long total) throws IOException {
        postLoading(total, current, true);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            if (cancelled) {
                return false;
            }
            out.write(buf, 0, n);
            current += n;
            postLoading(total, current, false);
        }
        postLoading(total, current, true);
        return !cancelled;
    }

    private void postLoading(final long total, final long current, boolean force) {
        RequestCallBack<T> cb = callBack;
        long now = System.nanoTime() / 1000000;
        if (cb != null && (force || now - lastLoading >= cb.getRate())) {
            lastLoading = now;
            // This stub reports progress only while reading the response, so isUploading is always
            // false. xUtils 2 also reports progress while it sends a request body, and passes
            // isUploading as true for that.
            post(State.LOADING, c -> c.onLoading(total, current, false));
        }
    }

    private static long contentLength(HttpURLConnection conn) {
        try {
            return Long.parseLong(conn.getHeaderField("Content-Length").trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String fileName(String disposition) {
        if (disposition == null) {
            return null;
        }
        int i = disposition.indexOf("filename=");
        if (i < 0) {
            return null;
        }
        String name = disposition.substring(i + 9);
        int end = name.indexOf(';');
        name = (end < 0 ? name : name.substring(0, end)).trim().replace("\"", "");
        name = new File(name).getName();
        return name.length() == 0 ? null : name;
    }
}
