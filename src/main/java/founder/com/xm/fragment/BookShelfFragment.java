/*
 * Shows the user's bookshelf as a grid or a list, with a header of up to four recently read covers
 * and a click-to-load-more footer. Once the fragment is both prepared and visible, lazyLoad
 * refreshes the recent-read header from the local database and requests one page of the shelf from
 * the server. The response body goes to FindDbTask, or an empty string does when offline or on
 * failure; the task merges server books into the database in the background and rebuilds
 * DBbookList from it. On the UI thread the task copies DBbookList into bookList, the list both
 * adapters were built with, and refreshes the active adapter and the footer. Long clicks start
 * drags through the DragController, and child fragments opened over the drag layer are popped by
 * the activity's back handling.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.activity.MainActivity;
import founder.com.xm.activity.MainActivity.FragmentBackClick;
import founder.com.xm.adapter.BookShelfGridAdapter;
import founder.com.xm.adapter.BookShelfListAdapter;
import founder.com.xm.download.DownloadManager;
import founder.com.xm.download.DownloadService;
import founder.com.xm.dragutils.DragController;
import founder.com.xm.dragutils.DragLayer;
import founder.com.xm.dragutils.DragSource;
import founder.com.xm.entities.DownloadInfo;
import founder.com.xm.entities.IndexBook;
import founder.com.xm.entities.RelationTable;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.GridViewWithHeaderAndFooter;
import founder.com.xm.wig.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rmkj.android.ggebook.reading.activity.ReadingHelper;

public class BookShelfFragment extends LazyLoadFragmentBase implements
		OnLongClickListener,OnClickListener,FragmentBackClick {
	private BookShelfListAdapter bla;
	private BookShelfGridAdapter bga;
	/**
	 * Whichever of bla or bga is attached to the grid, kept in step by initData and togglegl so
	 * other code can refresh the visible adapter.
	 */
	private BaseAdapter currentAdapter;
	/**
	 * Handle of the latest shelf request, kept so onDestroy can cancel it.
	 */
	private HttpHandler<String> handler;
	private GridViewWithHeaderAndFooter bookshelf;
	/**
	 * Rows shown by both adapters; replaced wholesale from DBbookList in FindDbTask.onPostExecute
	 * and passed to SearchFragment.
	 */
	private ArrayList<ShelfBook> bookList = new ArrayList<ShelfBook>();
	/**
	 * Filled by findDBBook on the background thread and read only after that thread finishes, in
	 * onPostExecute.
	 */
	private List<ShelfBook> DBbookList = new ArrayList<ShelfBook>();
	private DragController mDragController;
	private DragLayer mDragLayer;
	private boolean mLongClickStartsDrag = true;
	private View rootView;
	private View headerView;
	private ImageButton btn_gol;
	private TextView tvnull;
	/**
	 * The four recent-read cover views in reverse order: slot 0 is lastread4, so the newest book
	 * appears on lastread4.
	 */
	private List<RoundImageView> indexlist = new ArrayList<RoundImageView>(4);
	private BitmapUtils bitmapUtils;
	private RoundImageView lastread1;
	public ReadingHelper readingHelper = null;
	private RoundImageView lastread2, lastread3, lastread4;
	private MainActivity ma;
	public final int REQUEST_IMPORT = 16;
	private boolean isGrid = true;
	private int MSG_HAS = 1021;
	/**
	 * ShelfBook rows for the newest IndexBook entries, at most four, rebuilt by each initIndex
	 * call.
	 */
	private List<ShelfBook> indexBooks = new ArrayList<ShelfBook>();
	private int indexCount = 0;
	private DbUtils db;
	private ImageButton importlocal, searchbtn;
	private View footer;
	private TextView ftv;
	/**
	 * Number of books parsed from the last non-empty server response, compared with Urls.pageSize
	 * to decide whether more pages exist.
	 */
	private int pageCount;
	/**
	 * Makes the progress dialog appear only for the first request; later page loads show their
	 * state in the footer text instead.
	 */
	private boolean showFirst = true;
	/**
	 * Whether the last request succeeded; the footer advances pageIndex only when it is true, so a
	 * failed page is requested again rather than skipped.
	 */
	private boolean isLoadSuc;
	private DownloadManager downloadManager;
	private boolean isPrepared;
	/**
	 * Zero-based page number sent to the server; it only grows, through footer clicks.
	 */
	private int pageIndex=0;
	public static BookShelfFragment newInstance() {
		return new BookShelfFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a MainActivity or this cast throws; the reference is used for the back
		// listener, the drawer and drag scrolling.
		ma = (MainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
		// initUI must run before initData, because initData adds the header and footer built in
		// initUI to the grid. isPrepared is set only after both, so lazyLoad never touches views
		// that do not exist yet.
		rootView = inflater.inflate(R.layout.bookshelffragment, container,false);
		// The header is inflated without a parent so it can later be passed to addHeaderView.
		headerView = inflater.inflate(R.layout.bookshelfheader, null);
		initUI();
		isPrepared=true;
		initData();
		lazyLoad();
		return rootView;
	}
	@Override
	protected void lazyLoad() {
		 // Both conditions are needed: views must exist and the inherited isVisible flag must be
		 // set, so a hidden fragment does no database or network work.
		 if (isPrepared && isVisible) {
		    initIndex();
		    netBook();
		    // Registers this fragment with the activity so the back key first pops child
		    // fragments, as in onBackClick.
		    ma.setFBackListener(this);
		 }	
	}
	private void initUI() {
		Log.e("initUI", "initUI");
		readingHelper = new ReadingHelper(getActivity());
		downloadManager = DownloadService.getDownloadManager(getActivity());
		mDragController = new DragController(getActivity());
		mDragLayer = (DragLayer) rootView.findViewById(R.id.drag_layer);
		mDragLayer.setDragController(mDragController);
		mDragController.setDragListener(mDragLayer);
		lastread1 = (RoundImageView) headerView.findViewById(R.id.lastread1);
		lastread2 = (RoundImageView) headerView.findViewById(R.id.lastread2);
		lastread3 = (RoundImageView) headerView.findViewById(R.id.lastread3);
		lastread4 = (RoundImageView) headerView.findViewById(R.id.lastread4);
		// Clears any old entries so repeated calls do not leave more than four slots in the list.
		if (indexlist.size() != 0) {
			indexlist.clear();
		}
		indexlist.add(lastread4);
		indexlist.add(lastread3);
		indexlist.add(lastread2);
		indexlist.add(lastread1);

		tvnull = (TextView) headerView.findViewById(R.id.indexnull);
		footer = LayoutInflater.from(getActivity()).inflate(
				R.layout.cube_views_load_more_default_footer, null);
		ftv = (TextView) footer.findViewById(R.id.cube_views_load_more_default_footer_text_view);
		ftv.setText("点击加载更多");
		// Hidden until onPostExecute finds a full first page.
		footer.setVisibility(View.GONE);
		footer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ftv.setText("加载中...");
				// After a failure isLoadSuc is false, so the same page is requested again; after a
				// success the next page is requested.
				if(isLoadSuc){
					pageIndex+=1;
				}
				netBook();
			}
		});
		importlocal = (ImageButton) rootView.findViewById(R.id.importlocalbtn);
		searchbtn = (ImageButton) rootView.findViewById(R.id.search_btn);

		btn_gol = (ImageButton) headerView.findViewById(R.id.button1_gol);
		btn_gol.setOnClickListener(this);
		searchbtn.setOnClickListener(this);
		importlocal.setOnClickListener(this);
		bookshelf = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.bookshelf_grid);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the footer on stop only when it is visible and the activity's isSet flag is set.
		if (footer.getVisibility() == View.VISIBLE) {
			if(ma.isSet){
				footer.setVisibility(View.GONE);
				ftv.setVisibility(View.GONE);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.importlocalbtn:
			// The import button only toggles the activity's start drawer; the import itself is not
			// done here.
			DrawerLayout drawer = (DrawerLayout) ma.findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(Gravity.START)) {
				drawer.closeDrawer(Gravity.START);
			} else {
				drawer.openDrawer(Gravity.START);
			}
			break;
		case R.id.search_btn:
			SearchFragment sf = new SearchFragment();
			Bundle bundle = new Bundle();
			// Hands SearchFragment the books currently shown, so it searches what is on screen and
			// not the database.
			bundle.putParcelableArrayList("books", bookList);
			sf.setArguments(bundle);			
			goFragment(sf);
			break;
		case R.id.button1_gol:
			togglegl();
			break;

		default:
			break;
		}
	}

	private void goFragment(Fragment newFragment) {
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		// 设置Fragment切换动画
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The new fragment is added on top of the drag layer in this fragment's child manager,
		// with a back-stack entry so onBackClick can pop it.
		transaction.add(R.id.drag_layer, newFragment);
		transaction.addToBackStack(null);
		// Commit the transaction
		transaction.commitAllowingStateLoss();
	}

	/**
	 * For request code 257 only, reading progress returned in the result intent is copied onto the
	 * matching shelf row; results marked isTryBuy are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 257:
			if (data != null) {
				ShelfBook book = data.getParcelableExtra("activity_book_key");
				if (book != null ) {
					if(!book.isTryBuy()){
					    updateReadBook(book);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the first row in bookList with the same bookId, copies its four reading-progress
	 * fields, and then refreshes the adapter for the current mode.
	 */
	private void updateReadBook(ShelfBook book) {
		for (int i = 0; i < bookList.size(); i++) {
			ShelfBook shelfbook = bookList.get(i);
			if (shelfbook.getBookId().equals(book.getBookId())) {
				shelfbook.setReadingChapter(book.getReadingChapter());
				shelfbook.setReadingCurrentPage(book.getReadingCurrentPage());
				shelfbook.setReadingProgress(book.getReadingProgress());
				shelfbook.setReadingTotalPage(book.getReadingTotalPage());
				break;
			}
		}

		if (isGrid) {
			if (bga != null) {
				bga.notifyDataSetChanged();
			}
		} else {
			bla.notifyDataSetChanged();
		}
	}

	/**
	 * Switches between one-column list and three-column grid, then flips isGrid and saves it
	 * through UserManager so initData restores the same mode next time. The list adapter is
	 * created on first use; the grid adapter already exists from initData.
	 */
	private void togglegl() {

		if (bla == null) {
			bla = new BookShelfListAdapter(getActivity(), bookList, this);
		}
		if (isGrid) {
			btn_gol.setImageResource(R.mipmap.bookshelf__book_sort_view__list);
			bookshelf.setNumColumns(1);
			bla.notifyDataSetChanged();
			bookshelf.setAdapter(bla);
			currentAdapter = bla;
		} else {
			btn_gol.setImageResource(R.mipmap.bookshelf__book_sort_view__grid);
			bookshelf.setNumColumns(3);
			bga.notifyDataSetChanged();
			bookshelf.setAdapter(bga);
			currentAdapter = bga;
		}
		isGrid = !isGrid;

		UserManager.saveMode(getActivity(), isGrid);
	}

	public BaseAdapter getCurrentAdapter() {
		return currentAdapter;
	}

	/**
	 * Attaches header and footer before setting the adapter, then restores the saved view mode;
	 * bga is always created, while bla is only created here when the saved mode is list.
	 */
	private void initData() {
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		db = DbUtils.create(getActivity());
		if (headerView != null) {
			bookshelf.addHeaderView(headerView);
		}
		// 设置foot
		bookshelf.addFooterView(footer);

		isGrid = UserManager.getMode(getActivity());
		if (bga == null) {
			bga = new BookShelfGridAdapter(getActivity(), bookList, this);
		}
		if (isGrid) {
			bookshelf.setAdapter(bga);
			currentAdapter = bga;
		} else {
			if (bla == null) {
				bla = new BookShelfListAdapter(getActivity(), bookList, this);
			}
			bookshelf.setNumColumns(1);
			bookshelf.setAdapter(bla);
			currentAdapter = bla;
		}

	}

	/**
	 * Loads IndexBook rows newest first by readTime and keeps at most four. With six rows
	 * indexCount is 4; with two rows it is 2, and if one of those has no ShelfBook row only one
	 * cover is filled, on lastread4.
	 */
	private void initIndex() {
		try {
			List<IndexBook> indexes = db.findAll(Selector
					.from(IndexBook.class).orderBy("readTime", true));
			if (indexes != null) {
				if (indexes.size() > 4) {
					indexCount = 4;
				} else {
					indexCount = indexes.size();
				}
				indexBooks.clear();
				for (int i = 0; i < indexCount; i++) {
					IndexBook index = indexes.get(i);
					ShelfBook shelfbook = db.findFirst(Selector
							.from(ShelfBook.class)
							.where("bookId", "=", index.getBookId()));
					if (shelfbook != null) {
						indexBooks.add(shelfbook);
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (indexlist.size() == 0) {
			RoundImageView view = indexlist.get(0);
			view.setImageResource(0);
			view.setImageDrawable(null);
		}
		// Every slot is cleared first so covers and click handlers from an earlier call do not
		// remain on slots that now have no book.
		for (int i = 0; i < indexlist.size(); i++) {
			RoundImageView view = indexlist.get(i);
			view.setImageResource(0);
			view.setImageDrawable(null);
			view.setOnClickListener(null);
		}

		if (indexBooks.size() != 0) {
			tvnull.setVisibility(View.GONE);
			for (int i = 0; i < indexBooks.size(); i++) {
				final ShelfBook book = indexBooks.get(i);
				RoundImageView view = indexlist.get(i);
				// A book without a cover path gets the placeholder for its file type (epub, txt or
				// pdf); any other type leaves the slot blank.
				if (TextUtils.isEmpty(book.getBookCoverPath())) {
					if (book.getBookFileType().equalsIgnoreCase("epub")) {
						view.setImageResource(R.mipmap.general__shared__cover_epub);
					} else if (book.getBookFileType().equalsIgnoreCase("txt")) {
						view.setImageResource(R.mipmap.general__shared__cover_txt);
					} else if (book.getBookFileType().equalsIgnoreCase("pdf")) {
						view.setImageResource(R.mipmap.general__shared__cover_pdf);
					}
				} else {
					// A local book whose cover file is missing also falls back to the placeholder;
					// remote cover paths are passed to BitmapUtils without that check.
					if (book.isLocal()) {
						File dir = new File(book.getBookCoverPath());
						if (!dir.exists()) {
							if (book.getBookFileType().equalsIgnoreCase("epub")) {
								view.setImageResource(R.mipmap.general__shared__cover_epub);
							} else if (book.getBookFileType().equalsIgnoreCase(
									"txt")) {
								view.setImageResource(R.mipmap.general__shared__cover_txt);
							} else if (book.getBookFileType().equalsIgnoreCase(
									"pdf")) {
								view.setImageResource(R.mipmap.general__shared__cover_pdf);
							}
						} else {
							bitmapUtils.display(view, book.getBookCoverPath());
						}
					} else {
						bitmapUtils.display(view, book.getBookCoverPath());
					}

				}
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reloads the row at click time so the reader gets current database state,
						// using the captured book only if the row is gone.
						ShelfBook shelf = null;
						try {
							shelf = db.findFirst(Selector
									.from(ShelfBook.class)
									.where("bookId", "=", book.getBookId()));
						} catch (DbException e) {
							e.printStackTrace();
						}
						if (shelf == null) {
							shelf = book;
						}
						readingHelper.startReading(shelf);
					}
				});
			}
		} else {
			tvnull.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens KindsFragmentActivity with the ReadingHtmlFragment name and the book id; books with an
	 * empty id are ignored.
	 */
	public void startHtmlReading(ShelfBook book) {
		if (!TextUtils.isEmpty(book.getBookId())) {
			Intent intent = new Intent(getActivity(),
					KindsFragmentActivity.class);
			intent.putExtra("fragment", "ReadingHtmlFragment");
			intent.putExtra("bookId", book.getBookId());
			startActivity(intent);
		}
	}

	/**
	 * Marks a book as just read: updates readTime on its IndexBook row or inserts a new row, then
	 * rebuilds the header so it moves to the newest slot.
	 */
	public void checkIndex(ShelfBook shelf) {

		IndexBook index;
		try {
			index = db.findFirst(Selector.from(IndexBook.class)
					.where("bookId", "=", shelf.getBookId()));
			if (index != null) {
				index.setReadTime(System.currentTimeMillis());
				db.update(index, "readTime");
			} else {
				IndexBook in = new IndexBook();
				in.setBookId(shelf.getBookId());
				in.setReadTime(System.currentTimeMillis());
				db.saveBindingId(in);
			}
			initIndex();
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Offline, the shelf is rebuilt from the database alone by passing an empty string to
	 * FindDbTask. Online, the page is requested with the HTTP cache disabled, and success or
	 * failure both end in FindDbTask.
	 */
	private void netBook() {
		if (!Util.isNetworkAvailable(getActivity())) {
			new FindDbTask().execute("");
			isLoadSuc=false;
		} else {
			String url = "http://203.0.113.1/api_public/3.booklist.php?loginName="
					+ UserManager.currentUserInfo.getUserAccount()+"&pageIndex="+pageIndex;
			HttpUtils http = new HttpUtils();
			// An expiry of 0 keeps xUtils from answering repeated page requests from its cache.
			http.configCurrentHttpCacheExpiry(0);
			handler = http.send(HttpMethod.GET, url,new RequestCallBack<String>() {

						@Override
						public void onStart() {
							super.onStart();
							// Only the first request shows the progress dialog;
							// FindDbTask.onPostExecute closes it.
							if (showFirst) {
								showProgress("加载中...");
								showFirst = false;
							}
							
						}

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							isLoadSuc=true;
							new FindDbTask().execute(responseInfo.result);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							isLoadSuc=false;
							new FindDbTask().execute("");
						}

					});
		}
	}

	/**
	 * Removes the book for the current user: the user's relation row, every IndexBook row for it,
	 * then the ShelfBook row and the in-memory entry, and finally tells the server. The request
	 * has no callback, so its outcome is not checked. initIndex runs before the ShelfBook row is
	 * deleted, so the header no longer lists the book because its index rows are already gone.
	 */
	public void deleteShelfBook(ShelfBook book) {
		try {
			if (book != null) {
				db.delete(
						RelationTable.class,
						WhereBuilder
								.b("userId", "=",
										UserManager.currentUserInfo.getUserId())
								.and("bookId", "=", book.getBookId()));
				db.delete(IndexBook.class,
						WhereBuilder.b("bookId", "=", book.getBookId()));
				initIndex();
				db.delete(book);
				bookList.remove(book);
				StringBuilder sb = new StringBuilder();
				sb.append("http://203.0.113.1/api_public/18.deleteInshelf.php?").append("loginName=")
						.append(UserManager.currentUserInfo.getUserAccount())
						.append("&").append("bookId=").append(book.getBookId());
				new HttpUtils().send( HttpMethod.GET,sb.toString(),null);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds DBbookList from the database and runs on FindDbTask's background thread. Logged in,
	 * it walks the user's relations newest id first, takes reading state from each relation, then
	 * adds books whose downloads succeeded but were not reached through a relation, and then local
	 * books. Logged out, it lists books with successful downloads, copying relation data when a
	 * row exists for the current user id.
	 */
	protected void findDBBook() {
		// 从数据库查找
		// 查找用户拥有的书籍
		try {
			if (DBbookList != null) {
				DBbookList.clear();
			}
			if (UserManager.isLogin()) {
				List<RelationTable> relations = db.findAll(Selector
						.from(RelationTable.class)
						.where("userId", "=",
								UserManager.currentUserInfo.getUserId())
						.orderBy("id", true));
				// File ids of successful downloads already added in the first pass, so the second
				// pass does not add those books a second time.
				List<String> successId = new ArrayList<String>();
				if (relations != null) {
					for (int i = 0; i < relations.size(); i++) {
						RelationTable rel = relations.get(i);
						ShelfBook booke = db.findFirst(Selector
								.from(ShelfBook.class).where("bookId", "=",
										rel.getBookId()));
						if (booke != null) {
							// Reading progress and type come from the per-user RelationTable row,
							// not from the shared ShelfBook row.
							booke.setBookType(rel.getBookType());
							booke.setTrial(rel.getIsTrial());
							booke.setReadingChapter(rel.getReadingChapter());
							booke.setReadingCurrentPage(rel
									.getReadingCurrentPage());
							booke.setReadingProgress(rel.getReadingProgress());
							booke.setReadingTotalPage(rel.getReadingTotalPage());
							DownloadInfo dli = downloadManager
									.getDownloadInfo(booke.getBookId());
							if (dli != null
									&& dli.getState() == HttpHandler.State.SUCCESS) {
								successId.add(dli.getFileId());
							}
							booke.setDownloadinfo(dli);
							DBbookList.add(booke);
						}

					}
				}
				try {
					List<DownloadInfo> downloadList = db.findAll(Selector.from(
							DownloadInfo.class).where("state", "=",
							HttpHandler.State.SUCCESS));
					if (downloadList != null) {
						for (int i = 0; i < downloadList.size(); i++) {
							if (!successId.contains(downloadList.get(i)
									.getFileId())) {
								ShelfBook bookd = db
										.findFirst(Selector
												.from(ShelfBook.class)
												.where("bookId",
														"=",
														downloadList.get(i)
																.getFileId()));
								if (bookd != null) {
									bookd.setDownloadinfo(downloadManager
											.getDownloadInfo(bookd.getBookId()));
									DBbookList.add(bookd);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(getLocalBook()!=null){
					DBbookList.addAll(getLocalBook());
				}
			} else {
				List<DownloadInfo> downloadList = db.findAll(Selector.from(
						DownloadInfo.class).where("state", "=",
						HttpHandler.State.SUCCESS));
				if (downloadList != null) {
					for (int i = 0; i < downloadList.size(); i++) {
						RelationTable relation = db.findFirst(Selector.from(
								RelationTable.class).where("userId", "=",
								UserManager.currentUserInfo.getUserId()).and(
								"bookId", "=", downloadList.get(i).getFileId()));
						ShelfBook bookd = db.findFirst(Selector.from(
								ShelfBook.class).where("bookId", "=",
								downloadList.get(i).getFileId()));
						// Without a relation row the book is still listed, but keeps the reading
						// fields stored on its ShelfBook row.
						if (bookd != null && relation != null) {
							bookd.setBookType(relation.getBookType());
							bookd.setTrial(relation.getIsTrial());
							bookd.setReadingChapter(relation.getReadingChapter());
							bookd.setReadingCurrentPage(relation.getReadingCurrentPage());
							bookd.setReadingProgress(relation.getReadingProgress());
							bookd.setReadingTotalPage(relation.getReadingTotalPage());
						}
						if (bookd != null) {
							bookd.setDownloadinfo(downloadManager
									.getDownloadInfo(bookd.getBookId()));
							DBbookList.add(bookd);
						}
					}
				}
				if(getLocalBook()!=null){
					DBbookList.addAll(getLocalBook());
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every ShelfBook flagged isLocal, or null if the query throws.
	 */
	private List<ShelfBook> getLocalBook(){
		List<ShelfBook> localBooklist = null;
		try {
			localBooklist = db.findAll(Selector.from(ShelfBook.class).where("isLocal", "=", true));
		
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		return localBooklist;
	}

	/**
	 * Merges one page of server JSON into the database off the UI thread, then rebuilds the shelf
	 * from the database. An empty parameter skips parsing and only reloads, which is how the
	 * offline and failure paths use it.
	 */
	private class FindDbTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			if(!TextUtils.isEmpty(params[0])){
				List<ShelfBook> netbookList = JsonParser.parserBookshelf(params[0]);
				if (netbookList != null) {
					pageCount=netbookList.size();
					for (int i = 0; i < netbookList.size(); i++) {
						ShelfBook book = netbookList.get(i);
						try {
							ShelfBook existingBook = db.findFirst(Selector
									.from(ShelfBook.class).where("bookId", "=",
											book.getBookId()));
							// New books are saved whole; for known books only remind and
							// downloadPath are overwritten, so other stored fields stay as they
							// were.
							if (existingBook == null) {
								db.saveBindingId(book);
							} else {
								existingBook.setRemind(book.getRemind());
								existingBook.setDownloadPath(book.getDownloadPath());
								db.update(existingBook, "remind", "downloadPath");
							}
								RelationTable relation = db
										.findFirst(Selector
												.from(RelationTable.class)
												.where("userId",
														"=",
														UserManager.currentUserInfo
																.getUserId())
												.and("bookId", "=",
														book.getBookId()));
								// A new relation for the current user starts with zeroed reading
								// progress.
								if (relation == null) {
									RelationTable rt = new RelationTable();
									rt.setBookId(book.getBookId());
									rt.setBookType(book.getBookType());
									rt.setIsTrial(book.isTrial());
									rt.setUserId(UserManager.currentUserInfo.getUserId());
									rt.setReadingChapter(0);
									rt.setReadingCurrentPage(0);
									rt.setReadingProgress(0);
									rt.setReadingTotalPage(0);
									db.saveBindingId(rt);
								} else {
									// When the server type is "6" and the stored relation type is
									// "4", reading progress is reset, the download record and the
									// local file are removed, and the book's IndexBook rows are
									// deleted, so it leaves the recent-read header.
									if ("6".equals(book.getBookType())
											&& "4".equals(relation.getBookType())) {
										relation.setIsTrial(book.isTrial());
										relation.setReadingChapter(0);
										relation.setReadingCurrentPage(0);
										relation.setReadingProgress(0);
										relation.setReadingTotalPage(0);
										DownloadInfo dli = downloadManager.getDownloadInfo(relation.getBookId());
										if (dli != null) {
											try {
												downloadManager.removeDownload(dli);
											} catch (DbException e) {
												e.printStackTrace();
											}
										}
										File file = new File(book.getBookLocalPath());
										if (file.exists()){
											file.delete();
										}
										db.update(relation, "isTrial",
												"readingChapter",
												"readingCurrentPage",
												"readingProgress",
												"readingTotalPage");
										db.delete(IndexBook.class,
												WhereBuilder.b("bookId", "=",
														relation.getBookId()));
									}
									// The stored type is replaced by the server's in every case,
									// after the check above has compared the old value.
									relation.setBookType(book.getBookType());
									db.update(relation, "bookType");
								}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
				}
			}
            findDBBook();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The shelf shows the whole database result, not just the new page, because every
			// loaded page has been saved to the database.
			bookList.clear();
			bookList.addAll(DBbookList);
			initIndex();
			closeProgress();
			if (isGrid) {
				bga.notifyDataSetChanged();
			} else {
				bla.notifyDataSetChanged();
			}
			// A full first page (pageCount at least Urls.pageSize) reveals the footer. On a later
			// page a short result means the end: with a page size of 20, a second page of 5 books
			// changes the footer text to the all-loaded message.
			if(pageIndex==0&&pageCount>=Urls.pageSize){
				footer.setVisibility(View.VISIBLE);
			}
			if(pageIndex!=0&&pageCount<Urls.pageSize){
				ftv.setText("全部数据加载完毕");
			}
		}
	}

	public enum BookType {
		BookPartTypeLead, BookPartTypeShelf, BookPartTypePurchase, BookPartTypeBorrow, BookPartTypeRaise;
	}

	@Override
	public void onDestroy() {
		// Stops the pending shelf request so its callback does not start a FindDbTask after the
		// fragment is destroyed.
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Starts a drag only when long-click dragging is enabled and the view is in touch mode; before
	 * dragging it calls setNoScroll on the activity.
	 */
	public boolean onLongClick(View v) {
		if (!mLongClickStartsDrag) {
			return false;
		}

		// Start the drag
		if (!v.isInTouchMode()) {
			return false;
		}
		if (ma != null) {
			ma.setNoScroll();
		}
		return startDrag(v);
	}

	private boolean startDrag(View v) {
		// The pressed view must implement DragSource or this cast throws ClassCastException; the
		// same object serves as the drag source and the drag info.
		DragSource dragSource = (DragSource) v;
		mDragController.startDrag(v, dragSource, dragSource,
				DragController.DRAG_ACTION_MOVE);
		return true;
	}

	@Override
	public boolean onBackClick() {
		// Returns true when it popped a child fragment opened by goFragment, otherwise false so
		// the activity handles the back press itself.
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
			return true;
		} else {
			return false;
		}
	}
}
