package rmkj.android.ggebook.reading.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Toast;

import founder.com.xm.R;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.SaveResourceImgToSDCardUtil;
import founder.com.xm.util.ShareUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
import rmkj.lib.read.txt.entry.RMTXTObject;
import rmkj.lib.read.view.RMEPUBView;

/**
 * Reader for the books shown in an RMEPUBView (EPUB and TXT). Subclasses build the view and its
 * controller in getDocumentView and open their menu in onClickMenu; this class tracks the position
 * (spine, page in spine), drives paging, settings, bookmarks, notes and the selection tool, and
 * fills the reading record before ReadingBaseActivity writes it.
 * <p>
 * Positions shown by the progress bar are spines: 0 to total spines - 1.
 */
public abstract class RMWebReadingActivity extends ReadingBaseActivity<RMEPUBView> implements
		OnRMEPUBJSOnClickListener, OnRMPageChangeListener, OnRMSpineChangedListener, OnRMEPUBLoaderListener {

	/** Request code of the menu screen (the subclasses start it with 1). */
	protected static final int REQUEST_MENU = 1;
	/** Request code of the note editor. */
	protected static final int REQUEST_NOTE = 2;

	protected RMEPUBView epubview;
	protected RMReadController container;
	protected ShelfBook book;

	private boolean loaded = false;
	private int totalSpine = 0;
	private int currentSpine = 0;
	private int currentPage = 0;
	private int pageCount = 1;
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
			selectedNoteId = null;
		}

		@Override
		public void onExitSelectionMode() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideContentTool();
				}
			});
		}

		@Override
		public void onSelectionUpdate(final Rect rect) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showContentTool(rect, true);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getDocumentView runs inside super.onCreate and reads book, so it is set first; the note
		// and search screens read the book from GLOBAL_DATA.
		book = getBookBean();
		RMReadController.GLOBAL_DATA.BOOK_INFO = book;
		super.onCreate(savedInstanceState);
		// The call in ReadingBaseActivity.onCreate comes before the header exists; now it shows.
		setBookName(book);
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
				if (selectedNoteId != null) {
					container.deleteNote(selectedNoteId);
					selectedNoteId = null;
					Toast.makeText(RMWebReadingActivity.this, "删除笔记成功", Toast.LENGTH_SHORT).show();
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
		if (book != null && "txt".equals(book.getBookFileType())) {
			return BookConfig.DOC_TYPE.TEXT;
		}
		return BookConfig.DOC_TYPE.EPUB;
	}

	// ---- position and paging ----

	@Override
	protected int getCurrentPoistion() {
		return currentSpine;
	}

	@Override
	protected int getTotalPosition() {
		return Math.max(totalSpine, 1);
	}

	@Override
	protected boolean hasNextPage() {
		return loaded && epubview.hasNextPage();
	}

	@Override
	protected void nextPage() {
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
		openPosition(spine, page, 0);
	}

	/**
	 * As above for a place saved when its spine had total pages (0: unknown); the page is scaled to
	 * the spine's page count now, which depends on the font size.
	 */
	protected void openPosition(int spine, int page, int total) {
		if (!loaded || spine < 0 || spine >= totalSpine) {
			return;
		}
		if (total > 0) {
			epubview.gotoPosition(spine, Math.max(page, 0), total);
		} else {
			epubview.showSpine(spine, Math.max(page, 0));
		}
	}

	/**
	 * Fraction read, 0 to 1: whole spines before the current one plus the share of the current
	 * spine up to and including the current page. For example page 2 of 4 in spine 1 of 4 gives
	 * (1 + 3/4) / 4 = 0.4375.
	 */
	private float getReadFraction() {
		if (totalSpine <= 0) {
			return 0;
		}
		float inSpine = pageCount <= 0 ? 0 : (float) (currentPage + 1) / pageCount;
		return Math.min(1f, (currentSpine + inSpine) / totalSpine);
	}

	@Override
	protected ShelfBook saveBookRecord(ShelfBook book) {
		// Before the book has loaded the position is unknown, so the stored one is kept.
		if (book != null && loaded) {
			book.setReadingChapter(currentSpine);
			book.setReadingCurrentPage(currentPage);
			book.setReadingTotalPage(pageCount);
			// The shelf shows this value as a percentage ("已读" + value + "%"), two decimals.
			book.setReadingProgress(Math.round(getReadFraction() * 10000) / 100f);
		}
		return book;
	}

	// ---- engine callbacks ----

	@Override
	public void onLoadBookComplete() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				buildSpineTitles();
				// The progress bar's positions run from 0 to total - 1, as initProgressPopuptWindow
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
				if (chapter < 0 || chapter >= totalSpine) {
					chapter = 0;
					page = 0;
				}
				// The saved page is scaled to the chapter's page count now (the font may differ).
				openPosition(chapter, page, book.getReadingTotalPage());
			}
		});
	}

	@Override
	public void onPageChanged(final int index, final int count) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentPage = index;
				pageCount = count;
				setReadPercent(getReadFraction());
				updateProgressValue(currentSpine);
				updateMarkIcon();
			}
		});
	}

	@Override
	public void onSpineChanged(final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentSpine = index;
				setReadChaptername(getSpineTitle(index));
				updateProgressValue(currentSpine);
			}
		});
	}

	/**
	 * A tap on plain text: closes an open tool first; otherwise the left third turns back, the
	 * right third turns forward and the middle shows the toolbar. x is in view pixels.
	 */
	@Override
	public void onNoneClick(final float x, final float y) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isShowContentTool) {
					hideContentTool();
				} else if (isVisiblity()) {
					hideToolView();
				} else {
					int width = epubview.getWidth();
					if (x < width / 3) {
						upPage();
					} else if (x > width * 2 / 3) {
						nextPage();
					} else {
						showToolView();
					}
				}
			}
		});
	}

	@Override
	public void onSelectTextClick(final String text, final float x, final float y) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				selectedNoteId = null;
				showContentTool(new Point((int) x, (int) y), true);
			}
		});
	}

	@Override
	public void onEditNoteClick(final String markId, final float x, final float y) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				selectedNoteId = markId;
				showContentTool(new Point((int) x, (int) y), false);
			}
		});
	}

	@Override
	public void onClickAnnotation(final String uuid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editNote(uuid);
			}
		});
	}

	@Override
	public void onHrefClick(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openPosition(findSpineByHref(url), 0);
			}
		});
	}

	@Override
	public void onImageClick(String url) {
	}

	/**
	 * The selection asked for by a tool button: copied, shared, searched for, or a new note for it
	 * goes to the note editor.
	 */
	@Override
	public void onGotHighlightText(final HighlightSelectionText selectText) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int tool = pendingTool;
				pendingTool = 0;
				if (selectText == null) {
					return;
				}
				if (tool == R.id.tv_reading_tool_copy) {
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setPrimaryClip(ClipData.newPlainText("text", selectText.text));
					Toast.makeText(RMWebReadingActivity.this, "已复制", Toast.LENGTH_SHORT).show();
					return;
				} else if (tool == R.id.tv_reading_tool_share) {
					String imagePath = SaveResourceImgToSDCardUtil.getInstance(RMWebReadingActivity.this).saveBitmap(R.mipmap.share, "icon.png");
					ShareUtil.showShare(RMWebReadingActivity.this, selectText.text, imagePath, false, book.getShareUrl());
					return;
				} else if (tool == R.id.tv_reading_tool_search) {
					startSearch(selectText.text);
					return;
				} else if (tool != R.id.tv_reading_tool_note) {
					return;
				}
				RMReadingNote note = container.createNote(selectText);
				note.createDate = now();
				container.clearSelection();
				Intent in = new Intent(RMWebReadingActivity.this, EpubReadingNoteActivity.class);
				in.putExtra(EpubReadingNoteActivity.INTENT_KEY_TYPE, EpubReadingNoteActivity.INTENT_TYPE_VALUE_ADD);
				in.putExtra(EpubReadingNoteActivity.INTENT_KEY_CONTENT, note);
				startActivityForResult(in, REQUEST_NOTE);
			}
		});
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
		if (container.deleteCurrentMark()) {
			HideMark();
			Toast.makeText(this, "删除书签成功", Toast.LENGTH_SHORT).show();
		} else if (container.addMark() != null) {
			ShowMark();
			Toast.makeText(this, "添加书签成功", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFontSize(RMEPUBView docView, String fontSize) {
		// The new size is already stored in ReadingSetting.
		docView.setWebViewFontSize(ReadingSetting.sharedInstance().getFontSize(), true);
	}

	@Override
	public void onFontSpacing(RMEPUBView docView, int fontSpacing) {
		docView.setWebViewLineSpace(fontSpacing, true);
	}

	@Override
	public void onMoreTheme(RMEPUBView docView, String theme) {
		docView.setWebViewFontColor(ReadingSetting.sharedInstance().getTheme().fontWebColor, true);
	}

	@Override
	public void onBrightnessNightMode(RMEPUBView docView, boolean isNight) {
		docView.setWebViewFontColor(ReadingSetting.sharedInstance().getTheme().fontWebColor, true);
	}

	@Override
	public void onProgressChangePosition(RMEPUBView docView, int position) {
		openPosition(position, 0);
	}

	@Override
	public void onProgressPrevChapter(RMEPUBView docView) {
		openPosition(currentSpine - 1, 0);
	}

	@Override
	public void onProgressNextChapter(RMEPUBView docView) {
		openPosition(currentSpine + 1, 0);
	}

	/**
	 * The menu returns the spine under RMWebReadingMenuActivity.KEY_RESULT_DIR and the page in it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_MENU) {
			hideToolView();
			if (resultCode == RESULT_OK && data != null) {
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

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
	}

	/**
	 * Title of each spine: a TXT spine's own name; for EPUB the first table-of-contents entry that
	 * points into the spine, or else the title of the nearest earlier spine that has one.
	 */
	private void buildSpineTitles() {
		IRMObejctInterface object = RMReadController.GLOBAL_DATA.object;
		totalSpine = getSpineCount(object);
		spineTitles = new String[totalSpine];
		if (object instanceof RMTXTObject) {
			RMTXTObject txt = (RMTXTObject) object;
			for (int i = 0; i < totalSpine; i++) {
				spineTitles[i] = txt.getSpineName(i);
			}
		} else if (object instanceof RMEPUBObject) {
			List<RMEPUBNCXNavPoint> points = ((RMEPUBObject) object).getNcxManager().getNav().getNavPoints();
			if (points != null) {
				for (RMEPUBNCXNavPoint p : points) {
					int spine = findSpineByHref(p.getSrc());
					if (spine >= 0 && spineTitles[spine] == null) {
						spineTitles[spine] = p.getText();
					}
				}
			}
			for (int i = 1; i < totalSpine; i++) {
				if (spineTitles[i] == null) {
					spineTitles[i] = spineTitles[i - 1];
				}
			}
		}
	}

	private String getSpineTitle(int spine) {
		if (spineTitles != null && spine >= 0 && spine < spineTitles.length && spineTitles[spine] != null) {
			return spineTitles[spine];
		}
		return book.getBookName();
	}

	private static int getSpineCount(IRMObejctInterface object) {
		if (object instanceof RMTXTObject) {
			return ((RMTXTObject) object).getTotalSpine();
		} else if (object instanceof RMEPUBObject) {
			return ((RMEPUBObject) object).getOpfManager().getSpine().getList().size();
		}
		return 0;
	}

	/**
	 * Spine index of an EPUB link (a table-of-contents src or an href in the text), or -1. The
	 * #fragment and leading "./" or "../" are dropped, then the link is matched against the end of
	 * each spine's file path: "Text/ch2.xhtml#p3" finds the spine whose file is
	 * "OEBPS/Text/ch2.xhtml".
	 */
	public static int findSpineByHref(String href) {
		IRMObejctInterface object = RMReadController.GLOBAL_DATA.object;
		if (href == null || !(object instanceof RMEPUBObject)) {
			return -1;
		}
		int hash = href.indexOf('#');
		if (hash >= 0) {
			href = href.substring(0, hash);
		}
		while (href.startsWith("./") || href.startsWith("../")) {
			href = href.substring(href.indexOf('/') + 1);
		}
		if (href.length() == 0) {
			return -1;
		}
		RMEPUBObject epub = (RMEPUBObject) object;
		int total = getSpineCount(object);
		for (int i = 0; i < total; i++) {
			String file = epub.getSpineFile(i);
			if (file != null && (file.equals(href) || file.endsWith("/" + href))) {
				return i;
			}
		}
		return -1;
	}
}
