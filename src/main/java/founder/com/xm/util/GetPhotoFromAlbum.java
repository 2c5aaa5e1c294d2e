/*
 * Starts the camera or the album picker, can pass the picture through the system crop screen, and
 * hands the final file path or an error text to a PhotoCallBack. ChooseWay starts the first step,
 * and the caller's onActivityResult must pass each RESULT_OK result to GetPhoto. GetPhoto either
 * finishes or starts the crop step, whose result comes back through GetPhoto again. Pictures are
 * kept under three fixed names in the cache directory, so each run overwrites the files of the run
 * before.
 */
package founder.com.xm.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rmkj.lib.utils.RMFileUtil;

/**
 * @desc 拍照或从相册选取照片（可裁剪），结果以图片文件路径交给PhotoCallBack
 * Request codes: 12321 album, 12322 crop, 12323 camera. The results arrive in the Activity's
 * onActivityResult, which hands them back to GetPhoto.
 */
public class GetPhotoFromAlbum {
    private static final int REQUEST_ALBUM = 12321;
    private static final int REQUEST_CROP = 12322;
    private static final int REQUEST_CAMERA = 12323;
    private static final String CAMERA_FILE = "photo_camera.jpg";
    private static final String ALBUM_FILE = "photo_album.jpg";
    private static final String CROP_FILE = "photo_crop.jpg";
    /**
     * The crop output is 300 by 300 pixels, with a 1:1 aspect.
     */
    private static final int CROP_SIZE = 300;

    /**
     * Opens the camera (12323; it writes the picture to a file of ours) or the album (any other
     * code, normally 12321).
     */
    public static void ChooseWay(Activity activity, int requestCode) {
        Intent intent;
        if (requestCode == REQUEST_CAMERA) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full picture to CAMERA_FILE instead of returning it in the
            // result Intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile(activity, CAMERA_FILE)));
        } else {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // When no app handles the Intent, only a toast appears; no result and no callback
            // follow.
            Util.showToast(activity, "无法打开" + (requestCode == REQUEST_CAMERA ? "相机" : "相册"));
        }
    }

    /**
     * Handles a RESULT_OK result of ChooseWay or of the crop step. With crop, the picture is
     * first sent to the system's crop screen when there is one (its result comes back as 12322);
     * otherwise the picture's file path goes to callBack.Success.
     */
    public static void GetPhoto(Activity activity, int requestCode, Intent data, boolean crop,
                                PhotoCallBack callBack) {
        switch (requestCode) {
            case REQUEST_ALBUM: {
                // A missing Intent or URI means nothing was picked, and the call ends in Failed.
                Uri uri = data == null ? null : data.getData();
                if (uri == null) {
                    callBack.Failed("未选取照片");
                } else if (!crop || !startCrop(activity, uri)) {
                    File file = photoFile(activity, ALBUM_FILE);
                    if (copy(activity, uri, file)) {
                        callBack.Success(file.getAbsolutePath());
                    } else {
                        callBack.Failed("读取照片失败");
                    }
                }
                break;
            }
            case REQUEST_CAMERA: {
                File file = photoFile(activity, CAMERA_FILE);
                // An absent or empty file means the camera saved nothing.
                if (!file.exists() || file.length() == 0) {
                    callBack.Failed("拍照失败");
                } else if (!crop || !startCrop(activity, Uri.fromFile(file))) {
                    callBack.Success(file.getAbsolutePath());
                }
                break;
            }
            case REQUEST_CROP: {
                File file = photoFile(activity, CROP_FILE);
                if (file.exists() && file.length() > 0) {
                    callBack.Success(file.getAbsolutePath());
                } else {
                    callBack.Failed("裁剪失败");
                }
                break;
            }
            // Any other request code is ignored and calls neither Success nor Failed.
            default:
                break;
        }
    }

    /**
     * Starts the system crop screen (square, written to CROP_FILE); false when the device has
     * none.
     */
    private static boolean startCrop(Activity activity, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile(activity, CROP_FILE)));
        // This is checked before starting, so a device without a crop screen falls back to the
        // uncropped picture instead of throwing.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivityForResult(intent, REQUEST_CROP);
        return true;
    }

    private static File photoFile(Context context, String name) {
        // The external cache can be null when shared storage is unavailable; the internal cache is
        // then used.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, name);
    }

    private static boolean copy(Context context, Uri uri, File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(file);
            RMFileUtil.copyStream(in, out);
            // An empty copy counts as a failure, as do a null stream and an IOException.
            return file.length() > 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed here on every path, including the early return for a null
            // input stream.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
