package rmkj.lib.read.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rmkj.lib.read.RMReadController;
import rmkj.lib.read.db.RMReadingNote;
import rmkj.lib.read.epub.entity.RMEPUBObject;
import rmkj.lib.read.epub.entity.RMEPUBResourceProvider;
import rmkj.lib.read.epub.search.RMSpineSearchResult;
import rmkj.lib.read.global.RMFileType;
import rmkj.lib.read.itf.IRMEPUBPageInterface;
import rmkj.lib.read.itf.IRMEPUBSpineInterface;
import rmkj.lib.read.itf.IRMObejctInterface;
import rmkj.lib.read.itf.OnRMEPUBJSOnClickListener;
import rmkj.lib.read.itf.OnRMEPUBSelectionListener;
import rmkj.lib.read.itf.OnRMPageChangeListener;
import rmkj.lib.read.itf.OnRMSpineChangedListener;
import rmkj.lib.read.js.entity.HighlightSelectionText;
import rmkj.lib.read.search.RMSearcher;
import rmkj.lib.read.util.LogUtil;
import rmkj.lib.read.util.RMUtilFileStream;

/**
 * Shows one chapter (spine) of the open book at a time. The chapter's HTML is loaded with the
 * reading settings injected as CSS (font size as text zoom, line spacing, font colour) and laid out
 * in CSS columns, one column a page. The page script reports layout, clicks, selection and search
 * hits through {@link #jsInterface} (registered as "rmbridge"); this class keeps the position
 * (chapter, page, page count) and tells the listeners.
 */
public class RMEPUBView extends WebView implements IRMEPUBPageInterface, IRMEPUBSpineInterface {
	/** Name of the bridge object in the page script. */
	public static final String JS_NAME = "rmbridge";
	/** Chapters of an archive are loaded under this URL; requests below it are served from the archive. */
	public static final String BOOK_BASE_URL = "http://rmbook.local/";

	/**
	 * How the page is chosen once the page count is known: a given page, the last page, a fraction
	 * of the chapter, or a saved page scaled to the new count.
	 */
	private static final int TARGET_PAGE = 0;
	private static final int TARGET_LAST = 1;
	private static final int TARGET_FRACTION = 2;
	private static final int TARGET_SCALED = 3;

	/** The bridge the page script calls; calls from other threads are handed to the main thread. */
	public final JSInterface jsInterface = new JSInterface();

	private IRMObejctInterface object;
	private RMEPUBResourceProvider provider;

	/**
	 * -1 until the first chapter is loaded.
	 */
	private int spineIndex = -1;
	private int pageIndex;
	/** 0 while the chapter is being laid out. */
	private int pageCount;
	/**
	 * Set before a layout; handleLoadComplete applies it once and clears it.
	 */
	private boolean targetPending;
	private int targetType;
	private int targetPage;
	private int targetTotal;
	private float targetFraction;
	/**
	 * The current chapter's plain text for getPageText; empty while a chapter is loading.
	 */
	private String spineText = "";

	/**
	 * Percent of the font size: 150 gives line-height 1.50.
	 */
	private int lineSpace = 150;
	private String fontColor;

	private String searchText;
	private RMSpineSearchResult searchResult;
	private int searchItem = -1;
	/** Hit to show when the chapter's hits arrive; -1 for the last one. */
	private int searchPendingItem;

	private List<RMReadingNote> notes = new ArrayList<RMReadingNote>();
	private boolean selecting;

	private OnRMPageChangeListener pageListener;
	private OnRMSpineChangedListener spineListener;
	private OnRMEPUBJSOnClickListener jsClickListener;
	private OnRMEPUBSelectionListener selectionListener;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private GestureDetector gestures;

	public RMEPUBView(Context context) {
		super(context);
		setUp(context);
	}

