package rmkj.android.ggebook.reading.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import founder.com.xm.R;
import founder.com.xm.entities.ShelfBook;

import java.util.List;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.android.ggebook.reading.adapter.DocumentBookmarkAdapter;
import rmkj.android.ggebook.reading.adapter.DocumentNoteAdapter;
import rmkj.android.ggebook.reading.bean.MenuDirBean;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.db.RMReadingMark;
import rmkj.lib.read.db.RMReadingNote;
import rmkj.lib.read.epub.entity.RMEPUBObject;
import rmkj.lib.read.itf.IRMObejctInterface;

/**
 * Menu screen of the EPUB and TXT readers (contents, bookmarks, notes). Choosing an entry ends the
 * screen with RESULT_OK and the place to open: the spine under KEY_RESULT_DIR, the page in it under
 * KEY_RESULT_PAGE_IN_SPINE and, for notes, the page count the note was made with under
 * KEY_RESULT_TOTAL_IN_SPINE. Subclasses supply the contents adapter.
 */
public abstract class RMWebReadingMenuActivity extends ReadingMenuBaseActivity implements DocumentNoteAdapter.OnNoteGo {

	public static final String KEY_RESULT_PAGE_IN_SPINE = "pageInSpine";
	public static final String KEY_RESULT_TOTAL_IN_SPINE = "totalInSpine";

	private ShelfBook book;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getDocType runs inside super.onCreate and reads the book.
		book = (ShelfBook) getIntent().getParcelableExtra("activity_book_key");
		super.onCreate(savedInstanceState);
		// ReadingMenuBaseActivity wires only the note tab; the bookmark tab is wired here.
		findViewById(R.id.reading_menu_tv_bookmark).setOnClickListener(this);
		if (book != null) {
			setBookName(book.getBookName());
			setBookAuthor(book.getBookAuthor());
		}
	}

	@Override
	public BookConfig.DOC_TYPE getDocType() {
		// This is the reader's own rule, so a null book also counts as EPUB.
		return RMWebReadingActivity.docType(book);
	}

	/**
	 * The key is the book's local path, the same key the reading controller opens the book's
	 * notes and bookmarks with.
	 */
	@Override
	protected DocumentBookmarkAdapter getBookMarkAdapter() {
		return new DocumentBookmarkAdapter(this, book == null ? null : book.getBookLocalPath());
	}

	@Override
	protected DocumentNoteAdapter getNoteAdapter() {
		return new DocumentNoteAdapter(this, this);
	}

	/**
	 * An EPUB entry leads to the spine its link points into; a TXT entry is the spine of the same
	 * index. An EPUB link that matches no spine does nothing.
	 */
	@Override
	public void onDirItemClick(View view, int index, List<MenuDirBean> epubDirs) {
		int spine;
		if (getDocType() == BookConfig.DOC_TYPE.EPUB) {
			IRMObejctInterface object = RMReadController.GLOBAL_DATA.object;
			// The entry's anchor is matched in the book the reader opened, taken from GLOBAL_DATA.
			// Without an EPUB object nothing opens.
			spine = object instanceof RMEPUBObject
					? ((RMEPUBObject) object).getSpineIndexForSrc(epubDirs.get(index).getAnchor()) : -1;
		} else {
			// For TXT, the contents list one entry per spine, in order.
			spine = index;
		}
		if (spine >= 0) {
			// Page 0 with total 0 opens the spine's first page, unscaled.
			returnPosition(spine, 0, 0);
		}
	}

	@Override
	public void onBookMarkItemClick(int index, List<RMReadingMark> marks) {
		RMReadingMark mark = marks.get(index);
		// The page count saved with the mark is returned so the reader can scale the page to the
		// current layout.
		returnPosition(mark.spine, mark.pageInSpine, mark.totalInSpine);
	}

	@Override
	public void onNoteItemClick(int index, List<RMReadingNote> notes) {
		RMReadingNote note = notes.get(index);
		goNote(note.spine, note.pageInSpine, note.totalInSpine);
	}

	@Override
	public void goNote(int spine, int page, int total) {
		returnPosition(spine, page, total);
	}

	private void returnPosition(int spine, int page, int total) {
		Intent in = new Intent();
		in.putExtra(KEY_RESULT_DIR, spine);
		in.putExtra(KEY_RESULT_PAGE_IN_SPINE, page);
		in.putExtra(KEY_RESULT_TOTAL_IN_SPINE, total);
		// The result is set before finish so it reaches the reader's onActivityResult.
		setResult(RESULT_OK, in);
		finish();
	}
}
