/*
 * Replacement written for this app: a plain stand-in for the MuPDF native PDF renderer
 * (stubs/mupdf). It reads the page count, the page sizes and the outline from the PDF's own
 * objects (uncompressed objects only; object streams are not read), and draws each page as a
 * blank white page with its number on it: no page content is rendered.
 */
package mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
	private static final float DEFAULT_WIDTH = 612f;
	private static final float DEFAULT_HEIGHT = 792f;

	private static final Pattern OBJECT = Pattern.compile("(?s)(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj");
	private static final Pattern TYPE_PAGES = Pattern.compile("/Type\\s*/Pages\\b");
	private static final Pattern TYPE_PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern TYPE_CATALOG = Pattern.compile("/Type\\s*/Catalog\\b");
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

	private final String fileName;
	private final Map<Integer, String> objects = new HashMap<Integer, String>();
	/** Object numbers of the pages, in page order. */
	private final List<Integer> pages = new ArrayList<Integer>();
	private final List<PointF> pageSizes = new ArrayList<PointF>();
	private OutlineItem[] outline = new OutlineItem[0];

	public MuPDFCore(Context context, String filename) throws Exception {
		this.fileName = filename;
		String pdf = new String(readFile(filename), "ISO-8859-1");
		if (!pdf.startsWith("%PDF")) {
			throw new Exception("not a PDF file: " + filename);
		}
		// Objects are found by scanning the file's text rather than through its cross-reference
		// table, which is how MuPDF locates them. When an object number is defined more than once,
		// the later definition in the file replaces the earlier one in the map.
		Matcher m = OBJECT.matcher(pdf);
		while (m.find()) {
			objects.put(Integer.valueOf(m.group(1)), m.group(2));
		}
		String catalog = findCatalog(pdf);
		Integer pagesRoot = catalog == null ? null : ref(catalog, "Pages");
		if (pagesRoot != null) {
			collectPages(pagesRoot, null, new HashSet<Integer>());
		}
		if (pages.isEmpty()) {
			// no page tree to walk: every page object, in file order
			for (Map.Entry<Integer, String> e : new java.util.TreeMap<Integer, String>(objects).entrySet()) {
				if (TYPE_PAGE.matcher(e.getValue()).find()) {
					pages.add(e.getKey());
					pageSizes.add(mediaBox(e.getValue(), null));
				}
			}
		}
		Integer outlines = catalog == null ? null : ref(catalog, "Outlines");
		if (outlines != null && objects.containsKey(outlines)) {
			List<OutlineItem> items = new ArrayList<OutlineItem>();
			collectOutline(ref(objects.get(outlines), "First"), 0, items, new HashSet<Integer>());
			outline = items.toArray(new OutlineItem[items.size()]);
		}
	}

	public int countPages() {
		return pages.size();
	}

	/** The page's size in points (its MediaBox). */
	public PointF getPageSize(int page) {
		if (page < 0 || page >= pageSizes.size()) {
			return new PointF(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		}
		return new PointF(pageSizes.get(page).x, pageSizes.get(page).y);
	}

	/** The page as a pageW x pageH picture: white, with its number (1-based) in the middle. */
	public Bitmap drawPage(int page, int pageW, int pageH) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(pageW, 1), Math.max(pageH, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.max(12, pageH / 20));
		canvas.drawText(String.valueOf(page + 1), pageW / 2f, pageH / 2f, paint);
		return bitmap;
	}

	/** The outline, depth-first; an empty array when the PDF has none. */
	public OutlineItem[] getOutline() {
		return outline;
	}

	/**
	 * Only the object map is cleared here, so countPages, getPageSize, drawPage and getOutline
	 * still return the page list, sizes and outline afterwards. MuPDF instead frees the native
	 * document in this call.
	 */
	public void onDestroy() {
		objects.clear();
	}

	private String findCatalog(String pdf) {
		Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(pdf);
		Integer rootId = null;
		while (root.find()) {
			rootId = Integer.valueOf(root.group(1));
		}
		if (rootId != null && objects.containsKey(rootId)) {
			return objects.get(rootId);
		}
		for (String body : objects.values()) {
			if (TYPE_CATALOG.matcher(body).find()) {
				return body;
			}
		}
		return null;
	}

	private void collectPages(Integer id, PointF inherited, Set<Integer> seen) {
		String body = objects.get(id);
		if (body == null || !seen.add(id)) {
			return;
		}
		PointF size = mediaBox(body, inherited);
		if (TYPE_PAGES.matcher(body).find()) {
			Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(body);
			if (kids.find()) {
				Matcher r = REF.matcher(kids.group(1));
				while (r.find()) {
					collectPages(Integer.valueOf(r.group(1)), size, seen);
				}
			}
		} else if (TYPE_PAGE.matcher(body).find()) {
			pages.add(id);
			pageSizes.add(size);
		}
	}

	private static PointF mediaBox(String body, PointF inherited) {
		Matcher m = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]").matcher(body);
		if (m.find()) {
			String[] v = m.group(1).trim().split("\\s+");
			try {
				if (v.length == 4) {
					return new PointF(Math.abs(Float.parseFloat(v[2]) - Float.parseFloat(v[0])),
							Math.abs(Float.parseFloat(v[3]) - Float.parseFloat(v[1])));
				}
			} catch (NumberFormatException e) {
				// fall through
			}
		}
		return inherited != null ? inherited : new PointF(DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	private void collectOutline(Integer id, int level, List<OutlineItem> items, Set<Integer> seen) {
		while (id != null && objects.containsKey(id) && seen.add(id)) {
			String body = objects.get(id);
			items.add(new OutlineItem(level, title(body), destPage(body)));
			Integer first = ref(body, "First");
			if (first != null) {
				collectOutline(first, level + 1, items, seen);
			}
			id = ref(body, "Next");
		}
	}

	/** The page index an outline item points at (/Dest or a GoTo action's /D); 0 when unknown. */
	private int destPage(String body) {
		Matcher m = Pattern.compile("/(?:Dest|D)\\s*\\[\\s*(\\d+)\\s+\\d+\\s+R").matcher(body);
		if (m.find()) {
			int index = pages.indexOf(Integer.valueOf(m.group(1)));
			if (index >= 0) {
				return index;
			}
		}
		return 0;
	}

	private static Integer ref(String body, String key) {
		Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(body);
		return m.find() ? Integer.valueOf(m.group(1)) : null;
	}

	/** The item's /Title: a literal or hex string, UTF-16BE when it starts with FE FF. */
	private static String title(String body) {
		int at = body.indexOf("/Title");
		if (at < 0) {
			return "";
		}
		int i = at + 6;
		while (i < body.length() && Character.isWhitespace(body.charAt(i))) {
			i++;
		}
		StringBuilder raw = new StringBuilder();
		if (i < body.length() && body.charAt(i) == '(') {
			int depth = 1;
			for (i++; i < body.length(); i++) {
				char c = body.charAt(i);
				if (c == '\\' && i + 1 < body.length()) {
					char n = body.charAt(++i);
					if (n >= '0' && n <= '7') {
						int end = i;
						while (end < i + 3 && end < body.length() && body.charAt(end) >= '0' && body.charAt(end) <= '7') {
							end++;
						}
						raw.append((char) (Integer.parseInt(body.substring(i, end), 8) & 0xff));
						i = end - 1;
					} else if (n == 'n') {
						raw.append('\n');
					} else if (n == 'r') {
						raw.append('\r');
					} else if (n == 't') {
						raw.append('\t');
					} else if (n == 'b') {
						raw.append('\b');
					} else if (n == 'f') {
						raw.append('\f');
					} else if (n != '\n' && n != '\r') {
						raw.append(n);
					}
				} else if (c == '(') {
					depth++;
					raw.append(c);
				} else if (c == ')') {
					if (--depth == 0) {
						break;
					}
					raw.append(c);
				} else {
					raw.append(c);
				}
			}
		} else if (i < body.length() && body.charAt(i) == '<') {
			int end = body.indexOf('>', i);
			String hex = body.substring(i + 1, end < 0 ? body.length() : end).replaceAll("\\s", "");
			if (hex.length() % 2 == 1) {
				hex += "0";
			}
			for (int k = 0; k + 1 < hex.length(); k += 2) {
				raw.append((char) Integer.parseInt(hex.substring(k, k + 2), 16));
			}
		}
		byte[] bytes = new byte[raw.length()];
		for (int k = 0; k < bytes.length; k++) {
			bytes[k] = (byte) raw.charAt(k);
		}
		try {
			if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xFE && (bytes[1] & 0xff) == 0xFF) {
				return new String(bytes, 2, bytes.length - 2, "UTF-16BE");
			}
			return new String(bytes, "ISO-8859-1");
		} catch (java.io.UnsupportedEncodingException e) {
			return raw.toString();
		}
	}

	private static byte[] readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
