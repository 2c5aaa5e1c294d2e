/*
 * Provides the common behaviour of the reading screens around one ShelfBook. Before the layout
 * base class runs onCreate, the book is taken from the "activity_book_key" extra and handed to it.
 * On finish the subclass's saveBookRecord returns the book with its current progress. Unless it is
 * a trial book, the chapter, page, progress and total-page fields are written to the book's row
 * and to the current user's RelationTable row. The book is then sent back to the caller as the
 * activity result.
 */
package rmkj.android.ggebook.reading.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import founder.com.xm.entities.RelationTable;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.UserManager;

public abstract class ReadingBaseActivity<V extends android.view.View> extends ReadingLayoutBaseActivity<V> {
	private final String TAG = "ReadingViewBaseActivity";
	private final int ID_SUBMIT_COMMENT = 0xA3;// 评论提交消息
	private final int ID_COMMENT_LSIT = 0xA6;// 相应的评论列表
	private ShelfBook book;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The book is loaded and passed to setShelfBook before super.onCreate runs, and
		// setBookName only after it.
		book = getBookBean();
		setShelfBook(book);
		super.onCreate(savedInstanceState);
		// The header that shows the book's name is built by super.onCreate.
		setBookName(book);
	}

	@Override
	public void onCommentCommit(String commentText) {
		if (commentText != null && commentText.trim().length() == 0)
			return;
	}

	@Override
	protected boolean isShowComment() {
		// Comments are offered only for books that are not local; a null book here throws.
		return !book.isLocal();
	}

	@Override
	public void loadCommentData() {
	}

	protected ShelfBook getBookBean() {
		// The extra is read only while the field is still null, and the result is cached in the
		// field for later calls.
		if (book == null) {
			book = (ShelfBook) getIntent().getParcelableExtra("activity_book_key");
			if (book == null)
				Log.e("yang", "book is null");
		}
		return book;
	}

	@Override
	public void finish() {
		// The subclass supplies the book with its latest reading position; a null return skips
		// both the database writes and the result intent.
		book = saveBookRecord(book);
		if (book != null) {
			if (!book.isTryBuy()) {
				try {
					DbUtils db = DbUtils.create(getApplicationContext());

					// Matches on both the book id and the logged-in user's id and takes only the
					// first matching row.
					RelationTable rel = (RelationTable) db.findFirst(Selector.from(RelationTable.class)
							.where("bookId", "=", book.getBookId())
							.and("userId", "=", UserManager.currentUserInfo.getUserId()));

					if (rel != null) {
						rel.setReadingChapter(book.getReadingChapter());
						rel.setReadingCurrentPage(book.getReadingCurrentPage());
						rel.setReadingProgress(book.getReadingProgress());
						rel.setReadingTotalPage(book.getReadingTotalPage());
						// Only the four progress columns are written, so the row's other columns
						// keep their stored values.
						db.update(rel, "readingChapter", "readingCurrentPage", "readingProgress", "readingTotalPage");
					}

					// The book's own row is updated even when no matching relation row exists.
					db.update(book, "readingChapter", "readingCurrentPage", "readingProgress", "readingTotalPage");

				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			Intent in = new Intent();
			// Uses the same key that ReadingHelper uses to send the book in, so the caller gets
			// the updated progress back.
			in.putExtra("activity_book_key", book);
			setResult(RESULT_OK, in);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected abstract ShelfBook saveBookRecord(ShelfBook book);
}
