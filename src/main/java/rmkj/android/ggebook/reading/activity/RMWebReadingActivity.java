package rmkj.android.ggebook.reading.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;

import founder.com.xm.R;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.SaveResourceImgToSDCardUtil;
import founder.com.xm.util.ShareUtil;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.android.ggebook.reading.data.ReadingSetting;
import rmkj.android.ggebook.reading.view.RMWebContentViewTool;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.db.RMReadingNote;
import rmkj.lib.read.epub.entity.RMEPUBNCXNavPoint;
import rmkj.lib.read.epub.entity.RMEPUBObject;
import rmkj.lib.read.itf.IRMObejctInterface;
import rmkj.lib.read.itf.OnRMEPUBJSOnClickListener;
import rmkj.lib.read.itf.OnRMEPUBLoaderListener;
import rmkj.lib.read.itf.OnRMEPUBSelectionListener;
import rmkj.lib.read.itf.OnRMPageChangeListener;
import rmkj.lib.read.itf.OnRMSpineChangedListener;
import rmkj.lib.read.js.entity.HighlightSelectionText;
import rmkj.lib.read.view.RMEPUBView;

/**
 * Reader for the books shown in an RMEPUBView (EPUB and TXT). Subclasses build the view and its
 * controller in getDocumentView and open their menu in onClickMenu; this class tracks the position
 * (spine, page in spine), drives paging, settings, bookmarks, notes and the selection tool, and
 * fills the reading record before ReadingBaseActivity writes it.
 * <p>
 * Positions shown by the progress bar are spines: 0 to total spines - 1. The position itself is
 * the view's.
 */
