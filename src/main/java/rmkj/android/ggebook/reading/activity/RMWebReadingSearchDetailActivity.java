/*
 * Shows one search hit inside a reading view and lets the user step back and forth between hits.
 * onCreate builds an RMEPUBView in the layout, opens it on the book held in
 * RMReadController.GLOBAL_DATA, and applies the shared reading settings. It then reads the chosen
 * result from the intent, marks its keyword and jumps to that hit's spine and position. The
 * previous and next buttons ask the view for the neighbouring hit.
 */
package rmkj.android.ggebook.reading.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import founder.com.xm.R;
import founder.com.xm.entities.ShelfBook;

import java.io.IOException;

import rmkj.android.ggebook.reading.data.ReadingSetting;
import rmkj.lib.read.RMReadController;
import rmkj.lib.read.search.RMSearchSesultItem;
import rmkj.lib.read.view.RMEPUBView;

public class RMWebReadingSearchDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * 索引
	 */
	public static final String INTENT_KEY_INDEX = "index";
	/**
	 * 查询结果(RMSearchSesultItem)
	 */
	public static final String INTENT_KEY_RESULT = "searchResult";

	private RMEPUBView contentView;
	private RMSearchSesultItem searchResult;

	private LinearLayout llContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reading_search_detail_ac);

		llContent = (LinearLayout) findViewById(R.id.ll_content);
		contentView = new RMEPUBView(this);
		llContent.addView(contentView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Depends on GLOBAL_DATA already holding a ShelfBook; if BOOK_INFO is null, the
		// getBookLocalPath call below throws before the try block can help.
		ShelfBook book = (ShelfBook) RMReadController.GLOBAL_DATA.BOOK_INFO;
		// An IOException closes the screen, which has no book to show.
		try {
			contentView.init(RMReadController.GLOBAL_DATA.object, book.getBookLocalPath(), book.getBookLocalPath());
		} catch (IOException e) {
			e.printStackTrace();
			finish();
			return;
		}

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.tv_prev).setOnClickListener(this);
		findViewById(R.id.tv_next).setOnClickListener(this);

		doApplySetting(ReadingSetting.sharedInstance());

		// Must come before the next line, which reads keyword, spineIndex and indexInSpine from
		// the result it loads.
		getIntentData();
		contentView.setSearchText(searchResult.keyword);
		// The jump to the hit is posted to the view's queue, so it runs after onCreate has
		// returned and at least 100 ms later, not while the view is still being set up.
		contentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				contentView.showSearchItem(searchResult.spineIndex, searchResult.indexInSpine);
			}
		}, 100);
	}

	/**
	 * Copies the current theme's background and font colour, the line spacing and the font size
	 * from ReadingSetting into the view, so the hit is shown the way the reader shows text.
	 */
	protected void doApplySetting(ReadingSetting settings) {
		contentView.setBackgroundColor(settings.getTheme().backgroundColor);
		contentView.setWebViewFontColor(settings.getTheme().fontWebColor, false);
		contentView.setWebViewLineSpace(settings.getLineSpace(), false);
		contentView.setWebViewFontSize(settings.getFontSize(), false);
	}

	protected void getIntentData() {
		searchResult = (RMSearchSesultItem) getIntent().getSerializableExtra(INTENT_KEY_RESULT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_return: {
				finish();
				break;
			}
			case R.id.tv_prev: {
				doPrev();
				break;
			}
			case R.id.tv_next: {
				doNext();
				break;
			}
		}
	}

	protected void doNext() {
		contentView.showNextSearchItem();
	}

	protected void doPrev() {
		contentView.showPrevSearchItem();
	}
}
