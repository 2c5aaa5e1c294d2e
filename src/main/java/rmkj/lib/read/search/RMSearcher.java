package rmkj.lib.read.search;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rmkj.lib.read.RMReadController;
import rmkj.lib.read.epub.entity.RMEPUBResourceProvider;
import rmkj.lib.read.itf.IRMObejctInterface;
import rmkj.lib.read.util.LogUtil;
import rmkj.lib.read.util.RMUtilFileStream;

/**
 * Searches the open book (RMReadController.GLOBAL_DATA) chapter by chapter on a background thread,
 * ignoring case, in each chapter's text without its markup.
 */
public class RMSearcher {

	public interface OnRMSearchListener {
		/**
		 * Called on the main thread once for each chapter with hits. When the whole search finds
		 * nothing it is called once with spineIndex -1, no file name and an empty list, so the
		 * caller can end its waiting state.
		 */
		void onSearchItemComplete(int spineIndex, String fileName, List<RMSearchSesultItem> array);
	}

	private static final int SNIPPET_BEFORE = 15;
	private static final int SNIPPET_AFTER = 35;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Raised by every new search and cancel; a search delivers only while its number is current. */
	private volatile int generation;

	public void searchFile(final String keyword, final OnRMSearchListener listener) {
		// A new number makes any earlier search stop at its next chapter and drops its queued
		// callbacks.
		final int id = ++generation;
		// Read once on the calling thread, so the search keeps this book even if another is opened
		// meanwhile.
		final IRMObejctInterface object = RMReadController.GLOBAL_DATA.object;
		new Thread("RMSearcher") {
			@Override
			public void run() {
				boolean found = false;
				if (object != null && keyword != null && keyword.length() > 0) {
					RMEPUBResourceProvider provider = new RMEPUBResourceProvider();
					// The loop stops as soon as a newer search or a cancel changes generation.
					for (int i = 0; i < object.getTotalSpine() && id == generation; i++) {
						String file = object.getSpineFile(i);
						try {
							String text = htmlToText(RMUtilFileStream.getTextFromFile(provider.getSpineContent(file), "utf-8"));
							List<RMSearchSesultItem> items = searchText(text, keyword, i);
							if (!items.isEmpty()) {
								found = true;
								deliver(id, listener, i, file, items);
							}
						} catch (Exception e) {
							LogUtil.e(RMSearcher.this, "search skipped chapter " + i + ": " + e);
						}
					}
				}
				// Also sent for an empty keyword or no open book. After a cancel, deliver drops
				// it.
				if (!found) {
					deliver(id, listener, -1, null, new ArrayList<RMSearchSesultItem>());
				}
			}
		}.start();
	}

	/** No callback of a running search arrives after this. */
	public void cancelSearch() {
		generation++;
	}

	private void deliver(final int id, final OnRMSearchListener listener, final int spine, final String file,
			final List<RMSearchSesultItem> items) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked again on the main thread, so a result queued before a cancel is dropped.
				if (id == generation && listener != null) {
					listener.onSearchItemComplete(spine, file, items);
				}
			}
		});
	}

	/** Every occurrence of keyword in text (ignoring case), numbered in order. */
	public static List<RMSearchSesultItem> searchText(String text, String keyword, int spineIndex) {
		List<RMSearchSesultItem> items = new ArrayList<RMSearchSesultItem>();
		int length = keyword.length();
		// An empty keyword gives no hits instead of matching at every position.
		for (int at = 0; length > 0 && at + length <= text.length(); at++) {
			if (!text.regionMatches(true, at, keyword, 0, length)) {
				continue;
			}
			RMSearchSesultItem item = new RMSearchSesultItem();
			item.keyword = keyword;
			item.spineIndex = spineIndex;
			item.indexInSpine = items.size();
			// Up to 15 characters before and 35 after the hit: a 4-character keyword at 5 in a
			// 100-character text gives characters 0 to 44, whitespace runs collapsed.
			int from = Math.max(0, at - SNIPPET_BEFORE);
			int to = Math.min(text.length(), at + length + SNIPPET_AFTER);
			item.content = text.substring(from, to).replaceAll("\\s+", " ").trim();
			items.add(item);
			// Continues after the hit, so hits never overlap: "aa" in "aaaa" is found twice, not
			// three times.
			at += length - 1;
		}
		return items;
	}

	/**
	 * Removed with their content before tags are stripped, so head, script, style and comment text
	 * is not searched. (?s) lets "." span lines.
	 */
	private static final Pattern SKIPPED = Pattern.compile("(?is)<head[\\s>].*?</head>|<script[\\s>].*?</script>|<style[\\s>].*?</style>|<!--.*?-->");
	private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

	/**
	 * The text of an (X)HTML document as the page shows it: head, scripts, styles and tags removed,
	 * character references decoded.
	 */
	public static String htmlToText(String html) {
		// Order matters: stripping tags alone would keep the text inside script and style.
		String text = TAG.matcher(SKIPPED.matcher(html).replaceAll("")).replaceAll("");
		Matcher m = ENTITY.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value;
			try {
				if (name.startsWith("#x")) {
					// A code point that is too large or invalid throws (NumberFormatException is
					// an IllegalArgumentException), and the reference is kept as written.
					value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
				} else if (name.startsWith("#")) {
					value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
				} else if (name.equals("amp")) {
					value = "&";
				} else if (name.equals("lt")) {
					value = "<";
				} else if (name.equals("gt")) {
					value = ">";
				} else if (name.equals("quot")) {
					value = "\"";
				} else if (name.equals("apos")) {
					value = "'";
				} else if (name.equals("nbsp")) {
					value = "\u00a0";
				} else {
					// Other named entities stay as written.
					value = m.group();
				}
			} catch (IllegalArgumentException e) {
				value = m.group();
			}
			// quoteReplacement keeps "$" and "\" in the value literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
