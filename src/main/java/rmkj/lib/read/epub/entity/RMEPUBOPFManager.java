/*
 * Reads an EPUB package (OPF) document in one forward pass of a pull parser and keeps what it
 * finds in three holders: metadata values, manifest items and spine entries. Only parse fills
 * them, and the getters hand out the live maps and lists. The manifest keeps each item both in
 * document order and by id, so spine idrefs and hrefs can be resolved back to items. The input
 * stream is closed when parse ends, whether it succeeds or fails.
 */
package rmkj.lib.read.epub.entity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parsed OPF package document: metadata, manifest and spine.
 */
public class RMEPUBOPFManager {
	private final Metadata metadata = new Metadata();
	private final Manifest manifest = new Manifest();
	private final Spine spine = new Spine();

	public Metadata getMetadata() {
		return metadata;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public Spine getSpine() {
		return spine;
	}

	/** {@code <metadata>}: the Dublin Core values and the {@code <meta name content>} pairs. */
	public static class Metadata {
		/**
		 * Dublin Core values keyed by local name ("title", "creator"), holding the first non-empty
		 * value of each name.
		 */
		private final Map<String, String> dc = new HashMap<String, String>();
		private final Map<String, String> meta = new HashMap<String, String>();

		/** {@code <meta name="…" content="…">} by name, e.g. "cover". */
		public Map<String, String> getMeta() {
			return meta;
		}

		public String getTitle() {
			return dc.get("title");
		}

		public String getCreator() {
			return dc.get("creator");
		}
	}

	/** {@code <manifest>}: the items by id, in document order. */
	public static class Manifest {
		private final List<RMEPUBOPFManifestItem> list = new ArrayList<RMEPUBOPFManifestItem>();
		/**
		 * Only items with an id are indexed. A later item with the same id replaces the earlier
		 * one here, but both stay in list.
		 */
		private final Map<String, RMEPUBOPFManifestItem> byId = new HashMap<String, RMEPUBOPFManifestItem>();

		public List<RMEPUBOPFManifestItem> getList() {
			return list;
		}

		public RMEPUBOPFManifestItem getItem(String id) {
			return id == null ? null : byId.get(id);
		}

		/** The item whose href is href (compared with %-escapes decoded and "./" ".." resolved). */
		public RMEPUBOPFManifestItem getItemForHref(String href) {
			if (href == null) {
				return null;
			}
			String wanted = RMEPUBObject.normalizePath(href);
			for (RMEPUBOPFManifestItem item : list) {
				// The raw href is tried first, then the normalized form, so "Text/ch%201.xhtml"
				// finds an item written "./Text/ch 1.xhtml". In a linear scan, the first match in
				// document order wins.
				if (href.equals(item.href) || wanted.equals(RMEPUBObject.normalizePath(item.href))) {
					return item;
				}
			}
			return null;
		}

		void add(RMEPUBOPFManifestItem item) {
			list.add(item);
			if (item.id != null) {
				byId.put(item.id, item);
			}
		}
	}

	/** {@code <spine>}: the reading order and the id of the NCX item. */
	public static class Spine {
		private final List<RMEPUBOPFSpineItem> list = new ArrayList<RMEPUBOPFSpineItem>();
		/**
		 * Id of the manifest item for the NCX, from the spine's toc attribute; null when the
		 * attribute is absent.
		 */
		private String toc;

		public List<RMEPUBOPFSpineItem> getList() {
			return list;
		}

		public String getToc() {
			return toc;
		}
	}

	public static RMEPUBOPFManager parse(InputStream input) throws IOException {
		RMEPUBOPFManager opf = new RMEPUBOPFManager();
		try {
			XmlPullParser p = RMEPUBObject.newParser(input);
			boolean inMetadata = false;
			int event;
			while ((event = p.next()) != XmlPullParser.END_DOCUMENT) {
				// Checked before the START_TAG filter below, so leaving metadata clears the flag
				// even though end tags are otherwise skipped.
				if (event == XmlPullParser.END_TAG && "metadata".equals(RMEPUBObject.localName(p.getName()))) {
					inMetadata = false;
				}
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = RMEPUBObject.localName(p.getName());
				if ("metadata".equals(name)) {
					inMetadata = true;
				} else if (inMetadata && "meta".equals(name)) {
					String metaName = p.getAttributeValue(null, "name");
					if (metaName != null) {
						opf.metadata.meta.put(metaName, p.getAttributeValue(null, "content"));
					}
				} else if (inMetadata && p.getName().indexOf(':') > 0) {
					String text = RMEPUBObject.readText(p);
					// First non-empty value wins, so a second dc:creator is ignored.
					if (!opf.metadata.dc.containsKey(name) && text.length() > 0) {
						opf.metadata.dc.put(name, text);
					}
				} else if ("item".equals(name)) {
					RMEPUBOPFManifestItem item = new RMEPUBOPFManifestItem();
					item.id = p.getAttributeValue(null, "id");
					item.href = p.getAttributeValue(null, "href");
					item.media_type = p.getAttributeValue(null, "media-type");
					opf.manifest.add(item);
				} else if ("spine".equals(name)) {
					opf.spine.toc = p.getAttributeValue(null, "toc");
				} else if ("itemref".equals(name)) {
					opf.spine.list.add(new RMEPUBOPFSpineItem(p.getAttributeValue(null, "idref"),
							p.getAttributeValue(null, "properties")));
				}
			}
		} catch (XmlPullParserException e) {
			// Parser errors are turned into IOException, so callers handle a single failure type.
			throw new IOException("bad OPF: " + e.getMessage());
		} finally {
			input.close();
		}
		return opf;
	}
}