	public RMEPUBView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void setUp(Context context) {
		getSettings().setJavaScriptEnabled(true);
		// Starts at 100%, the book's own size; setWebViewFontSize changes it.
		getSettings().setTextZoom(100);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// The page script calls this object as rmbridge, so JS_NAME and PAGE_SCRIPT must agree.
		addJavascriptInterface(jsInterface, JS_NAME);
		setWebViewClient(new BookClient());
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// No page turns while text is selected, so dragging a selection does not turn the
				// page.
				if (e1 == null || e2 == null || selecting) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				// Only flings that move at least 50 pixels and more sideways than up or down turn
				// the page; a swipe to the left goes forward.
				if (Math.abs(dx) < 50 || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
					return false;
				}
				if (dx < 0) {
					showNextPage();
				} else {
					showPrevPage();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector only watches; the event still reaches the WebView for clicks and selection.
		gestures.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Shows this book (RMReadController.GLOBAL_DATA.FILE_TYPE and BOOK_PATH must name it already);
	 * no chapter is loaded yet. bookPath and cachePath are not used.
	 */
	public void init(IRMObejctInterface object, String bookPath, String cachePath) throws IOException {
		if (object == null) {
			throw new IOException("no book is open");
		}
		// spineIndex -1 makes the next showSpine load the chapter even when it has the same index
		// as before.
		this.object = object;
		this.provider = new RMEPUBResourceProvider();
		spineIndex = -1;
		pageIndex = 0;
		pageCount = 0;
		targetPending = false;
		searchResult = null;
		searchItem = -1;
	}

	public IRMObejctInterface getObject() {
		return object;
	}

	public String getBookAuthor() {
		return object == null ? null : object.getBookAuthor();
	}

	// ---------------------------------------------------------------- listeners

	public void setOnPageChangeListener(OnRMPageChangeListener listener) {
		this.pageListener = listener;
	}

	public void setOnSpineChangedListener(OnRMSpineChangedListener listener) {
		this.spineListener = listener;
	}

	public void setOnJSClickListener(OnRMEPUBJSOnClickListener listener) {
		this.jsClickListener = listener;
	}

	public void setOnSelectionListener(OnRMEPUBSelectionListener listener) {
		this.selectionListener = listener;
	}

	// ---------------------------------------------------------------- position

	public int getCurrentSpine() {
		return spineIndex;
	}

	public int getCurrentPage() {
		return pageIndex;
	}

	/** Pages of the current chapter; 0 while it is being laid out. */
	public int getPageCount() {
		return pageCount;
	}

	public int getTotalSpine() {
		return object == null ? 0 : object.getTotalSpine();
	}

	/** Where the current page starts in its chapter, 0 to 1. */
	private float getSpinePercent() {
		// Page 3 of 10 gives 0.3.
		return pageCount > 0 ? (float) pageIndex / pageCount : 0f;
	}

	/** How far the reader is in the book, 0 to 1, counting the current page as read. */
	public float getReadPercent() {
		int total = getTotalSpine();
		if (total == 0 || spineIndex < 0) {
			return 0f;
		}
		// Page 2 (0-based) of 4 in chapter 5 of 10 gives (5 + 3/4) / 10 = 0.575.
		float inSpine = pageCount > 0 ? (pageIndex + 1f) / pageCount : 0f;
		return Math.min(1f, (spineIndex + inSpine) / total);
	}

	@Override
	public boolean hasNextPage() {
		return pageIndex + 1 < pageCount || hasNextSpine();
	}

	@Override
	public boolean hasPrevPage() {
		return pageIndex > 0 || hasPrevSpine();
	}

	@Override
	public boolean hasPage(int index) {
		return index >= 0 && index < pageCount;
	}

	/**
	 * The next page, or the first page of the next chapter. Ignored while a chapter is being laid
	 * out.
	 */
	@Override
	public void showNextPage() {
		// Ignored while pageCount is 0. spineIndex has already moved on, so taps during a layout
		// would otherwise skip chapters.
		if (pageCount == 0) {
			return;
		}
		if (pageIndex + 1 < pageCount) {
			gotoPage(pageIndex + 1);
		} else if (hasNextSpine()) {
			loadSpine(spineIndex + 1, TARGET_PAGE, 0, 0, 0f, false);
		}
	}

	/** The previous page, or the last page of the previous chapter. */
	@Override
	public void showPrevPage() {
		if (pageCount == 0) {
			return;
		}
		if (pageIndex > 0) {
			gotoPage(pageIndex - 1);
		} else if (hasPrevSpine()) {
			loadSpine(spineIndex - 1, TARGET_LAST, 0, 0, 0f, false);
		}
	}

	@Override
	public boolean hasNextSpine() {
		return hasSpine(spineIndex + 1);
	}

	@Override
	public boolean hasPrevSpine() {
		return spineIndex > 0 && hasSpine(spineIndex - 1);
	}

	@Override
	public boolean hasSpine(int index) {
		return index >= 0 && index < getTotalSpine();
	}

	@Override
	public void showNextSpine() {
		if (hasNextSpine()) {
			loadSpine(spineIndex + 1, TARGET_PAGE, 0, 0, 0f, false);
		}
	}

	@Override
	public void showPrevSpine() {
		if (hasPrevSpine()) {
			loadSpine(spineIndex - 1, TARGET_PAGE, 0, 0, 0f, false);
		}
	}

	/** A page of the current chapter (clamped); kept for the layout when it is not done yet. */
	private void gotoPage(int page) {
		// During layout the page is kept as the target, because there is no count to clamp it to
		// yet.
		if (pageCount == 0) {
			setTarget(TARGET_PAGE, page, 0, 0f);
			return;
		}
		showPage(page);
	}

	/** Page page (clamped) of chapter spine; false when there is no such chapter. */
	public boolean showSpine(int spine, int page) {
		return loadSpine(spine, TARGET_PAGE, page, 0, 0f, false);
	}

	/** Page page of a chapter that had total pages when it was saved (scaled to today's count). */
	public boolean gotoPosition(int spine, int page, int total) {
		return loadSpine(spine, TARGET_SCALED, page, total, 0f, false);
	}

	/** Lays the current chapter out again (after a settings change), keeping the place. */
	private void reloadSpine() {
		if (spineIndex >= 0) {
			// Reopens at the page's fraction: page 3 of 10 gives 0.3, which is page 4 when the new
			// layout has 14 pages.
			loadSpine(spineIndex, TARGET_FRACTION, 0, 0, getSpinePercent(), true);
		}
	}

	private void setTarget(int type, int page, int total, float fraction) {
		targetPending = true;
		targetType = type;
		targetPage = page;
		targetTotal = total;
		targetFraction = fraction;
	}

	/**
	 * The page may be out of range; showPage clamps it.
	 */
	private int resolveTarget(int count) {
		switch (targetType) {
		case TARGET_LAST:
			return count - 1;
		case TARGET_FRACTION:
			// The 0.001 keeps a product that float rounding puts just below a whole number on that
			// page.
			return (int) Math.floor(targetFraction * count + 0.001f);
		case TARGET_SCALED:
			return scalePage(targetPage, targetTotal, count);
		default:
			return targetPage;
		}
	}

	/**
	 * Page page of a chapter laid out in total pages, as a page of the same chapter in count pages
	 * (a total of 0, unknown, keeps the page).
	 */
	public static int scalePage(int page, int total, int count) {
		// Page 5 of 20 in 10 pages gives round(2.5) = 3. The result can equal count; showPage
		// clamps it.
		return total > 0 ? Math.round((float) page * count / total) : page;
	}

	/**
	 * False only when the index is out of range or init has not run.
	 */
	private boolean loadSpine(int index, int type, int page, int total, float fraction, boolean reload) {
		if (!hasSpine(index) || provider == null) {
			return false;
		}
		// Set first, so the layout report for this chapter applies it.
		setTarget(type, page, total, fraction);
		// The shown chapter is not loaded again unless reload asks for it, after a settings change
		// or to search again.
		if (index == spineIndex && !reload) {
			// the chapter is shown (or being laid out, which then applies the target)
			if (pageCount > 0) {
				targetPending = false;
				showPage(resolveTarget(pageCount));
			}
			return true;
		}
		// pageCount 0 makes page turns wait and gotoPage keep targets until the layout report.
		boolean changed = index != spineIndex;
		spineIndex = index;
		pageIndex = 0;
		pageCount = 0;
		spineText = "";
		searchResult = null;
		searchItem = -1;
		// The listener hears only of a different chapter, not of a reload of the same one.
		if (changed && spineListener != null) {
			spineListener.onSpineChanged(index);
		}
		doLoadSpine(index, object, provider);
		return true;
	}

	private void showPage(int page) {
		// Kept within 0 to pageCount - 1; a pageCount of 0 gives 0.
		pageIndex = Math.max(0, Math.min(page, pageCount - 1));
		runJs("rm.go(" + pageIndex + ")");
		if (pageListener != null) {
			pageListener.onPageChanged(pageIndex, pageCount);
		}
	}

	/**
	 * Loads chapter spineIndex: its HTML with the style and the page script. The page script
	 * answers with jsInterface.onJSLoadComplete once it is laid out; an override that shows the
	 * chapter another way calls that itself.
	 */
	protected void doLoadSpine(int spineIndex, IRMObejctInterface rmobject, RMEPUBResourceProvider provider) {
		String file = rmobject.getSpineFile(spineIndex);
		try {
			String html = RMUtilFileStream.getTextFromFile(provider.getSpineContent(file), "utf-8");
			// Taken from the same HTML that is shown, so getPageText follows what is loaded.
			spineText = RMSearcher.htmlToText(html);
			// The chapter's own URL is the base, so its relative images and styles resolve beside
			// it and, for archives, go through shouldInterceptRequest.
			loadDataWithBaseURL(baseUrlOf(file), injectPage(html, spineIndex), "text/html", "utf-8", null);
		} catch (Exception e) {
			LogUtil.e(this, "chapter " + spineIndex + " not loaded: " + e);
			// A failed chapter is shown empty and reported as one laid-out page, so the view
			// leaves the loading state and page turns work again.
			loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
			// The current spine is passed, so handleLoadComplete does not drop the report.
			jsInterface.onJSLoadComplete(0, 1, spineIndex, -1);
		}
	}

	private static String baseUrlOf(String file) {
		RMFileType type = RMReadController.GLOBAL_DATA.FILE_TYPE;
		if (type == RMFileType.EPUB_ZIP || type == RMFileType.EPUB_RZP) {
			// Decoded and then encoded again (keeping "/"), so "a%20b" and "a b" both give "a%20b"
			// and an escaped name is not escaped twice.
			return BOOK_BASE_URL + Uri.encode(Uri.decode(file), "/");
		}
		// TXT chapters are files in the cache folder and load by file URL.
		return Uri.fromFile(new File(file)).toString();
	}

	private static final Pattern HEAD_END = Pattern.compile("(?i)</head\\s*>");
	private static final Pattern HTML_START = Pattern.compile("(?i)<html(\\s[^>]*)?>");

	/**
	 * Any self-closed tag, with its attributes in group 2.
	 */
	private static final Pattern SELF_CLOSED = Pattern.compile("<([a-zA-Z][\\w:-]*)(\\s[^<>]*?)?/>");
	private static final Pattern VOID_TAG = Pattern.compile(
			"(?i)area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr");

	/**
	 * The chapter's HTML with the viewport, the reading style and the page script in its head. The
	 * chapter is shown as HTML, so XHTML's self-closed elements (&lt;a id="x"/&gt;) are opened and
	 * closed first.
	 */
	protected String injectPage(String html, int spine) {
		Matcher tag = SELF_CLOSED.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (tag.find()) {
			String name = tag.group(1);
			// Void elements such as br stay as they are. Others are closed: <a id="x"/> becomes <a
			// id="x"></a>, because an HTML parser would leave the a open around the rest of the
			// text.
			String replacement = VOID_TAG.matcher(name).matches() ? tag.group()
					: "<" + name + (tag.group(2) == null ? "" : tag.group(2)) + "></" + name + ">";
			// Attribute values may hold "$" or "\", hence quoteReplacement.
			tag.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		tag.appendTail(sb);
		html = sb.toString();
		String head = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\"/>"
				+ "<style id=\"rm-style\">" + buildCss() + "</style><script>" + PAGE_SCRIPT + "rm.init("
				+ (searchText == null ? "null" : JSONObject.quote(searchText)) + "," + notesJson(spine) + "," + spine
				+ ");</script>";
		// Goes before </head> when there is one, else into a new head right after <html>, else in
		// front of everything.
		Matcher m = HEAD_END.matcher(html);
		if (m.find()) {
			return html.substring(0, m.start()) + head + html.substring(m.start());
		}
		m = HTML_START.matcher(html);
		if (m.find()) {
			return html.substring(0, m.end()) + "<head>" + head + "</head>" + html.substring(m.end());
		}
		return "<head>" + head + "</head>" + html;
	}

	/** The reading style: one column a page, line spacing, font colour, marks. */
	protected String buildCss() {
		// Locale.US keeps the decimal point, giving "1.50" where some locales would write "1,50".
		String lineHeight = String.format(Locale.US, "%.2f", lineSpace / 100f);
		String color = fontColor == null ? "" : "color:" + fontColor + " !important;";
		// The 32px side padding plus a 32px gap makes column width plus gap exactly one viewport
		// wide. The body is one viewport high, so page n starts at n times the window width, which
		// is where the script scrolls.
		return "html{height:100%;overflow:hidden;}"
				+ "body{margin:0 !important;padding:24px 16px !important;box-sizing:border-box;height:100% !important;"
				+ "overflow:hidden;-webkit-column-width:calc(100vw - 32px);column-width:calc(100vw - 32px);"
				+ "-webkit-column-gap:32px;column-gap:32px;word-wrap:break-word;background:transparent !important;"
				+ "line-height:" + lineHeight + " !important;" + color + "}"
				+ "body *{line-height:inherit !important;" + color + "}"
				+ "img{max-width:100%;max-height:calc(100vh - 48px);}"
				+ ".rm-note{background-color:rgba(255,200,0,0.4);}"
				+ ".rm-hit{background-color:rgba(0,150,255,0.3);}.rm-hit-on{background-color:rgba(255,100,0,0.5);}";
	}

	private String notesJson(int spine) {
		JSONArray array = new JSONArray();
		for (RMReadingNote note : notes) {
			// Only this chapter's notes; offsets count characters of the body's text, as the page
			// script does.
			if (note.spine != spine) {
				continue;
			}
			try {
				array.put(new JSONObject().put("id", note.noteID).put("s", note.startOffset).put("e", note.endOffset));
			} catch (JSONException e) {
				// not reached: plain values
			}
		}
		return array.toString();
	}

	// ---------------------------------------------------------------- settings

	/** Font size in percent (100 = the book's own). apply: lay the chapter out again now. */
	public void setWebViewFontSize(int percent, boolean apply) {
		// Text zoom changes the layout without touching the CSS, so the page count has to be
		// measured again.
		getSettings().setTextZoom(percent);
		if (apply) {
			reloadSpine();
		}
	}

	/** Line spacing in percent of the font size. */
	public void setWebViewLineSpace(int percent, boolean apply) {
		lineSpace = percent;
		if (apply) {
			reloadSpine();
		}
	}

	/** Text colour as CSS ("#621e00"); null keeps the book's colours. */
	public void setWebViewFontColor(String cssColor, boolean apply) {
		fontColor = cssColor;
		if (apply) {
			reloadSpine();
		}
	}

	// ---------------------------------------------------------------- notes and selection

	/** The book's notes; those of the shown chapter are marked in the page. */
	public void setNotes(List<RMReadingNote> notes) {
		// null is taken as no notes.
		this.notes = notes == null ? new ArrayList<RMReadingNote>() : notes;
		// Marked now only when the page is laid out; a chapter loaded later gets the notes through
		// injectPage.
		if (pageCount > 0) {
			runJs("rm.setNotes(" + notesJson(spineIndex) + ")");
		}
	}

	/** Asks the page for the selected text; it comes back through OnRMEPUBJSOnClickListener.onGotHighlightText. */
	public void requestSelectionText() {
		runJs("rm.getSel()");
	}

	public void clearSelection() {
		runJs("rm.clearSel()");
	}

	/** About maxLength characters of the current page's text (placed by the page's share of the chapter). */
	public String getPageText(int maxLength) {
		// Placed by proportion, not by the layout: page 2 of 4 in a 1000-character text starts at
		// character 500. long keeps length × pageIndex from overflowing.
		String text = spineText.replaceAll("\\s+", " ").trim();
		if (text.length() == 0) {
			return "";
		}
		int start = pageCount > 0 ? (int) ((long) text.length() * pageIndex / pageCount) : 0;
		return text.substring(start, Math.min(text.length(), start + maxLength)).trim();
	}

	// ---------------------------------------------------------------- search

	/** The word the next loaded chapters mark and report hits of. */
	public void setSearchText(String keyword) {
		searchText = keyword;
	}

	/** Shows hit indexInSpine (0-based) of the search text in chapter spine. */
	public void showSearchItem(int spine, int indexInSpine) {
		// Kept so handleSearchResult selects this hit once the chapter's hits arrive after a load.
		searchPendingItem = indexInSpine;
		if (spine == spineIndex && searchResult != null) {
			selectSearchItem(indexInSpine);
		} else {
			// On the current chapter with no hits yet, the chapter is reloaded so the script
			// searches it again.
			loadSpine(spine, TARGET_PAGE, 0, 0, 0f, spine == spineIndex);
		}
	}

	/** The next hit, in this chapter or the next chapter that has one. */
	public void showNextSearchItem() {
		if (searchResult != null && searchItem + 1 < searchResult.getCount()) {
			selectSearchItem(searchItem + 1);
			return;
		}
		for (int i = spineIndex + 1; i < getTotalSpine(); i++) {
			// Each candidate chapter is read and searched here, on the calling thread, before one
			// is loaded.
			if (spineHasSearchText(i)) {
				searchPendingItem = 0;
				loadSpine(i, TARGET_PAGE, 0, 0, 0f, false);
				return;
			}
		}
	}

	/** The previous hit, in this chapter or the last hit of the previous chapter that has one. */
	public void showPrevSearchItem() {
		if (searchResult != null && searchItem > 0) {
			selectSearchItem(searchItem - 1);
			return;
		}
		for (int i = spineIndex - 1; i >= 0; i--) {
			if (spineHasSearchText(i)) {
				// -1 selects the chapter's last hit once its hits arrive.
				searchPendingItem = -1;
				loadSpine(i, TARGET_PAGE, 0, 0, 0f, false);
				return;
			}
		}
	}

	/** Index of the shown hit in its chapter, -1 when none. */
	public int getSearchItemIndex() {
		return searchItem;
	}

	private boolean spineHasSearchText(int spine) {
		if (searchText == null || searchText.length() == 0) {
			return false;
		}
		try {
			String text = RMSearcher.htmlToText(RMUtilFileStream.getTextFromFile(
					provider.getSpineContent(object.getSpineFile(spine)), "utf-8"));
			return !RMSearcher.searchText(text, searchText, spine).isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	private void selectSearchItem(int item) {
		int count = searchResult.getCount();
		if (count == 0) {
			searchItem = -1;
			return;
		}
		// A negative item means the last hit; an item past the end is capped to the last.
		searchItem = item < 0 ? count - 1 : Math.min(item, count - 1);
		runJs("rm.focus(" + searchItem + ")");
		// Turns to the hit's page; during layout the page waits as the target.
		gotoPage(searchResult.getItem(searchItem).getPage());
	}

	// ---------------------------------------------------------------- bridge

	private void runOnMain(Runnable r) {
		// Bridge calls come on a WebView thread; they are posted to the main thread, where the
		// view's state is kept.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}

	protected void runJs(String script) {
		// evaluateJavascript exists from KitKat; earlier versions run the script through a
		// javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			evaluateJavascript(script, null);
		} else {
			loadUrl("javascript:" + script);
		}
	}

	private void handleLoadComplete(int page, int count, int spine) {
		// -1, as from a failed load, always applies to the current chapter.
		if (spine >= 0 && spine != spineIndex) {
			return; // a late report of a chapter no longer shown
		}
		// A count of 0 or less is taken as 1.
		count = Math.max(1, count);
		int oldCount = pageCount;
		int oldPage = pageIndex;
		pageCount = count;
		// A pending target wins. Without one, a re-layout (a resize) keeps the place by scaling
		// the old page, and the first report keeps the page the script shows.
		if (targetPending) {
			targetPending = false;
			page = resolveTarget(count);
		} else if (oldCount > 0) {
			page = scalePage(oldPage, oldCount, count);
		}
		showPage(page);
	}

	private void handleSearchResult(String json) {
		try {
			JSONObject o = new JSONObject(json);
			int spine = o.optInt("spine", -1);
			// A late result for another chapter is dropped, and the current chapter's hits stay.
			if (spine >= 0 && spine != spineIndex) {
				return;
			}
			searchResult = new RMSpineSearchResult(o);
		} catch (JSONException e) {
			searchResult = null;
			return;
		}
		// Selects the pending hit: 0 for the first, -1 for the last, or the one showSearchItem
		// asked for.
		selectSearchItem(searchPendingItem);
	}

	/** An archive URL as its entry name; other URLs as they are. */
	private static String toBookPath(String url) {
		if (url == null || !url.startsWith(BOOK_BASE_URL)) {
			return url;
		}
		String path = url.substring(BOOK_BASE_URL.length());
		// The query or fragment is not part of the entry name.
		int cut = path.indexOf('?');
		if (cut < 0) {
			cut = path.indexOf('#');
		}
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		// Decoded to the entry name the archive uses.
		return Uri.decode(path);
	}

	/**
	 * What the page script calls (as "rmbridge"). Each call is handled on the main thread.
	 */
	public class JSInterface {

		/**
		 * The chapter is laid out in pageCount pages, the page script showing pageIndex. spine is
		 * the chapter the page belongs to (-1: the current one); reserved is -1. The position
		 * asked for before the layout is applied now, or the place is kept after a re-layout.
		 */
		@JavascriptInterface
		public void onJSLoadComplete(final int pageIndex, final int pageCount, final int spine, int reserved) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					handleLoadComplete(pageIndex, pageCount, spine);
				}
			});
		}

		/** The hits of the search text in the chapter: {"spine":s,"searchResult":[{"page":p},…]}. */
		@JavascriptInterface
		public void onJSSearchResult(final String json) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					handleSearchResult(json);
				}
			});
		}

		@JavascriptInterface
		public void onImageClick(final String url) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (jsClickListener != null) {
						jsClickListener.onImageClick(toBookPath(url));
					}
				}
			});
		}

		@JavascriptInterface
		public void onHrefClick(final String url) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (jsClickListener != null) {
						jsClickListener.onHrefClick(url);
					}
				}
			});
		}

		@JavascriptInterface
		public void onSelectTextClick(final String text, final float x, final float y) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (jsClickListener != null) {
						jsClickListener.onSelectTextClick(text, x, y);
					}
				}
			});
		}

		@JavascriptInterface
		public void onNoneClick(final float x, final float y) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (jsClickListener != null) {
						jsClickListener.onNoneClick(x, y);
					}
				}
			});
		}

		@JavascriptInterface
		public void onClickAnnotation(final String uuid) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (jsClickListener != null) {
						jsClickListener.onClickAnnotation(uuid);
					}
				}
			});
		}

		/**
		 * The selection as {"text":…,"startOffset":…,"endOffset":…} ("" when nothing is selected);
		 * the listener gets it with the current chapter and page.
		 */
		@JavascriptInterface
		public void onGotHighlightText(final String json) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					HighlightSelectionText h = HighlightSelectionText.fromJson(json);
					if (h != null) {
						// The script knows only offsets; the chapter and page are added here on
						// the main thread.
						h.spine = spineIndex;
						h.pageInSpine = pageIndex;
						h.totalInSpine = pageCount;
					}
					if (jsClickListener != null) {
						jsClickListener.onGotHighlightText(h);
					}
				}
			});
		}

		@JavascriptInterface
		public void onGotMarkDesc(final String desc) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (jsClickListener != null) {
						jsClickListener.onGotMarkDesc(desc);
					}
				}
			});
		}

		@JavascriptInterface
		public void onEditNoteClick(final String markId, final float x, final float y) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (jsClickListener != null) {
						jsClickListener.onEditNoteClick(markId, x, y);
					}
				}
			});
		}

		@JavascriptInterface
		public void onEnterSelectionMode(final int x, final int y) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					// Cleared in onExitSelectionMode; flings are ignored meanwhile.
					selecting = true;
					if (selectionListener != null) {
						selectionListener.onEnterSelectionMode(x, y);
					}
				}
			});
		}

		/** The selection's bounds in view pixels. */
		@JavascriptInterface
		public void onSelectionUpdate(final int left, final int top, final int right, final int bottom) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (selectionListener != null) {
						selectionListener.onSelectionUpdate(new Rect(left, top, right, bottom));
					}
				}
			});
		}

		@JavascriptInterface
		public void onSelectionEnd() {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (selectionListener != null) {
						selectionListener.onSelectionEnd();
					}
				}
			});
		}

		@JavascriptInterface
		public void onExitSelectionMode() {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					selecting = false;
					if (selectionListener != null) {
						selectionListener.onExitSelectionMode();
					}
				}
			});
		}
	}

	/** Serves the archive's entries below BOOK_BASE_URL; links are reported by the page script instead. */
	private class BookClient extends WebViewClient {
		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Only archive URLs are served here; file URLs of TXT chapters load normally.
			if (url == null || !url.startsWith(BOOK_BASE_URL) || provider == null) {
				return super.shouldInterceptRequest(view, url);
			}
			String entry = toBookPath(url);
			try {
				// A null encoding leaves the charset to the content itself.
				return new WebResourceResponse(mediaTypeOf(entry), null, provider.getSpineContent(entry));
			} catch (Exception e) {
				// A missing entry becomes an empty response instead of a network request for
				// BOOK_BASE_URL.
				return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The page never navigates; links arrive through onHrefClick instead.
			return true;
		}
	}

	private String mediaTypeOf(String entry) {
		String type = null;
		if (object instanceof RMEPUBObject) {
			String folder = ((RMEPUBObject) object).getOpfFolder();
			// Manifest hrefs are relative to the OPF folder, so the prefix is cut before the
			// lookup: "OEBPS/img/a.png" with folder "OEBPS/" asks for "img/a.png".
			if (entry.startsWith(folder)) {
				type = object.getMediaType(entry.substring(folder.length()));
			}
		}
		if (type == null) {
			// Falls back to the file extension, then to application/octet-stream.
			type = URLConnection.guessContentTypeFromName(entry);
		}
		return type == null ? "application/octet-stream" : type;
	}

	/**
	 * The page script: pages are columns of the viewport's width; it reports the layout, clicks,
	 * the selection and search hits to the bridge, and marks notes and hits by character offsets in
	 * the body's text.
	 */
	private static final String PAGE_SCRIPT = "var rm={page:0,count:1,key:null,notes:[],spine:-1,hits:[],sel:false,"
			+ "w:function(){return window.innerWidth||document.documentElement.clientWidth;},"
			+ "init:function(key,notes,spine){rm.key=key;rm.notes=notes;rm.spine=spine;"
			+ "window.addEventListener('load',function(){rm.setNotes(rm.notes);rm.layout();if(rm.key)rm.search();});"
			+ "window.addEventListener('resize',rm.layout);},"
			+ "layout:function(){rm.count=Math.max(1,Math.round(document.body.scrollWidth/rm.w()));"
			+ "rmbridge.onJSLoadComplete(rm.page,rm.count,rm.spine,-1);},"
			+ "go:function(p){rm.page=p;window.scrollTo(p*rm.w(),0);},"
			+ "texts:function(){var a=[],t=document.createTreeWalker(document.body,4,null,false),n;"
			+ "while((n=t.nextNode()))a.push(n);return a;},"
			+ "offset:function(node,off){var r=document.createRange();r.setStart(document.body,0);r.setEnd(node,off);"
			+ "return r.toString().length;},"
			+ "wrap:function(st,en,cls,id){var a=rm.texts(),s=0,first=null;for(var i=0;i<a.length;i++){"
			+ "var n=a[i],l=n.nodeValue.length,b=Math.max(st-s,0),e=Math.min(en-s,l);if(b<e){var r=document.createRange();"
			+ "r.setStart(n,b);r.setEnd(n,e);var sp=document.createElement('span');sp.className=cls;"
			+ "if(id)sp.setAttribute('data-rmnote',id);r.surroundContents(sp);if(!first)first=sp;}s+=l;}return first;},"
			+ "setNotes:function(notes){var a=document.querySelectorAll('span[data-rmnote]');for(var i=0;i<a.length;i++){"
			+ "var p=a[i].parentNode;while(a[i].firstChild)p.insertBefore(a[i].firstChild,a[i]);p.removeChild(a[i]);"
			+ "p.normalize();}rm.notes=notes;for(var j=0;j<notes.length;j++)rm.wrap(notes[j].s,notes[j].e,'rm-note',notes[j].id);},"
			+ "pageOf:function(el){return Math.max(0,Math.floor((el.getBoundingClientRect().left+window.pageXOffset)/rm.w()));},"
			+ "search:function(){var k=rm.key.toLowerCase(),a=rm.texts(),t='',hits=[],at=0,res=[];"
			+ "for(var i=0;i<a.length;i++)t+=a[i].nodeValue;t=t.toLowerCase();"
			+ "while(k.length&&(at=t.indexOf(k,at))>=0){hits.push(at);at+=k.length;}rm.hits=[];"
			+ "for(var j=0;j<hits.length;j++){var sp=rm.wrap(hits[j],hits[j]+k.length,'rm-hit',null);rm.hits.push(sp);"
			+ "res.push({page:sp?rm.pageOf(sp):0});}"
			+ "rmbridge.onJSSearchResult(JSON.stringify({spine:rm.spine,searchResult:res}));},"
			+ "focus:function(n){for(var i=0;i<rm.hits.length;i++)if(rm.hits[i])rm.hits[i].className=i==n?'rm-hit rm-hit-on':'rm-hit';},"
			+ "getSel:function(){var s=window.getSelection();if(!s||s.isCollapsed||!s.rangeCount){rmbridge.onGotHighlightText('');return;}"
			+ "var r=s.getRangeAt(0);rmbridge.onGotHighlightText(JSON.stringify({text:s.toString(),"
			+ "startOffset:rm.offset(r.startContainer,r.startOffset),endOffset:rm.offset(r.endContainer,r.endOffset)}));},"
			+ "clearSel:function(){var s=window.getSelection();if(s)s.removeAllRanges();}};"
			+ "document.addEventListener('click',function(e){var t=e.target,d=window.devicePixelRatio||1,x=e.clientX*d,y=e.clientY*d,"
			+ "a=t.closest?t.closest('a[href]'):null,m=t.closest?t.closest('[data-rmnote]'):null,s=window.getSelection();"
			+ "if(s&&!s.isCollapsed){rmbridge.onSelectTextClick(s.toString(),x,y);}"
			+ "else if(t.tagName=='IMG'){rmbridge.onImageClick(t.src);}"
			+ "else if(a){e.preventDefault();rmbridge.onHrefClick(a.getAttribute('href'));}"
			+ "else if(m){rmbridge.onClickAnnotation(m.getAttribute('data-rmnote'));}"
			+ "else{rmbridge.onNoneClick(x,y);}},true);"
			+ "document.addEventListener('selectionchange',function(){var s=window.getSelection(),d=window.devicePixelRatio||1;"
			+ "if(s&&!s.isCollapsed&&s.rangeCount){var r=s.getRangeAt(0).getBoundingClientRect();"
			+ "if(!rm.sel){rm.sel=true;rmbridge.onEnterSelectionMode(Math.round(r.left*d),Math.round(r.top*d));}"
			+ "rmbridge.onSelectionUpdate(Math.round(r.left*d),Math.round(r.top*d),Math.round(r.right*d),Math.round(r.bottom*d));}"
			+ "else if(rm.sel){rm.sel=false;rmbridge.onExitSelectionMode();}});"
			+ "document.addEventListener('touchend',function(){if(rm.sel)rmbridge.onSelectionEnd();});";
}
