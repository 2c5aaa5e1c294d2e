package rmkj.lib.read.epub.entity;

import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import rmkj.lib.read.itf.IRMObejctInterface;
import rmkj.lib.read.util.LogUtil;
import rmkj.lib.read.util.RMUtilFileStream;
import rmkj.lib.rzp.exception.RZPException;

/**
 * A parsed EPUB: META-INF/container.xml names the OPF, whose manifest, spine and metadata are read,
 * then the NCX named by the spine's toc attribute. Entry names are read through an
 * RMEPUBResourceProvider.
 */
public abstract class RMEPUBObject implements IRMObejctInterface {
	protected RMEPUBOPFManager opfManager;
	protected RMEPUBNCXManager ncxManager = new RMEPUBNCXManager();
	/** Folder of the OPF inside the archive, "" or ending with "/". */
	protected String opfFolder = "";
	/** Folder of the NCX inside the archive, "" or ending with "/". */
	protected String ncxFolder = "";

	public RMEPUBObject() {
	}

	/**
	 * Reads the book's structure. Fails when the root "mimetype" entry is there and is not
	 * "application/epub+zip", when container.xml or the OPF is missing or unreadable; a missing
	 * or bad NCX only leaves the table of contents empty.
	 */
	public void load(RMEPUBResourceProvider provider) throws IOException, RZPException {
		String mime = null;
		try {
			mime = RMUtilFileStream.getTextFromFile(provider.getSpineContent("mimetype"), "US-ASCII");
		} catch (RZPException e) {
			// no mimetype entry: accepted
		}
		if (mime != null) {
			RMEPUBMimeType mimeType = new RMEPUBMimeType();
			mimeType.setMimeType(mime);
			if (!mimeType.isEpub()) {
				throw new IOException("not an EPUB, mimetype: " + mime);
			}
		}

		String opfPath = readRootFile(provider.getSpineContent("META-INF/container.xml"));
		if (opfPath == null) {
			throw new IOException("container.xml names no rootfile");
		}
		// Normalized first, so opfFolder comes from a path without "./" or %-escapes:
		// "OEBPS/content.opf" gives "OEBPS/".
		opfPath = normalizePath(opfPath);
		opfFolder = folderOf(opfPath);
		opfManager = RMEPUBOPFManager.parse(provider.getSpineContent(opfPath));

		// Reset before the NCX is read, so a failed read leaves an empty table of contents instead
		// of the previous book's.
		ncxManager = new RMEPUBNCXManager();
		// The spine's toc id is tried first. Without it, or when it names no item, the first
		// manifest item of the NCX media type is used.
		RMEPUBOPFManifestItem ncxItem = opfManager.getManifest().getItem(opfManager.getSpine().getToc());
		if (ncxItem == null) {
			for (RMEPUBOPFManifestItem item : opfManager.getManifest().getList()) {
				if ("application/x-dtbncx+xml".equals(item.media_type)) {
					ncxItem = item;
					break;
				}
			}
		}
		if (ncxItem != null && ncxItem.href != null) {
			// Manifest hrefs are relative to the OPF folder: "OEBPS/" + "toc.ncx" gives
			// "OEBPS/toc.ncx".
			String ncxPath = normalizePath(opfFolder + ncxItem.href);
			ncxFolder = folderOf(ncxPath);
			try {
				ncxManager = RMEPUBNCXManager.parse(provider.getSpineContent(ncxPath));
			} catch (Exception e) {
				LogUtil.e(this, "NCX not read: " + e);
			}
		}
	}

	/**
	 * Gives the first rootfile's full-path and ignores later ones; null when there is none. The
	 * stream is always closed.
	 */
	private static String readRootFile(InputStream input) throws IOException {
		try {
			XmlPullParser p = newParser(input);
			int event;
			while ((event = p.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && "rootfile".equals(localName(p.getName()))) {
					return p.getAttributeValue(null, "full-path");
				}
			}
			return null;
		} catch (XmlPullParserException e) {
			throw new IOException("bad container.xml: " + e.getMessage());
		} finally {
			input.close();
		}
	}

	public RMEPUBOPFManager getOpfManager() {
		return opfManager;
	}

	public RMEPUBNCXManager getNcxManager() {
		return ncxManager;
	}

