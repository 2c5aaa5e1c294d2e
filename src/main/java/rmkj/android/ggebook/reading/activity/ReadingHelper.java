/*
 * Opens the reader screen that matches a shelf book's file type. startReading first checks that
 * the book's local file exists and shows a toast if it does not. readBook then picks the EPUB, TXT
 * or PDF reader from the type string and starts it for a result, passing the book under
 * "activity_book_key". The helper also holds a DRMChecker and acts as its listener.
 */
package rmkj.android.ggebook.reading.activity;

import android.app.Activity;
import android.content.Intent;

import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.Util;

import rmkj.android.ggebook.reading.DRMChecker;
import rmkj.lib.utils.RMFileUtil;

public class ReadingHelper implements DRMChecker.DRMCheckerListener {
	private static final String BOOK_NOTEXIST_STRING = "书籍文件不存在,请删除书籍";
	private DRMChecker drmChecker = new DRMChecker(this);

	Activity activity;

	public ReadingHelper(Activity owner) {
		activity = owner;
	}

	public void startReading(ShelfBook book) {

		// A missing file stops here with a toast, so readBook is only reached for books whose file
		// is on disk.
		if (!RMFileUtil.isFileExist(book.getBookLocalPath())) {
			Util.showToast(activity, BOOK_NOTEXIST_STRING);
			return;
		}
		readBook(book);

	}

	private void beginReadingAfterCheckValid(ShelfBook book) {
		if (book.getBookLocalPath() == null) {
			if (drmChecker.checkFile(book)) {
				drmChecker.startDecrypt(book);
			}
		} else {
			readBook(book);
		}

	}

	private void readBook(ShelfBook book) {
		// The null check comes before any equals call. The string match is case-sensitive, so
		// "EPUB" falls through to the unknown-type toast.
		if (book.getBookFileType() == null) {
			Util.showToast(activity, "无法获取书籍类型");
		} else if (book.getBookFileType().equals("epub")) {
			Intent intent = new Intent(activity, EpubReadingActivity.class);
			intent.putExtra("activity_book_key", book);
			// All three readers use request code 257, so the caller's result handler cannot tell
			// them apart by the code alone.
			activity.startActivityForResult(intent, 257);
		} else if (book.getBookFileType().equals("txt")) {
			Intent intent = new Intent(activity, TxtReadingActivity.class);
			intent.putExtra("activity_book_key", book);
			activity.startActivityForResult(intent, 257);
		} else if (book.getBookFileType().equals("pdf")) {
			Intent intent = new Intent(activity, PDFReadingActivity.class);
			intent.putExtra("activity_book_key", book);
			activity.startActivityForResult(intent, 257);
		} else {
			Util.showToast(activity, "无法识别书籍类型");
		}
	}

	@Override
	public void onDecryptBegin(DRMChecker sender) {
	}

	@Override
	public void onDecryptDone(DRMChecker sender) {
	}

	@Override
	public void onDecryptError(DRMChecker sender, String errorMessage) {
	}
}
