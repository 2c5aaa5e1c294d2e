package founder.com.xm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @desc 把应用内的图片资源存成文件（分享时用作图片路径）
 */
public class SaveResourceImgToSDCardUtil {
    private static SaveResourceImgToSDCardUtil instance;
    private Context context;

    private SaveResourceImgToSDCardUtil(Context context) {
        this.context = context.getApplicationContext();
    }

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
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
