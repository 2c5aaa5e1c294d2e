package founder.com.xm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import rmkj.lib.utils.RMBitmapUtil;

/**
 * @desc 把应用内的图片资源存成文件（分享时用作图片路径）
 */
public class SaveResourceImgToSDCardUtil {
    private static SaveResourceImgToSDCardUtil instance;
    private Context context;

    private SaveResourceImgToSDCardUtil(Context context) {
        // The application context is kept because the single instance lives on after the activity
        // that first asked for it.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call builds the instance; later calls ignore their context argument.
     */
    public static SaveResourceImgToSDCardUtil getInstance(Context context) {
        if (instance == null) {
            instance = new SaveResourceImgToSDCardUtil(context);
        }
        return instance;
    }

    /**
     * Writes the image resource as a PNG named fileName in the app's external files folder (its
     * internal one when there is no external storage) and returns the file's path, or null when
     * the resource can't be decoded or written.
     */
    public String saveBitmap(int resId, String fileName) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null) {
            return null;
        }
        // getExternalFilesDir returns null when shared storage is not mounted, so the internal
        // folder is used instead.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        String path = new File(dir, fileName).getAbsolutePath();
        return RMBitmapUtil.saveBitmapToFile(bitmap, Bitmap.CompressFormat.PNG, path) ? path : null;
    }
}
