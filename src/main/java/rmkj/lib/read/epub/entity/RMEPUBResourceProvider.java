/*
 * Opens input streams for book resources, choosing the source from the file type held here. EPUB
 * and TXT read plain files, while EPUB_RZP and EPUB_ZIP read entries of an RZPFile opened on the
 * global book path. The type must be set before getSpineContent is called.
 */
package rmkj.lib.read.epub.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import rmkj.lib.read.RMReadController;
import rmkj.lib.read.global.RMFileType;
import rmkj.lib.rzp.core.RZPFile;
import rmkj.lib.rzp.exception.RZPException;

public class RMEPUBResourceProvider {

	private RZPFile rzpFile;
	private RMFileType type;

	/**
	 * Failures while reading the global type or opening the archive are swallowed, so a later
	 * getSpineContent can fail on an unset type or archive.
	 */
	public RMEPUBResourceProvider() {
		try {
			setFileType(RMReadController.GLOBAL_DATA.FILE_TYPE);
		} catch (Exception e) {
		}
	}

	public void setFileType(RMFileType type) throws RZPException, IOException {
		this.type = type;
		switch (type) {
		case EPUB:
			break;
		case EPUB_RZP:
		case EPUB_ZIP:
			rzpFile = new RZPFile(RMReadController.GLOBAL_DATA.BOOK_PATH);
			break;
		case TXT:
			break;
		}
	}

	/**
	 * For archive types, src names an entry inside the RZP file rather than a disk path.
	 */
	public InputStream getSpineContent(String src) throws IOException, RZPException {
		InputStream input = null;
		switch (type) {
		case EPUB:
			input = new FileInputStream(new File(src));
			break;
		case EPUB_RZP:
		case EPUB_ZIP:
			input = rzpFile.getInputStream(src);
			break;
		case TXT:
			input = new FileInputStream(new File(src));
			break;
		}

		return input;
	}
}
