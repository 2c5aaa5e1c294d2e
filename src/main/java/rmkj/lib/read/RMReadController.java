package rmkj.lib.read;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingMark;
import rmkj.lib.read.db.RMReadingNote;
import rmkj.lib.read.epub.entity.RMEPUBResourceProvider;
import rmkj.lib.read.epub.entity.RMEPUBZipObject;
import rmkj.lib.read.global.RMFileType;
import rmkj.lib.read.itf.IRMObejctInterface;
import rmkj.lib.read.itf.OnRMEPUBJSOnClickListener;
import rmkj.lib.read.itf.OnRMEPUBLoaderListener;
import rmkj.lib.read.itf.OnRMEPUBSelectionListener;
import rmkj.lib.read.itf.OnRMPageChangeListener;
import rmkj.lib.read.itf.OnRMSpineChangedListener;
import rmkj.lib.read.js.entity.HighlightSelectionText;
import rmkj.lib.read.txt.entry.RMTXTObject;
import rmkj.lib.read.util.LogUtil;
import rmkj.lib.read.view.RMEPUBView;

/**
 * Opens one book (EPUB or TXT) into an RMEPUBView, publishes it in GLOBAL_DATA for the reader's
 * other screens, and keeps its bookmarks and notes (per book path and user).
 */
public class RMReadController {

	/** The open book, shared by the reader's screens (menu, notes, search). */
	public static class GLOBAL_DATA {
		public static RMFileType FILE_TYPE;
		public static String BOOK_PATH;
		public static RMReadingManager dbManager;
		/** The reader's ShelfBook; set by the reading activity. */
		public static Object BOOK_INFO;
		public static IRMObejctInterface object;
	}

	private static final int MARK_TEXT_LENGTH = 60;

	private final RMEPUBView view;
	private final String bookPath;
	private final RMReadingManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean released;

	/**
	 * bookPath and userId key the bookmarks and notes; the manager becomes GLOBAL_DATA.dbManager.
	 */
	public RMReadController(RMEPUBView view, String bookPath, String userId) {
		this.view = view;
		this.bookPath = bookPath;
		// One manager per controller. GLOBAL_DATA.dbManager always holds the manager of the most
		// recently built controller.
		this.manager = new RMReadingManager(view.getContext(), bookPath, userId);
		GLOBAL_DATA.dbManager = manager;
	}

	public void setOnJSClick(OnRMEPUBJSOnClickListener listener) {
		view.setOnJSClickListener(listener);
	}

	public void setOnPageChangeListener(OnRMPageChangeListener listener) {
		view.setOnPageChangeListener(listener);
	}

	public void setOnSpineChangedListener(OnRMSpineChangedListener listener) {
		view.setOnSpineChangedListener(listener);
	}

	public void setOnSelectionListener(OnRMEPUBSelectionListener listener) {
		view.setOnSelectionListener(listener);
	}

	/**
	 * Opens the EPUB (a zip, or its installed RZP form) at path. A path that is not a file (the
	 * trial's download URL) falls back to the book path given to the constructor, where the
	 * trial copy is stored. When the book is usable, listener.onLoadBookComplete() is called from
	 * the main loop; if it has not moved anywhere, the first chapter is shown then. A book that
	 * can't be read is logged and stays closed (no callback).
	 */
	public void loadEpubRzp(String path, OnRMEPUBLoaderListener listener) {
		if (path == null || !new File(path).isFile()) {
			path = bookPath;
		}
		GLOBAL_DATA.BOOK_PATH = path;
		GLOBAL_DATA.FILE_TYPE = RMFileType.EPUB_RZP;
		// object stays null until open succeeds, so the other screens see no book while this one
		// loads or after it fails.
		GLOBAL_DATA.object = null;
		try {
			RMEPUBZipObject book = new RMEPUBZipObject();
			book.load(new RMEPUBResourceProvider());
			open(book, path, listener);
		} catch (Exception e) {
			LogUtil.e(this, "EPUB not opened: " + path + ": " + e);
		}
	}