	public String getOpfFolder() {
		return opfFolder;
	}

	/** The manifest item of the spine's index-th itemref, null when out of range. */
	public RMEPUBOPFManifestItem getSpineItem(int index) {
		if (opfManager == null || index < 0 || index >= opfManager.getSpine().getList().size()) {
			return null;
		}
		return opfManager.getManifest().getItem(opfManager.getSpine().getList().get(index).getIdref());
	}

	@Override
	public int getTotalSpine() {
		return opfManager == null ? 0 : opfManager.getSpine().getList().size();
	}

	/** The label of the first nav point that points into the chapter, "" when none does. */
	@Override
	public String getSpineName(int index) {
		// Nav points are taken in order, so the first one pointing into the chapter names it, even
		// when it points at a fragment.
		for (RMEPUBNCXNavPoint point : ncxManager.getNav().getNavPoints()) {
			if (getSpineIndexForSrc(point.getSrc()) == index) {
				return point.getText();
			}
		}
		return "";
	}

	/**
	 * The spine index of a table-of-contents src (relative to the NCX, "#fragment" ignored), -1 when
	 * it is not a spine item.
	 */
	public int getSpineIndexForSrc(String src) {
		if (src == null) {
			return -1;
		}
		int hash = src.indexOf('#');
		if (hash >= 0) {
			src = src.substring(0, hash);
		}
		// src is relative to the NCX folder. Both sides are normalized, so "../Text/c1.xhtml" from
		// folder "OEBPS/toc/" matches the spine file "OEBPS/Text/c1.xhtml".
		String path = normalizePath(ncxFolder + src);
		for (int i = 0; i < getTotalSpine(); i++) {
			String file = getSpineFile(i);
			if (file != null && path.equals(normalizePath(file))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String getBookTitle() {
		return opfManager == null ? null : opfManager.getMetadata().getTitle();
	}

	@Override
	public String getBookAuthor() {
		return opfManager == null ? null : opfManager.getMetadata().getCreator();
	}

	/** "a/b/c.opf" gives "a/b/", "c.opf" gives "". */
	static String folderOf(String path) {
		int slash = path.lastIndexOf('/');
		// Keeps the trailing slash, so the folder can be put straight in front of an href.
		return slash < 0 ? "" : path.substring(0, slash + 1);
	}

	/** Decodes %-escapes and resolves "." and ".." segments; no leading "/". */
	static String normalizePath(String path) {
		List<String> parts = new ArrayList<String>();
		// Decoded before splitting, so an escaped "%2F" becomes a separator. Empty segments from
		// "//" or a leading "/" are dropped.
		for (String part : Uri.decode(path).split("/")) {
			if (part.length() == 0 || part.equals(".")) {
				continue;
			}
			if (part.equals("..")) {
				// A ".." above the root is dropped, so "../a" gives "a".
				if (!parts.isEmpty()) {
					parts.remove(parts.size() - 1);
				}
			} else {
				parts.add(part);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(part);
		}
		return sb.toString();
	}

	static XmlPullParser newParser(InputStream input) throws XmlPullParserException {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		// With namespaces off, getName returns the qualified name ("dc:title"); callers strip the
		// prefix with localName.
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		try {
			// Relaxed parsing is asked for where supported. A parser without it rejects the
			// feature and stays strict.
			p.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		} catch (XmlPullParserException e) {
			// strict parser only
		}
		// A null encoding lets the parser take it from the XML declaration or BOM.
		p.setInput(input, null);
		return p;
	}

	static String localName(String name) {
		// The part after the first colon; a name without a prefix is returned as is.
		int colon = name.indexOf(':');
		return colon < 0 ? name : name.substring(colon + 1);
	}

	/** The text inside the current element (nested elements included); ends on its end tag. */
	static String readText(XmlPullParser p) throws XmlPullParserException, IOException {
		StringBuilder sb = new StringBuilder();
		// Called on the element's START_TAG, so depth 1 ends at its own end tag.
		int depth = 1;
		while (depth > 0) {
			int event = p.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.TEXT) {
				sb.append(p.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				// A truncated document ends the read with what was collected so far.
				break;
			}
		}
		return sb.toString().trim();
	}
}
