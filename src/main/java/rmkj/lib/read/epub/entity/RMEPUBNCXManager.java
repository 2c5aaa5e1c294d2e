/*
 * Parses an NCX with a pull parser into one flat list. Each navPoint start tag appends a point
 * whose level is the number of navPoints still open. A stack of open points lets label text and
 * content src attach to the innermost one; label text is taken only while the point has none, and
 * src only while it is null. The input is closed in every case, and XML errors surface as
 * IOException.
 */
package rmkj.lib.read.epub.entity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The parsed NCX: its navMap as one flat list of nav points in reading order, each with its depth.
 */
public class RMEPUBNCXManager {
	private final Nav nav = new Nav();

	public Nav getNav() {
		return nav;
	}

	public static class Nav {
		private final List<RMEPUBNCXNavPoint> navPoints = new ArrayList<RMEPUBNCXNavPoint>();

		public List<RMEPUBNCXNavPoint> getNavPoints() {
			return navPoints;
		}
	}

	public static RMEPUBNCXManager parse(InputStream input) throws IOException {
		RMEPUBNCXManager ncx = new RMEPUBNCXManager();
		// Stack of open navPoints; a point nested inside two open ones gets level 2.
		List<RMEPUBNCXNavPoint> open = new ArrayList<RMEPUBNCXNavPoint>();
		try {
			XmlPullParser p = RMEPUBObject.newParser(input);
			boolean inLabel = false;
			int event;
			while ((event = p.next()) != XmlPullParser.END_DOCUMENT) {
				// Only tags get a name, passed through RMEPUBObject.localName; other events get
				// null and match no branch.
				String name = event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG
						? RMEPUBObject.localName(p.getName()) : null;
				if (event == XmlPullParser.START_TAG) {
					RMEPUBNCXNavPoint current = open.isEmpty() ? null : open.get(open.size() - 1);
					if ("navPoint".equals(name)) {
						RMEPUBNCXNavPoint point = new RMEPUBNCXNavPoint(open.size());
						// Added at its start tag, so the list is in document order with each
						// parent before its children.
						ncx.nav.navPoints.add(point);
						open.add(point);
					} else if ("navLabel".equals(name)) {
						inLabel = true;
					} else if ("text".equals(name) && inLabel && current != null && current.getText().length() == 0) {
						current.setText(RMEPUBObject.readText(p));
					} else if ("content".equals(name) && current != null && current.getSrc() == null) {
						current.setSrc(p.getAttributeValue(null, "src"));
					}
				} else if (event == XmlPullParser.END_TAG) {
					// The isEmpty check keeps a stray closing tag from throwing.
					if ("navPoint".equals(name) && !open.isEmpty()) {
						open.remove(open.size() - 1);
					} else if ("navLabel".equals(name)) {
						inLabel = false;
					}
				}
			}
		} catch (XmlPullParserException e) {
			// Callers then handle a single exception type, keeping the parser's message.
			throw new IOException("bad NCX: " + e.getMessage());
		} finally {
			input.close();
		}
		return ncx;
	}
}
