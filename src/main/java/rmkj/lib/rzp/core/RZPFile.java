package rmkj.lib.rzp.core;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rmkj.lib.rzp.exception.RZPException;

/**
 * Reads the entries of an installed book. The RZP form written by RZPConverter is a zip archive,
 * so a plain EPUB zip opens the same way.
 */
public class RZPFile {
	/**
	 * Stays open for the life of this object, and every returned stream reads from it.
	 */
	private final ZipFile zipFile;

	public RZPFile(String path) throws RZPException, IOException {
		if (path == null || !new File(path).isFile()) {
			throw new RZPException("no such file: " + path);
		}
		zipFile = new ZipFile(path);
	}

	/**
	 * The entry's content by its name inside the archive (a leading "/" is ignored).
	 */
	public InputStream getInputStream(String entryName) throws RZPException, IOException {
		ZipEntry entry = getEntry(entryName);
		if (entry == null) {
			throw new RZPException("no such entry: " + entryName);
		}
		return zipFile.getInputStream(entry);
	}

	/**
	 * Returns null for a null name, a missing name or a directory.
	 */
	private ZipEntry getEntry(String entryName) {
		if (entryName == null) {
			return null;
		}
		// Every leading slash is stripped, so "//OEBPS/a.html" looks up "OEBPS/a.html".
		while (entryName.startsWith("/")) {
			entryName = entryName.substring(1);
		}
		ZipEntry entry = zipFile.getEntry(entryName);
		// The decoded name is tried only after the literal lookup fails, so an entry whose real
		// name contains '%' still matches.
		if (entry == null && entryName.indexOf('%') >= 0) {
			// an href from the OPF may keep its %-escapes
			entry = zipFile.getEntry(Uri.decode(entryName));
		}
		// Directory entries count as absent, so getInputStream throws for them.
		if (entry == null || entry.isDirectory()) {
			return null;
		}
		return entry;
	}
}
