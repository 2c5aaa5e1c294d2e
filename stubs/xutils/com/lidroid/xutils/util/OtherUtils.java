// Replacement for xUtils 2's OtherUtils, written for this app from its calls (not the original library).
package com.lidroid.xutils.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class OtherUtils {

    private OtherUtils() {
    }

    /**
     * The app's cache directory plus File.separator plus dirName: the external cache dir when
     * external storage is mounted, else the internal cache dir. With dirName "" the result ends
     * with the separator, which FileSystem relies on. Null when neither directory exists.
     */
    public static String getDiskCacheDir(Context context, String dirName) {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                cachePath = externalCacheDir.getPath();
            }
        }
        if (cachePath == null) {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                cachePath = cacheDir.getPath();
            }
        }
        return cachePath == null ? null : cachePath + File.separator + dirName;
    }

    /**
     * Percent-encodes (as UTF-8) the characters a URL may not carry raw: spaces, controls,
     * non-ASCII and "<>{}|\^`. Everything else, '%' included, stays as the caller wrote it.
     * Used by HttpUtils and BitmapUtils (the app puts unencoded text in some URLs).
     */
    public static String encodeUrl(String url) {
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); ) {
            int cp = url.codePointAt(i);
            i += Character.charCount(cp);
            if (cp > 0x20 && cp < 0x7f && "\"<>{}|\\^`".indexOf(cp) < 0) {
                sb.append((char) cp);
            } else {
                for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xff));
                }
            }
        }
        return sb.toString();
    }
}