	/**
	 * Opens the TXT book at txtPath; its chapters are written as HTML under cacheDir. Completion as
	 * for loadEpubRzp.
	 */
	public void loadTxt(String txtPath, String cacheDir, OnRMEPUBLoaderListener listener) {
		GLOBAL_DATA.BOOK_PATH = txtPath;
		GLOBAL_DATA.FILE_TYPE = RMFileType.TXT;
		GLOBAL_DATA.object = null;
		try {
			RMTXTObject book = new RMTXTObject(txtPath, cacheDir);
			book.load();
			open(book, txtPath, listener);
		} catch (Exception e) {
			LogUtil.e(this, "TXT not opened: " + txtPath + ": " + e);
		}
	}

	private void open(IRMObejctInterface book, String path, final OnRMEPUBLoaderListener listener) throws java.io.IOException {
		GLOBAL_DATA.object = book;
		view.init(book, path, path);
		view.setNotes(manager.getNotes());
		// Posted to the main looper, so the listener runs on the main thread after the load call
		// has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The reader may have closed between posting and running. Nothing is called then.
				if (released) {
					return;
				}
				if (listener != null) {
					listener.onLoadBookComplete();
				}
				// A listener that moved to a saved place leaves a spine of 0 or more, and that
				// place is kept.
				if (view.getCurrentSpine() < 0) {
					view.showSpine(0, 0);
				}
			}
		});
	}

	/** Stops callbacks to the listeners (the reader is closing). */
	public void release() {
		// Set first: a load posted earlier checks this flag and does nothing.
		released = true;
		view.setOnJSClickListener(null);
		view.setOnPageChangeListener(null);
		view.setOnSpineChangedListener(null);
		view.setOnSelectionListener(null);
	}

	// ---------------------------------------------------------------- bookmarks

	/** The bookmark on the shown page, or null. */
	public RMReadingMark getCurrentMark() {
		// No chapter shown (spine below 0) or not laid out yet (0 pages) means there is no page to
		// match.
		if (view.getCurrentSpine() < 0 || view.getPageCount() == 0) {
			return null;
		}
		return manager.findMark(view.getCurrentSpine(), view.getCurrentPage(), view.getPageCount());
	}

	/** Bookmarks the shown page (once); null while no page is shown. */
	public RMReadingMark addMark() {
		if (view.getCurrentSpine() < 0 || view.getPageCount() == 0) {
			return null;
		}
		// Reuses the mark already on this page, so marking twice stores one row.
		RMReadingMark mark = getCurrentMark();
		if (mark != null) {
			return mark;
		}
		mark = new RMReadingMark();
		mark.spine = view.getCurrentSpine();
		mark.pageInSpine = view.getCurrentPage();
		// The page count is stored with the page, so findMark can place the mark again after a
		// re-layout changes the count.
		mark.totalInSpine = view.getPageCount();
		mark.content = view.getPageText(MARK_TEXT_LENGTH);
		// A page with no text is labelled by its chapter name instead.
		if (mark.content.length() == 0) {
			mark.content = view.getObject().getSpineName(mark.spine);
		}
		manager.addMark(mark);
		return mark;
	}

	/** Removes the shown page's bookmark; false when it had none. */
	public boolean deleteCurrentMark() {
		RMReadingMark mark = getCurrentMark();
		return mark != null && manager.deleteMark(mark.id);
	}

	// ---------------------------------------------------------------- notes

	/** Asks the page for its selection; it arrives at OnRMEPUBJSOnClickListener.onGotHighlightText. */
	public void requestSelectionText() {
		view.requestSelectionText();
	}

	public void clearSelection() {
		view.clearSelection();
	}

	/** A note (not saved yet) for the selection. */
	public RMReadingNote createNote(HighlightSelectionText selection) {
		// Not stored until passed to RMReadingManager.addNote, which fills noteID and createDate
		// when they are null.
		RMReadingNote note = new RMReadingNote();
		note.selectText = selection.text;
		note.startOffset = selection.startOffset;
		note.endOffset = selection.endOffset;
		note.spine = selection.spine;
		note.pageInSpine = selection.pageInSpine;
		note.totalInSpine = selection.totalInSpine;
		return note;
	}

	public boolean deleteNote(String noteId) {
		boolean ok = manager.deleteNote(noteId);
		// The page is refreshed even when nothing was deleted.
		refreshNotes();
		return ok;
	}

	/** Marks the stored notes in the page again (after a note was added or removed elsewhere). */
	public void refreshNotes() {
		view.setNotes(manager.getNotes());
	}
}
