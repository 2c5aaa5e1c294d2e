package rmkj.lib.rzp.converter;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import rmkj.lib.rzp.exception.RZPException;
import rmkj.lib.utils.RMFileUtil;

/**
 * Installs a decrypted EPUB zip as the book's RZP file. The RZP form is the zip itself: the
 * archive is checked, copied to tmpFolder and moved to rzpPath.
 */
public class RZPConverter {

	/**
	 * Returns true on success; every failure is thrown instead.
	 */
	public static boolean zip2rzp(String zipPath, String rzpPath, String tmpFolder) throws RZPException {
		try {
			// Opening and closing the archive only checks that the file parses as a zip; no entry
			// is read.
			new ZipFile(zipPath).close();
		} catch (IOException e) {
			throw new RZPException("not a zip archive: " + zipPath, e);
		}
		File tmpDir = new File(tmpFolder);
		tmpDir.mkdirs();
		File tmp = new File(tmpDir, "book.rzp");
		if (!RMFileUtil.copyFile(zipPath, tmp.getPath())) {
			throw new RZPException("write failed: " + tmp.getPath());
		}
		File dest = new File(rzpPath);
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		// The old book is removed first because renameTo may fail when the target exists.
		dest.delete();
		if (!tmp.renameTo(dest)) {
			// If the rename still fails, for example across file systems, the file is copied
			// instead and the temporary file is deleted.
			boolean copied = RMFileUtil.copyFile(tmp.getPath(), rzpPath);
			tmp.delete();
			if (!copied) {
				throw new RZPException("write failed: " + rzpPath);
			}
		}
		return true;
	}
}
