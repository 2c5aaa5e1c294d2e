// Replacement for xUtils 2's BitmapUtils, written for this app from its calls (not the original library).
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.util.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from http(s) URLs or local file paths in views. Bitmaps are decoded on
 * background threads (scaled down to about the view's or the screen's size) and set on the
 * main thread; they are kept in a memory cache (LruCache, 1/8 of the heap), and downloaded
 * files in the disk cache folder "xBitmapCache" under OtherUtils.getDiskCacheDir.
 * While loading, the view shows the loading image; on failure (or an empty uri) the failed
 * image; either is cleared when not configured. An ImageView gets the image as its drawable,
 * another View as its background.
 */
public class BitmapUtils {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "xUtils-bitmap");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    private final Context context;
    private final File diskCacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The uri each view waits for, so a recycled view only gets its latest image. */
    private final Map<View, String> pending = new WeakHashMap<View, String>();
    private int loadingImage;
    private int loadFailedImage;
    private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String dir = OtherUtils.getDiskCacheDir(this.context, "xBitmapCache");
        this.diskCacheDir = dir == null ? null : new File(dir);
        int size = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        this.memoryCache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight());
            }
        };
    }

    /** A drawable resource shown while an image loads. */
    public BitmapUtils configDefaultLoadingImage(int resId) {
        this.loadingImage = resId;
        return this;
    }

    /** A drawable resource shown when an image can't be loaded. */
    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        this.loadFailedImage = resId;
        return this;
    }

    public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
        this.bitmapConfig = config;
        return this;
    }

    /** Empties the memory cache and deletes the disk cache's files. */
    public void clearCache() {
        // This runs at once on the calling thread, including the file deletes. xUtils 2 clears its
        // caches on a background task.
        memoryCache.evictAll();
        File[] files = diskCacheDir == null ? null : diskCacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /** Call on the main thread. uri: an http(s) URL, a file path or a file:// URI. */
    public <T extends View> void display(final T container, final String uri) {
        if (container == null) {
            return;
        }
        if (TextUtils.isEmpty(uri)) {
            pending.remove(container);
            show(container, null, loadFailedImage);
            return;
        }
        Bitmap cached = memoryCache.get(uri);
        if (cached != null) {
            pending.remove(container);
            show(container, cached, 0);
            return;
        }
        if (uri.equals(pending.get(container))) {
            return;
        }
        pending.put(container, uri);
        show(container, null, loadingImage);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        final int width = lp != null && lp.width > 0 ? lp.width
                : container.getWidth() > 0 ? container.getWidth() : dm.widthPixels;
        final int height = lp != null && lp.height > 0 ? lp.height
                : container.getHeight() > 0 ? container.getHeight() : dm.heightPixels;
        final Bitmap.Config config = bitmapConfig;
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = load(uri, width, height, config);
            } catch (Throwable t) {
                LogUtils.w("can't load " + uri, t);
            }
            final Bitmap result = bitmap;
            mainHandler.post(() -> {
                if (result != null) {
                    memoryCache.put(uri, result);
                }
                if (uri.equals(pending.get(container))) {
                    pending.remove(container);
                    show(container, result, loadFailedImage);
                }
            });
        });
    }

    private void show(View view, Bitmap bitmap, int resId) {
        if (view instanceof ImageView) {
            if (bitmap != null) {
                ((ImageView) view).setImageBitmap(bitmap);
            } else if (resId != 0) {
                ((ImageView) view).setImageResource(resId);
            } else {
                ((ImageView) view).setImageDrawable(null);
            }
        } else if (bitmap != null) {
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        } else if (resId != 0) {
            view.setBackgroundResource(resId);
        } else {
            view.setBackground(null);
        }
    }

    private Bitmap load(String uri, int width, int height, Bitmap.Config config) throws Exception {
        File file;
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            if (diskCacheDir == null) {
                return null;
            }
            // Downloaded files stay here with no size limit or eviction. xUtils keeps its disk
            // cache as a size-bounded LRU.
            file = new File(diskCacheDir, md5(uri));
            if (!file.exists() && !download(uri, file)) {
                return null;
            }
        } else {
            file = new File(uri.startsWith("file://") ? uri.substring(7) : uri);
        }
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static boolean download(String uri, File file) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(OtherUtils.encodeUrl(uri)).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() >= 300) {
                return false;
            }
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
            return file.exists();
        } finally {
            conn.disconnect();
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