public abstract class RMWebReadingActivity extends ReadingBaseActivity<RMEPUBView> implements
		OnRMEPUBJSOnClickListener, OnRMPageChangeListener, OnRMSpineChangedListener, OnRMEPUBLoaderListener {

	/** Request code of the menu screen. */
	protected static final int REQUEST_MENU = 1;
	/** Request code of the note editor. */
	protected static final int REQUEST_NOTE = 2;

	protected RMEPUBView epubview;
	protected RMReadController container;
	protected ShelfBook book;

	private boolean loaded = false;
	private String[] spineTitles;

	/** Id of the note whose highlight was tapped, for the tool's delete and note buttons. */
	private String selectedNoteId;
	/** The tool's button (R.id of it) that asked the page for the selection; 0: none. */
	private int pendingTool = 0;

	protected OnRMEPUBSelectionListener selectionListener = new OnRMEPUBSelectionListener() {

		@Override
		public void onSelectionEnd() {
		}

		@Override
		public void onEnterSelectionMode(int startX, int startY) {
			// A fresh selection is plain text, not a note, so delete and note act on the
			// selection.
			selectedNoteId = null;
		}

		@Override
		public void onExitSelectionMode() {
			hideContentTool();
		}

		@Override
		public void onSelectionUpdate(Rect rect) {
			showContentTool(rect, true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getDocumentView runs inside super.onCreate and reads book, so it is set first; the note
		// and search screens read the book from GLOBAL_DATA.
		book = getBookBean();
		RMReadController.GLOBAL_DATA.BOOK_INFO = book;
		super.onCreate(savedInstanceState);
		setContentToolListener(new RMWebContentViewTool.RMEpubContentToolListener() {

			// Copy, share, search and a new note act on the page's selection, which comes back
			// in onGotHighlightText.
			@Override
			public void onCopy() {
				requestSelection(R.id.tv_reading_tool_copy);
			}

			@Override
			public void onShare() {
				requestSelection(R.id.tv_reading_tool_share);
			}

			@Override
			public void onSearch() {
				requestSelection(R.id.tv_reading_tool_search);
			}

			@Override
			public void onNote() {
				// A tapped highlight opens its note for editing. Otherwise a new note is made from
				// the selection.
				if (selectedNoteId != null) {
					hideContentTool();
					editNote(selectedNoteId);
				} else {
					requestSelection(R.id.tv_reading_tool_note);
				}
			}

			@Override
			public void onDelete() {
				hideContentTool();
				// Delete only acts on a tapped note. With plain selected text it just closes the
				// tool.
				if (selectedNoteId != null) {
					container.deleteNote(selectedNoteId);
					selectedNoteId = null;
					showMessage("删除笔记成功");
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// No engine callback reaches the closing screen.
		if (container != null) {
			container.release();
		}
		freeDocView();
		super.onDestroy();
	}

	@Override
	public BookConfig.DOC_TYPE getDocType() {
		return docType(book);
	}

	/** TEXT for a TXT book, else EPUB (also for no book); the reader and its menu screen agree on it. */
	static BookConfig.DOC_TYPE docType(ShelfBook book) {
		// The type must equal "txt" exactly. Any other value, or null, reads as EPUB.
		if (book != null && "txt".equals(book.getBookFileType())) {
			return BookConfig.DOC_TYPE.TEXT;
		}
		return BookConfig.DOC_TYPE.EPUB;
	}

	// ---- position and paging ----

	@Override
	protected int getCurrentPosition() {
		return epubview.getCurrentSpine();
	}

	@Override
	protected int getTotalPosition() {
		// At least 1, so the progress total set from this minus 1 is never negative for a book
		// without spines.
		return Math.max(epubview.getTotalSpine(), 1);
	}

	@Override
	protected boolean hasNextPage() {
		// Nothing can be turned before the book has loaded.
		return loaded && epubview.hasNextPage();
	}

	@Override
	protected void nextPage() {
		// The tool is placed on the current page, so it is closed before the page turns.
		hideContentTool();
		if (loaded && epubview.hasNextPage()) {
			epubview.showNextPage();
		}
	}

	@Override
	protected void upPage() {
		hideContentTool();
		if (loaded && epubview.hasPrevPage()) {
			epubview.showPrevPage();
		}
	}

	/**
	 * Opens a spine at a page; out-of-range spines are ignored, and a negative page means the first.
	 */
	protected void openPosition(int spine, int page) {
		// A total of 0 means the page is used as given, without scaling.
		openPosition(spine, page, 0);
	}

	/**
	 * As above for a place saved when its spine had total pages (0: unknown); the page is scaled to
	 * the spine's page count now, which depends on the font size.
	 */
	protected void openPosition(int spine, int page, int total) {
		// Requests made before loading are dropped, not queued.
		if (loaded) {
			epubview.gotoPosition(spine, Math.max(page, 0), total);
		}
	}

	@Override
	protected ShelfBook saveBookRecord(ShelfBook book) {
		// Before the book has loaded the position is unknown, so the stored one is kept.
		if (book != null && loaded) {
			book.setReadingChapter(epubview.getCurrentSpine());
			book.setReadingCurrentPage(epubview.getCurrentPage());
			book.setReadingTotalPage(epubview.getPageCount());
			// The shelf shows this value as a percentage ("已读" + value + "%"), two decimals.
			book.setReadingProgress(Math.round(epubview.getReadPercent() * 10000) / 100f);
		}
		return book;
	}

	// ---- engine callbacks ----

	// The engine's callbacks all come on the main thread (the page script's through
	// RMEPUBView.JSInterface, the load through the controller's handler).

	@Override
	public void onLoadBookComplete() {
		// loaded is set first, because openPosition below does nothing until it is true.
		loaded = true;
		// Built before the first spine is opened. Until then getSpineTitle falls back to the book
		// name.
		buildSpineTitles();
		// The progress bar's positions run from 0 to total - 1, as initProgressPopupWindow
		// sets them.
		updateProgressTotal(getTotalPosition() - 1);
		applyReadingSetting(ReadingSetting.sharedInstance());
		// No spine is shown yet, so the settings are only stored for the first layout.
		ReadingSetting setting = ReadingSetting.sharedInstance();
		epubview.setWebViewFontColor(setting.getTheme().fontWebColor, false);
		epubview.setWebViewLineSpace(setting.getLineSpace(), false);
		epubview.setWebViewFontSize(setting.getFontSize(), false);
		// A stored chapter outside this book (or none) starts at the beginning.
		int chapter = book.getReadingChapter();
		int page = book.getReadingCurrentPage();
		if (!epubview.hasSpine(chapter)) {
			chapter = 0;
			// The page is reset with the chapter, so it is never applied to a different chapter.
			page = 0;
		}
		// The saved page is scaled to the chapter's page count now (the font may differ).
		openPosition(chapter, page, book.getReadingTotalPage());
	}

	@Override
	public void onPageChanged(int index, int count) {
		// The index and count passed in are not used; everything is read from the view.
		setReadPercent(epubview.getReadPercent());
		updateProgressValue(epubview.getCurrentSpine());
		updateMarkIcon();
	}

	@Override
	public void onSpineChanged(int index) {
		setReadChaptername(getSpineTitle(index));
		updateProgressValue(index);
	}

	/**
	 * A tap on plain text: closes an open tool first; otherwise the left third turns back, the
	 * right third turns forward and the middle shows the toolbar. x is in view pixels.
	 */
	@Override
	public void onNoneClick(float x, float y) {
		// Each tap closes only one thing: the selection tool first, then the toolbar. Only when
		// neither is open does a tap turn the page.
		if (isShowContentTool) {
			hideContentTool();
		} else if (isToolViewVisible()) {
			hideToolView();
		} else {
			turnPageOrShowTools(x, epubview.getWidth());
		}
	}

	@Override
	public void onSelectTextClick(String text, float x, float y) {
		selectedNoteId = null;
		showContentTool(new Point((int) x, (int) y), true);
	}

	@Override
	public void onEditNoteClick(String markId, float x, float y) {
		// Kept for the tool's delete and note buttons.
		selectedNoteId = markId;
		showContentTool(new Point((int) x, (int) y), false);
	}

	@Override
	public void onClickAnnotation(String uuid) {
		editNote(uuid);
	}

	@Override
	public void onHrefClick(String url) {
		// A link that matches no spine gives -1.
		openPosition(findSpineByHref(url), 0);
	}

	@Override
	public void onImageClick(String url) {
	}

	/**
	 * The selection asked for by a tool button: copied, shared, searched for, or a new note for it
	 * goes to the note editor.
	 */
	@Override
	public void onGotHighlightText(HighlightSelectionText selectText) {
		int tool = pendingTool;
		// Cleared before anything else, so a later selection result that no button asked for is
		// dropped.
		pendingTool = 0;
		if (selectText == null) {
			return;
		}
		if (tool == R.id.tv_reading_tool_copy) {
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("text", selectText.text));
			showMessage("已复制");
			return;
		} else if (tool == R.id.tv_reading_tool_share) {
			String imagePath = SaveResourceImgToSDCardUtil.getInstance(this).saveBitmap(R.mipmap.share, "icon.png");
			ShareUtil.showShare(this, selectText.text, imagePath, false, book.getShareUrl());
			return;
		} else if (tool == R.id.tv_reading_tool_search) {
			startSearch(selectText.text);
			return;
		} else if (tool != R.id.tv_reading_tool_note) {
			return;
		}
		// RMReadingManager.addNote dates the note when it is saved.
		RMReadingNote note = container.createNote(selectText);
		// The selection is cleared only after the note has been made from it.
		container.clearSelection();
		Intent in = new Intent(this, EpubReadingNoteActivity.class);
		in.putExtra(EpubReadingNoteActivity.INTENT_KEY_TYPE, EpubReadingNoteActivity.INTENT_TYPE_VALUE_ADD);
		in.putExtra(EpubReadingNoteActivity.INTENT_KEY_CONTENT, note);
		startActivityForResult(in, REQUEST_NOTE);
	}

	@Override
	public void onGotMarkDesc(String desc) {
	}

	// ---- toolbar and settings (ReadingUIListener) ----

	@Override
	public void onClickFinish() {
		finish();
	}

	@Override
	public void onClickSearch() {
		hideToolView();
		startSearch(null);
	}

	/**
	 * Adds a bookmark for the current page, or removes it when the page already has one.
	 */
	@Override
	public void onClickMark() {
		if (!loaded) {
			return;
		}
		// true means the page had a mark and it was deleted. If addMark returns null, the icon and
		// message stay unchanged.
		if (container.deleteCurrentMark()) {
			HideMark();
			showMessage("删除书签成功");
		} else if (container.addMark() != null) {
			ShowMark();
			showMessage("添加书签成功");
		}
	}

	@Override
	public void onFontSize(RMEPUBView docView, String fontSize) {
		// The new size is already stored in ReadingSetting.
		docView.setWebViewFontSize(ReadingSetting.sharedInstance().getFontSize(), true);
	}

	@Override
	public void onFontSpacing(RMEPUBView docView, int fontSpacing) {
		// The spacing passed in is applied directly, while font size is read back from
		// ReadingSetting.
		docView.setWebViewLineSpace(fontSpacing, true);
	}

	@Override
	public void onMoreTheme(RMEPUBView docView, String theme) {
		docView.setWebViewFontColor(ReadingSetting.sharedInstance().getTheme().fontWebColor, true);
	}

	@Override
	public void onBrightnessNightMode(RMEPUBView docView, boolean isNight) {
		// Night mode applies the current theme's font colour, the same call a theme change makes.
		docView.setWebViewFontColor(ReadingSetting.sharedInstance().getTheme().fontWebColor, true);
	}

	@Override
	public void onProgressChangePosition(RMEPUBView docView, int position) {
		openPosition(position, 0);
	}

	@Override
	public void onProgressPrevChapter(RMEPUBView docView) {
		// Opens the first page of the previous spine, not its last page.
		openPosition(epubview.getCurrentSpine() - 1, 0);
	}

	@Override
	public void onProgressNextChapter(RMEPUBView docView) {
		openPosition(epubview.getCurrentSpine() + 1, 0);
	}

	/**
	 * The menu returns the spine under RMWebReadingMenuActivity.KEY_RESULT_DIR and the page in it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the menu's result carries a place to open.
		if (requestCode == REQUEST_MENU) {
			hideToolView();
			if (resultCode == RESULT_OK && data != null) {
				// The spine is -1 when the result has none.
				openPosition(data.getIntExtra(RMWebReadingMenuActivity.KEY_RESULT_DIR, -1),
						data.getIntExtra(RMWebReadingMenuActivity.KEY_RESULT_PAGE_IN_SPINE, 0),
						data.getIntExtra(RMWebReadingMenuActivity.KEY_RESULT_TOTAL_IN_SPINE, 0));
			}
		}
		// Notes may have been added, edited or deleted there; the page marks them again, and the
		// page's bookmark may have been deleted.
		if ((requestCode == REQUEST_MENU || requestCode == REQUEST_NOTE) && loaded) {
			container.refreshNotes();
			updateMarkIcon();
		}
	}

	// ---- helpers ----

	private void requestSelection(int tool) {
		hideContentTool();
		// Set before the request, since the text comes back later through onGotHighlightText.
		pendingTool = tool;
		container.requestSelectionText();
	}

	private void startSearch(String keyword) {
		Intent in = new Intent(this, RMWebReadingSearchActivity.class);
		if (keyword != null) {
			in.putExtra(RMWebReadingSearchActivity.INTENT_KEY_KEYWORD, keyword);
		}
		startActivity(in);
	}

	private void editNote(String noteId) {
		Intent in = new Intent(this, EpubReadingNoteActivity.class);
		in.putExtra(EpubReadingNoteActivity.INTENT_KEY_TYPE, EpubReadingNoteActivity.INTENT_TYPE_VALUE_UPDATE);
		in.putExtra(EpubReadingNoteActivity.INTENT_KEY_CONTENT, noteId);
		startActivityForResult(in, REQUEST_NOTE);
	}

	private void updateMarkIcon() {
		if (container.getCurrentMark() != null) {
			ShowMark();
		} else {
			HideMark();
		}
	}

	/**
	 * Title of each spine: a TXT spine's own name; for EPUB the first table-of-contents entry that
	 * points into the spine (one pass over the contents), or else the title of the nearest earlier
	 * spine that has one.
	 */
	private void buildSpineTitles() {
		IRMObejctInterface object = epubview.getObject();
		// One slot per spine. A slot left null falls back to the book name in getSpineTitle.
		spineTitles = new String[epubview.getTotalSpine()];
		if (object instanceof RMEPUBObject) {
			RMEPUBObject epub = (RMEPUBObject) object;
			for (RMEPUBNCXNavPoint p : epub.getNcxManager().getNav().getNavPoints()) {
				int spine = epub.getSpineIndexForSrc(p.getSrc());
				// The first entry wins, so later entries into the same spine do not replace its
				// title.
				if (spine >= 0 && spineTitles[spine] == null) {
					spineTitles[spine] = p.getText();
				}
			}
			// Starts at 1 because spine 0 has no earlier spine. With entries only for spines 0 and
			// 3, spines 1 and 2 take spine 0's title.
			for (int i = 1; i < spineTitles.length; i++) {
				if (spineTitles[i] == null) {
					spineTitles[i] = spineTitles[i - 1];
				}
			}
		} else {
			for (int i = 0; i < spineTitles.length; i++) {
				spineTitles[i] = object.getSpineName(i);
			}
		}
	}

	private String getSpineTitle(int spine) {
		if (spineTitles != null && spine >= 0 && spine < spineTitles.length && spineTitles[spine] != null) {
			return spineTitles[spine];
		}
		return book.getBookName();
	}

	/**
	 * Spine index of a link clicked in the text, or -1. It is relative to its chapter, so after
	 * dropping the #fragment and leading "./" or "../" it is matched against the end of each
	 * spine's file path: "../Text/ch2.xhtml#p3" finds the spine whose file is "OEBPS/Text/ch2.xhtml".
	 */
	private int findSpineByHref(String href) {
		IRMObejctInterface object = epubview.getObject();
		if (href == null || !(object instanceof RMEPUBObject)) {
			return -1;
		}
		int hash = href.indexOf('#');
		if (hash >= 0) {
			href = href.substring(0, hash);
		}
		// Repeated prefixes are all stripped: "../../a.xhtml" becomes "a.xhtml".
		while (href.startsWith("./") || href.startsWith("../")) {
			href = href.substring(href.indexOf('/') + 1);
		}
		// A bare "#p3" or "./" leaves nothing to match, so it finds no spine.
		if (href.length() == 0) {
			return -1;
		}
		for (int i = 0; i < object.getTotalSpine(); i++) {
			String file = object.getSpineFile(i);
			// Matching starts at a '/', so "ch2.xhtml" does not match "Text/xch2.xhtml". The first
			// matching spine wins.
			if (file != null && (file.equals(href) || file.endsWith("/" + href))) {
				return i;
			}
		}
		return -1;
	}
}
