package rmkj.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RMBitmapUtil {

	/**
	 * Writes the bitmap to the file (folders created) in the given format at quality 90.
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
		if (bitmap == null || path == null) {
			return false;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// A false result from compress is returned even when writing and flushing raised no
			// error.
			boolean ok = bitmap.compress(format, 90, out);
			out.flush();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Decodes the stream and scales the picture to width x height; null if it can't be decoded.
	 */
	public static Bitmap resizeBitmap(InputStream input, int width, int height) {
		// The stream is read but not closed here; the caller keeps ownership.
		Bitmap src = BitmapFactory.decodeStream(input);
		if (src == null) {
			return null;
		}
		// At the same size the decoded bitmap itself is returned, with no copy.
		if (src.getWidth() == width && src.getHeight() == height) {
			return src;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
		// createScaledBitmap can return the source itself, and recycling it then would hand back a
		// recycled bitmap.
		if (scaled != src) {
			src.recycle();
		}
		return scaled;
	}
}
