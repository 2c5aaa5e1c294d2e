package rmkj.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RMFileUtil {

	public static boolean isFileExist(String path) {
		// A null or empty path gives false without touching the file system.
		return path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Creates the directory and its parents; true if it exists afterwards.
	 */
	public static boolean createDir(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		// isDirectory comes first because mkdirs returns false for a directory that already
		// exists, and that case must still report true.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Copies src to dst, creating dst's folder; false when the copy failed.
	 */
	public static boolean copyFile(String src, String dst) {
		if (src == null || dst == null || !new File(src).isFile()) {
			return false;
		}
		File dest = new File(dst);
		// A bare file name has no parent, so nothing is created and the copy lands in the working
		// directory.
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			copyStream(in, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/** Copies the rest of in to out; neither is closed. */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// Only -1 ends the copy; a short read writes just its n bytes.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Deletes everything inside the directory and keeps the directory itself.
	 */
	public static void deleteDirChild(String path) {
		if (path == null) {
			return;
		}
		File[] children = new File(path).listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			deleteFile(child);
		}
	}

	/** Deletes a file, or a directory with everything in it. */
	private static boolean deleteFile(File file) {
		// listFiles is null for a plain file, which is then deleted directly; children go first
		// because a directory that is not empty cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				// A failing close is ignored: the copy's result is already decided.
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
