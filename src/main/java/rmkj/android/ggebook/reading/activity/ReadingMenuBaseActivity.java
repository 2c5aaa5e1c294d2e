/*
 * Runs the reading menu screen, whose tabs switch one SwipeMenuRecyclerView between a table of
 * contents, bookmarks and notes. Subclasses supply the document type and the three adapters. Each
 * adapter is fetched on the first visit to its tab, kept, and wired so that its item clicks go to
 * onDirItemClick, onBookMarkItemClick or onNoteItemClick. A highlight image slides under the
 * selected tab. PDF documents get two tabs and the others get three. After each tab change a
 * "没有数据" hint is shown when the list has no adapter or no items.
 */
package rmkj.android.ggebook.reading.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tubb.smrv.SwipeMenuRecyclerView;

import founder.com.xm.R;
import founder.com.xm.util.Util;

import java.util.List;

import rmkj.android.ggebook.reading.BookConfig;
import rmkj.android.ggebook.reading.adapter.DocumentBookmarkAdapter;
import rmkj.android.ggebook.reading.adapter.DocumentMenuAdapter;
import rmkj.android.ggebook.reading.adapter.DocumentNoteAdapter;
import rmkj.android.ggebook.reading.bean.MenuDirBean;
import rmkj.android.ggebook.reading.view.OnReadingMenuListener;
import rmkj.lib.read.db.RMReadingMark;
import rmkj.lib.read.db.RMReadingNote;

public abstract class ReadingMenuBaseActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, OnReadingMenuListener {

	/**
	 * One list is shared by all tabs; switching a tab swaps its adapter rather than the view.
	 */
	private SwipeMenuRecyclerView mListView;
	private TextView tvBookName;
	private TextView tvBookAuthor;
	private TextView label, note;
	private TextView directory;
	private TextView tvHint;
	public static final String KEY_RESULT_DIR = "page";
	private ImageView selectbg;

