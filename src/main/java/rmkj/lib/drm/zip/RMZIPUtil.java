/*
 * Writes a zip from a file or folder by walking the tree depth-first, and reads one back entry by
 * entry into a target folder. Both directions stream bytes through RMFileUtil.copyStream and close
 * their streams in finally blocks even when a copy throws.
 */
package rmkj.lib.drm.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import rmkj.lib.utils.RMFileUtil;

/**
 * Plain zip and unzip of a file or a folder.
 */
public class RMZIPUtil {

	/**
	 * Zips srcPath into zipPath: a file as one entry, a folder as its contents (names relative to
	 * the folder).
	 */
	public static void ZipFolder(String srcPath, String zipPath) throws Exception {
		File src = new File(srcPath);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			if (src.isDirectory()) {
				// The top folder itself gets no entry: a folder holding a/x.txt yields the entries
				// "a/" and "a/x.txt". A null listing leaves the zip empty.
				File[] children = src.listFiles();
				if (children != null) {
					for (File child : children) {
						zipFile(child, child.getName(), out);
					}
				}
			} else {
				zipFile(src, src.getName(), out);
			}
		} finally {
			out.close();
		}
	}

	private static void zipFile(File file, String name, ZipOutputStream out) throws Exception {
		if (file.isDirectory()) {
			// The trailing slash marks the entry as a folder for ZipEntry.isDirectory, so empty
			// folders come back on unzip.
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					zipFile(child, name + "/" + child.getName(), out);
				}
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			RMFileUtil.copyStream(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	/**
	 * Extracts every entry of zipPath under outFolder.
	 */
	public static void UnZipFolder(String zipPath, String outFolder) throws Exception {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(outFolder, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are made here too, because a file's entry may come without, or
				// before, its folder entry.
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					// ZipInputStream yields bytes only up to the end of the current entry, so this
					// copies just this entry.
					RMFileUtil.copyStream(in, os);
				} finally {
					os.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
