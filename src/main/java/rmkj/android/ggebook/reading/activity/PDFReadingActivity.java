package rmkj.android.ggebook.reading.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.UserManager;

import java.util.List;

import mupdf.MuPDFCore;
import mupdf.OutlineActivityData;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.android.ggebook.reading.adapter.DocumentMenuAdapter;
import rmkj.android.ggebook.reading.bean.MenuDirBean;
import rmkj.android.ggebook.reading.data.MenuChapterData;
import rmkj.android.ggebook.reading.data.ReadingSetting;
import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingMark;

/**
 * PDF reader: one page at a time, drawn by MuPDFCore to fit the reading area. Taps on the left and
 * right thirds turn pages, a tap in the middle shows the toolbar; the menu lists the PDF's outline
 * (through OutlineActivityData and MenuChapterData.getPDFDirList). Positions are pages, 0 to
 * count - 1. Search, line spacing, night mode and themes are hidden for PDF by the layout base.
 */
public class PDFReadingActivity extends ReadingBaseActivity<ImageView> {

	private ShelfBook book;
	private MuPDFCore core;
	private ImageView pageView;
	private Bitmap pageBitmap;
	private RMReadingManager marks;
	private int currentPage = 0;
	private int pageCount = 0;
	private AlertDialog outlineDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getDocumentView runs inside super.onCreate and opens the book.
		book = getBookBean();
		super.onCreate(savedInstanceState);
		applyReadingSetting(ReadingSetting.sharedInstance());
		// core is null when the file could not be opened (getDocumentView caught the failure). The
		// screen then closes.
		if (core == null) {
			showMessage("书籍打开失败");
			finish();
			return;
		}
		// The progress bar's positions run from 0 to count - 1, as initProgressPopupWindow sets them.
		updateProgressTotal(pageCount - 1);
		int page = book.getReadingCurrentPage();
		// A stored page outside this document opens page 0.
		showPage(page >= 0 && page < pageCount ? page : 0);
	}

	@Override
	public ImageView getDocumentView(Bundle savedInstanceState) {
		pageView = new ImageView(this);
		pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		try {
			core = new MuPDFCore(this, book.getBookLocalPath());
			pageCount = core.countPages();
			// The outline is what MenuChapterData.getPDFDirList reads.
			OutlineActivityData.get().items = core.getOutline();
			// Created only once the document has opened. If opening fails first, marks stays null
			// and findCurrentMark returns null.
			marks = new RMReadingManager(this, book.getBookLocalPath(), UserManager.currentUserInfo.getUserId());
		} catch (Exception e) {
			e.printStackTrace();
			core = null;
			// Clearing the shared outline keeps the menu from listing entries of a book opened
			// earlier.
			OutlineActivityData.get().items = null;
		}
		final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector follow the gesture and report the tap.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onPageTap(e.getX());
				return true;
			}
		});
		pageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		// The page is drawn again at the area's size once it is known or changes.
		pageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
					drawPage();
				}
			}
		});
		return pageView;
	}

	/**
	 * The left third turns back, the right third forward, the middle shows the toolbar; with the
	 * toolbar shown a tap hides it.
	 */
	private void onPageTap(float x) {
		if (isToolViewVisible()) {
			hideToolView();
			return;
		}
		turnPageOrShowTools(x, pageView.getWidth());
	}

	private void showPage(int page) {
		// Without a document, or for a page out of range, the call does nothing: the page,
		// progress and mark icon stay as they were.
		if (core == null || page < 0 || page >= pageCount) {
			return;
		}
		currentPage = page;
		drawPage();
		updateProgressValue(currentPage);
		// The shown page counts as read: index 2 of 8 reads as 3 of 8.
		setReadPercent(currentPage + 1, pageCount);
		if (findCurrentMark() != null) {
			ShowMark();
		} else {
			HideMark();
		}
	}

	/**
	 * Draws the current page as large as fits the view, keeping its proportions; before the view
	 * is laid out the page's own size in points is used.
	 */
	private void drawPage() {
		if (core == null || pageView == null) {
			return;
		}
		PointF size = core.getPageSize(currentPage);
		int w = pageView.getWidth();
		int h = pageView.getHeight();
		// A 612 by 792 point page in a 1080 by 1920 view scales by min(1.765, 2.424) = 1.765,
		// giving a 1080 by 1398 bitmap.
		float scale = (w > 0 && h > 0) ? Math.min(w / size.x, h / size.y) : 1f;
		Bitmap old = pageBitmap;
		pageBitmap = core.drawPage(currentPage, Math.round(size.x * scale), Math.round(size.y * scale));
		pageView.setImageBitmap(pageBitmap);
		// The old bitmap is recycled only after the view holds the new one, so the view never
		// draws a recycled bitmap.
		if (old != null) {
			old.recycle();
		}
	}

	@Override
	protected void onDestroy() {
		if (outlineDialog != null) {
			outlineDialog.dismiss();
		}
		if (core != null) {
			core.onDestroy();
		}
		// Cleared so a later menu does not show this closed book's outline.
		OutlineActivityData.get().items = null;
		freeDocView();
		super.onDestroy();
	}

	@Override
	public BookConfig.DOC_TYPE getDocType() {
		return BookConfig.DOC_TYPE.PDF;
	}

	@Override
	protected int getCurrentPosition() {
		return currentPage;
	}

	@Override
	protected int getTotalPosition() {
		// At least 1, so the progress total (this minus 1) is never negative.
		return Math.max(pageCount, 1);
	}

	@Override
	protected boolean hasNextPage() {
		return currentPage + 1 < pageCount;
	}

	@Override
	protected void nextPage() {
		if (hasNextPage()) {
			showPage(currentPage + 1);
		}
	}

	@Override
	protected void upPage() {
		if (currentPage > 0) {
			showPage(currentPage - 1);
		}
	}

	/**
	 * Page 3 of 8 is stored as current page 2, total 8, progress 37.5 (percent).
	 */
	@Override
	protected ShelfBook saveBookRecord(ShelfBook book) {
		// Without a document, or with no pages, the stored record is left as it was.
		if (book != null && core != null && pageCount > 0) {
			book.setReadingChapter(0);
			book.setReadingCurrentPage(currentPage);
			book.setReadingTotalPage(pageCount);
			// Hundredths of a percent are rounded: page 1 of 3 gives round(3333.3) / 100 = 33.33.
			book.setReadingProgress(Math.round((currentPage + 1) * 10000f / pageCount) / 100f);
		}
		return book;
	}

	@Override
	public void onClickFinish() {
		finish();
	}

	/**
	 * The contents: the PDF's outline in a list; an entry opens its page. An outline-less PDF
	 * shows "没有数据", as the reading menu does for an empty list.
	 */
	@Override
	public void onClickMenu() {
		hideToolView();
		List<MenuDirBean> items = MenuChapterData.getPDFDirList();
		if (items.isEmpty()) {
			showMessage("没有数据");
			return;
		}
		DocumentMenuAdapter adapter = new DocumentMenuAdapter(this, items);
		adapter.setOnClickListener(new DocumentMenuAdapter.OnItemClickListener() {
			@Override
			public void onClick(View view, int position, List<MenuDirBean> lists) {
				// outlineDialog is assigned below before the dialog is shown, so it is set by the
				// time an entry is tapped.
				outlineDialog.dismiss();
				// showPage ignores an outline page outside the document.
				showPage(lists.get(position).getPage());
			}
		});
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
		// A new dialog is built each time. onDestroy dismisses only the latest one.
		outlineDialog = new AlertDialog.Builder(this).setTitle(book.getBookName()).setView(list).create();
		outlineDialog.show();
	}

	@Override
	public void onClickSearch() {
	}

	/**
	 * Adds a bookmark for the current page (its spine is the page index), or removes it when the
	 * page already has one.
	 */
	@Override
	public void onClickMark() {
		if (core == null) {
			return;
		}
		RMReadingMark mark = findCurrentMark();
		if (mark != null) {
			marks.deleteMark(mark.id);
			HideMark();
			showMessage("删除书签成功");
		} else {
			mark = new RMReadingMark();
			mark.spine = currentPage;
			mark.content = book.getBookName();
			marks.addMark(mark);
			ShowMark();
			showMessage("添加书签成功");
		}
	}

	/** A page's bookmark has the page as its spine, page 0 of 1. */
	private RMReadingMark findCurrentMark() {
		// Null until the reading manager exists.
		return marks == null ? null : marks.findMark(currentPage, 0, 1);
	}

	// The page is drawn as the PDF lays it out: font size, spacing, theme and night mode do not
	// apply to it.

	@Override
	public void onFontSize(ImageView docView, String fontSize) {
	}

	@Override
	public void onFontSpacing(ImageView docView, int fontSpacing) {
	}

	@Override
	public void onMoreTheme(ImageView docView, String theme) {
	}

	@Override
	public void onBrightnessNightMode(ImageView docView, boolean isNight) {
	}

	@Override
	public void onProgressChangePosition(ImageView docView, int position) {
		showPage(position);
	}

	@Override
	public void onProgressPrevChapter(ImageView docView) {
		upPage();
	}

	@Override
	public void onProgressNextChapter(ImageView docView) {
		nextPage();
	}
}