	/**
	 * Width of one tab in the three-tab layout; onTabChange also uses it as the distance the
	 * highlight moves per tab.
	 */
	private int offsetthree;
	/**
	 * Width of one tab in the two-tab PDF layout, for example (1080 - 96) / 2 = 492 px at density
	 * 3.
	 */
	private int offsettwo;
	/**
	 * Holds the clicked tab's view id, not its 0 to 2 position.
	 */
	private int currentTab = 0;
	/**
	 * The highlight's current tab position, 0 to 2; onTabChange changes it only when it builds an
	 * animation.
	 */
	int currentIndex = 0;
	private DocumentMenuAdapter menuAdapter;
	private DocumentBookmarkAdapter bookmarkAdapter;
	private DocumentNoteAdapter noteAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reading_act_menu);


		// One tab is (screen width - 32dp) / 3,
		// for example (1080 - 96) / 3 = 328 px at density 3.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		offsetthree = (screenWidth - Util.dpToPx(this, 32 )) / 3;
		offsettwo = (screenWidth - Util.dpToPx(this, 32 )) / 2;

		// Must follow the width calculation, because initWidget sizes the highlight from
		// offsetthree and offsettwo.
		initWidget(getDocType());
		// Opens the directory tab by calling the click handler directly, which also creates the
		// directory adapter and sets the hint.
		onClick(findViewById(R.id.reading_menu_tv_directory));
	}

	public void setBookAuthor(String author) {
		// Works only after onCreate, since initWidget is what looks up tvBookAuthor.
		tvBookAuthor.setText(author);
	}

	public void setBookName(String name) {
		tvBookName.setText(name);
	}

	/**
	 * 获取文档类型
	 * 
	 * @return 文档类型
	 */
	abstract public BookConfig.DOC_TYPE getDocType();

	/**
	 * 获取为该阅读器准备好的目录adatper
	 * 
	 * @return 目录adatper
	 */
	protected abstract DocumentMenuAdapter getDirAdapter();

	/**
	 * 获取文档书签adapter
	 * 
	 * @return 书签adatper
	 */
	protected abstract DocumentBookmarkAdapter getBookMarkAdapter();

	/**
	 * 获取注释adapter
	 * 
	 * @return 注释adapter
	 */
	protected abstract DocumentNoteAdapter getNoteAdapter();

	/**
	 * Sizes the highlight to one tab of the three-tab layout. For PDF it switches the tab
	 * background, hides the note tab and widens the highlight to half the width.
	 */
	public void initWidget(BookConfig.DOC_TYPE doc_type) {
		findViewById(R.id.mlback).setOnClickListener(this);
		selectbg = (ImageView) findViewById(R.id.selectbg);
		ViewGroup.LayoutParams params = selectbg.getLayoutParams();
		params.width = offsetthree;
		selectbg.setLayoutParams(params);

		mListView = (SwipeMenuRecyclerView) findViewById(R.id.reading_menu_lv_list);
		mListView.setLayoutManager(new LinearLayoutManager(this));

		mListView.setOpenInterpolator(new BounceInterpolator());
		mListView.setCloseInterpolator(new BounceInterpolator());

		mListView.setSwipeDirection(1);

		tvBookName = (TextView) findViewById(R.id.tv_menu_name);
		tvBookAuthor = (TextView) findViewById(R.id.tv_menu_author);

		findViewById(R.id.reading_menu_tv_note).setOnClickListener(this);

		tvHint = (TextView) findViewById(R.id.reading_menu_hint);

		directory = (TextView) findViewById(R.id.reading_menu_tv_directory);
		label = (TextView) findViewById(R.id.reading_menu_tv_bookmark);
		note = (TextView) findViewById(R.id.reading_menu_tv_note);

		// Only PDF changes the layout; EPUB and TEXT keep the three-tab setup made above.
		switch (doc_type) {
			case PDF:
				findViewById(R.id.listtabbg_).setBackgroundResource(R.drawable.listtabtwo);
				findViewById(R.id.reading_menu_tv_note).setVisibility(View.GONE);
				params.width = offsettwo;
				selectbg.setLayoutParams(params);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reading_menu_tv_directory:
				currentTab = v.getId();
				selectbg.setImageResource(R.drawable.directory_sel_bg);
				label.setTextColor(getResources().getColor(R.color.gray_deep));
				note.setTextColor(getResources().getColor(R.color.gray_deep));
				directory.setTextColor(getResources().getColor(R.color.white));
				onTabChange(0);
				// The adapter is fetched only on the first visit; later visits reuse the same
				// instance, so fresh data needs a new adapter from the subclass.
				if (menuAdapter == null) {
					menuAdapter = getDirAdapter();
					setDirclick();
				}
				mListView.setAdapter(menuAdapter);
				break;
			case R.id.reading_menu_tv_bookmark:
				currentTab = v.getId();
				switch (getDocType()) {
					case EPUB:
					case TEXT:
						selectbg.setImageResource(R.drawable.directory_sel_bg);
						break;
					case PDF:
						selectbg.setImageResource(R.drawable.directory_sel_bg);
						break;
				}
				note.setTextColor(getResources().getColor(R.color.gray_deep));
				directory.setTextColor(getResources().getColor(R.color.gray_deep));
				label.setTextColor(getResources().getColor(R.color.white));
				onTabChange(1);
				if (bookmarkAdapter == null) {
					bookmarkAdapter = getBookMarkAdapter();
					setMarkClick();
				}
				mListView.setAdapter(bookmarkAdapter);
				break;
			case R.id.reading_menu_tv_note:
				currentTab = v.getId();
				selectbg.setImageResource(R.drawable.directory_sel_bg);

				directory.setTextColor(getResources().getColor(R.color.gray_deep));
				label.setTextColor(getResources().getColor(R.color.gray_deep));
				note.setTextColor(getResources().getColor(R.color.white));
				onTabChange(2);
				// EPUB gets the note adapter and PDF gets an empty list; any other type leaves the
				// list's current adapter in place.
				switch (getDocType()) {
					case EPUB:

						if (noteAdapter == null) {
							noteAdapter = getNoteAdapter();
							setNoteClick();
						}
						mListView.setAdapter(noteAdapter);
						break;
					case PDF:
						mListView.setAdapter(null);
						break;
				}
				break;
			case R.id.mlback:
				finish();
				break;
		}
		// Runs after every click, including the back button. For example, a bookmark adapter with
		// 0 items shows the hint, and one with 3 items hides it.
		if (mListView.getAdapter() == null) {
			tvHint.setVisibility(View.VISIBLE);
			tvHint.setText("没有数据");
		} else if (mListView.getAdapter().getItemCount() == 0) {
			tvHint.setVisibility(View.VISIBLE);
			tvHint.setText("没有数据");
		} else
			tvHint.setVisibility(View.GONE);
	}

	/**
	 * Replaces the adapter and gives it the click listener without putting it on the list, so the
	 * new one shows up only when the list is given it again.
	 */
	public void updateNoteAdapter() {
		// Called by code outside this file; if the notes tab is open, its list keeps the old
		// adapter until the tab is clicked again.
		noteAdapter = getNoteAdapter();
		setNoteClick();
	}

	/** 标签切换 **/
	private void onTabChange(int index) {
		// The step per tab is the tab width for the current layout: offsetthree for EPUB and TEXT,
		// offsettwo for PDF.
		int offsetm = 0;
		switch (getDocType()) {
			case EPUB:
				offsetm = offsetthree;
				break;
			case TEXT:
				offsetm = offsetthree;
				break;
			case PDF:
				offsetm = offsettwo;
				break;
		}

		Animation animation = null;
		// Moves the highlight from currentIndex * step to index * step. For example, going from
		// tab 0 to tab 2 with 328 px tabs animates from 0 to 656 px. Clicking the tab that is
		// already selected builds no animation.
		switch (index) {
			case 0:
				if (currentIndex == 1)
					animation = new TranslateAnimation(offsetm, 0, 0, 0);
				else if (currentIndex == 2)
					animation = new TranslateAnimation(offsetm * 2, 0, 0, 0);
				break;
			case 1:
				if (currentIndex == 0)
					animation = new TranslateAnimation(0, offsetm, 0, 0);
				else if (currentIndex == 2)
					animation = new TranslateAnimation(offsetm * 2, offsetm, 0, 0);
				break;
			case 2:
				if (currentIndex == 0)
					animation = new TranslateAnimation(0, offsetm * 2, 0, 0);
				else if (currentIndex == 1)
					animation = new TranslateAnimation(offsetm, offsetm * 2, 0, 0);
				break;
		}
		if (animation != null) {
			currentIndex = index;
			// Keeps the highlight at its end position after the animation finishes.
			animation.setFillAfter(true);
			animation.setDuration(300);
			selectbg.startAnimation(animation);
		}

	}

	/**
	 * Needs menuAdapter to be assigned first, as onClick does just before calling it.
	 */
	private void setDirclick() {
		menuAdapter.setOnClickListener(new DocumentMenuAdapter.OnItemClickListener() {

			@Override
			public void onClick(View view, int position, List<MenuDirBean> lists) {

				onDirItemClick(view, position, lists);

			}
		});
	}

	private void setMarkClick() {
		bookmarkAdapter.setOnClickListener(new DocumentBookmarkAdapter.OnItemClickListener() {

			@Override
			public void onClick(int pos, List<RMReadingMark> lists) {
				onBookMarkItemClick(pos, lists);
			}
		});
	}

	private void setNoteClick() {
		noteAdapter.setOnClickListener(new DocumentNoteAdapter.OnItemClickListener() {

			@Override
			public void onClick(int position, List<RMReadingNote> noteLists) {
				onNoteItemClick(position, noteLists);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		switch (currentTab) {
			default:
				break;
		}
	}

	@Override
	public String getActivityCenterTitle() {
		return null;
	}
}
