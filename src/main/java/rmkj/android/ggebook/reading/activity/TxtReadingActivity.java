/*
 * Opens plain-text books in the same web-based reader used for EPUB. getDocumentView builds an
 * RMEPUBView and an RMReadController for the book's local file and the current user. It registers
 * this activity and the selection listener for its events, then loads the text with a per-book
 * cache directory. The menu button opens TxtReadingMenuActivity for a result, passing the book.
 */
package rmkj.android.ggebook.reading.activity;

import android.content.Intent;
import android.os.Bundle;

import founder.com.xm.util.FileSystem;
import founder.com.xm.util.UserManager;

import rmkj.lib.read.RMReadController;
import rmkj.lib.read.view.RMEPUBView;

public class TxtReadingActivity extends RMWebReadingActivity {

	@Override
	public RMEPUBView getDocumentView(Bundle savedInstanceState) {
		epubview = new RMEPUBView(this);
		container = new RMReadController(epubview, book.getBookLocalPath(), UserManager.currentUserInfo.getUserId());
		container.setOnJSClick(this);
		container.setOnPageChangeListener(this);
		container.setOnSpineChangedListener(this);
		container.setOnSelectionListener(selectionListener);
		// The listeners are attached before loadTxt is called.
		container.loadTxt(book.getBookLocalPath(), FileSystem.sharedInstance().getBookContentCachesDir(book), this);
		return epubview;
	}

	@Override
	public void onClickMenu() {
		Intent in = new Intent(TxtReadingActivity.this, TxtReadingMenuActivity.class);
		// A book with no stored author takes the author the view reports, so the menu can show it.
		if (book.getBookAuthor() == null)
			book.setBookAuthor(epubview.getBookAuthor());
		in.putExtra("activity_book_key", book);
		startActivityForResult(in, REQUEST_MENU);
	}

}
