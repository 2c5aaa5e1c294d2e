package founder.com.xm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * @desc 按合适大小读取图片文件
 */
public class CameraUtil {
    private static final int MAX_SIZE = 480;

    /**
     * Decodes the image file scaled down by powers of two until its longer side is at most
     * MAX_SIZE pixels; null when the file can't be decoded.
     */
    public static Bitmap fitSizeImg(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // If the bounds pass fails, both sizes are -1. The loop then doesn't run, and the second
        // decode returns null.
        int size = Math.max(opts.outWidth, opts.outHeight);
        int sample = 1;
        // Example: a longer side of 2000 gives 2000, 1000, 500, then 250 at sample 8. The decoder
        // expects powers of two.
        while (size / sample > MAX_SIZE) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
