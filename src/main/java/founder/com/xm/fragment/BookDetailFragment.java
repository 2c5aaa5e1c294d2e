/*
 * Shows one book's detail screen. On each resume it fetches the book's record from the server,
 * builds a ShelfBook and a set of status flags from it, and fills the header views, a
 * related-books strip and a comment list. The two bottom buttons read those flags to choose
 * between buying, adding to the shelf, downloading, reading, trial reading, reading online or
 * commenting. Downloads go through the shared DownloadManager, and DownloadRequestCallBack redraws
 * the buttons as progress arrives. Shelf rows and per-user reading state are written to the local
 * database through DbUtils so the reader can later resume where the user stopped.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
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
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.adapter.BookCommentAdapter;
import founder.com.xm.adapter.BookShelfGridAdapter;
import founder.com.xm.adapter.BookShelfListAdapter;
import founder.com.xm.adapter.GalleryAdapter;
import founder.com.xm.download.DownloadManager;
import founder.com.xm.download.DownloadService;
import founder.com.xm.entities.CommentEntity;
import founder.com.xm.entities.DownloadInfo;
import founder.com.xm.entities.RelationTable;
import founder.com.xm.entities.Relative;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.FileSystem;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.SaveResourceImgToSDCardUtil;
import founder.com.xm.util.ShareUtil;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.ExpandableTextView;
import founder.com.xm.wig.RoundImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rmkj.android.ggebook.reading.activity.ReadingHelper;

/**
 * 详情界面
 */
public class BookDetailFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Binds the list field to the comment ListView. It is created once in initData, and
	 * commentlist refreshes it with notifyDataSetChanged.
	 */
	private BookCommentAdapter adapter;
	/**
	 * Backs the comment adapter. commentlist clears and refills this same instance rather than
	 * replacing it, so the adapter keeps seeing the current data.
	 */
	private List<CommentEntity> list = new ArrayList<CommentEntity>();
	private ListView mListView;
	private View mHeadView;
	private Button btnBuy, btnTry;
	private Context context;
	/**
	 * fv is the "暂无评论" (no comments) footer, inflated only when a response carries an empty
	 * comment list. mView is the fragment's root layout.
	 */
	private View fv, mView;
	/**
	 * bookFreeDownLoadPath is the trial file URL. delegateSet compares it with a download's URL to
	 * tell a trial download from a full one.
	 */
	private String bookid, bookFreeDownLoadPath;
	private ExpandableTextView etv;
	private ExpandableTextView etv1;
	/**
	 * Holds the handle of the most recent request sent by netDetail, buyBook, addToShelf or
	 * addTryBook. Each send overwrites it.
	 */
	private HttpHandler<String> handler;
	private Drawable collect_nor, collect_sel, praise_nor, praise_sel;
	/**
	 * Stays null until the first successful detail response, and is replaced by a new object on
	 * every later response.
	 */
	private ShelfBook book;
	private RatingBar ratingBar;
	private TextView bookName, oriPrice, curPrice, chapterNum, collectCount,
			praiseCount, commentCount, shareCount, bookAuthor;
	private RoundImageView bookCover;
	private ImageButton mBack;
	private RecyclerView rcv;
	private BitmapUtils bitmapUtils;
	private DbUtils db;
	private DownloadManager downloadManager;
	private List<Relative> likes;
	private static final int COUNT_COLL = 0, COUNT_ZAN = 1, COUNT_COMM = 2,
			COUNT_SHARE = 3;
	/**
	 * Most of these flags are read from "1"/"0" fields of the detail response. isFree means the
	 * member price is "0", and isUnfinished means bookType is "1". isTryRead is derived in
	 * netDetail, and buyBook and addToShelf flip some flags after a successful request.
	 */
	private boolean isZan, isAddShelf, isFavorite, isBuy, isFree, isCart,
			isUnfinished, isTryRead;
	private String tag = "BookDetailFragment";

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is kept as the Context for toasts, the database, the download manager and
		// the styled spans.
		context = getActivity();
		// Arguments are present when this class pushes a new detail for a related book. Otherwise
		// the id comes from the hosting activity's intent extra of the same key.
		if (getArguments() != null) {
			bookid = getArguments().getString("bookid");
		} else {
			bookid = getActivity().getIntent().getStringExtra("bookid");
		}

	}

	@SuppressWarnings("unused")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_book_detail, container,
				false);
		// The header is inflated without a parent because the ListView attaches it itself through
		// addHeaderView.
		mHeadView = inflater.inflate(R.layout.book_detail_head, null);
		// initView must run before initData. The header is added to the ListView before the
		// adapter is set, and older Android versions reject addHeaderView once an adapter is set.
		initView();
		initData();
		return mView;
	}

	private void initView() {
		initDrawable();
		// Opens the local database used for the shelf and reading-state rows, and takes the shared
		// download manager used for full and trial downloads.
		db = DbUtils.create(context);
		downloadManager = DownloadService.getDownloadManager(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		mBack = (ImageButton) mView.findViewById(R.id.back);
		mListView = (ListView) mView.findViewById(R.id.comment_list);
		btnBuy = (Button) mView.findViewById(R.id.btn_buy);
		btnTry = (Button) mView.findViewById(R.id.btn_try);
		mBack.setOnClickListener(this);
		btnBuy.setOnClickListener(this);
		btnTry.setOnClickListener(this);

		bookName = (TextView) mHeadView.findViewById(R.id.book_name);
		bookCover = (RoundImageView) mHeadView.findViewById(R.id.book_cover);
		bookAuthor = (TextView) mHeadView.findViewById(R.id.book_author);
		ratingBar = (RatingBar) mHeadView.findViewById(R.id.ratingBar);
		oriPrice = (TextView) mHeadView.findViewById(R.id.ori_price);
		curPrice = (TextView) mHeadView.findViewById(R.id.cur_price);
		chapterNum = (TextView) mHeadView.findViewById(R.id.chapter);
		collectCount = (TextView) mHeadView.findViewById(R.id.tv_collect);
		praiseCount = (TextView) mHeadView.findViewById(R.id.tv_zan);
		commentCount = (TextView) mHeadView.findViewById(R.id.tv_comment);
		shareCount = (TextView) mHeadView.findViewById(R.id.tv_share);
		collectCount.setOnClickListener(this);
		praiseCount.setOnClickListener(this);
		commentCount.setOnClickListener(this);
		shareCount.setOnClickListener(this);

		// From here on the header is row 0 of mListView, so list positions are shifted by one
		// relative to the comment list.
		mListView.addHeaderView(mHeadView);

		etv = (ExpandableTextView) mHeadView.findViewById(R.id.expand_text_view);
		etv1 = (ExpandableTextView) mHeadView.findViewById(R.id.expand_dir);

		rcv = (RecyclerView) mHeadView.findViewById(R.id.list_book);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				context);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		rcv.setLayoutManager(linearLayoutManager);
		// The position is not checked, so any row, the header included, opens the full comment
		// screen.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				goCommentFragment();
			}
		});
	}

	private void initDrawable() {
		// Loads the normal and selected icons for the collect and praise counters. setDrawable
		// swaps between them after each toggle request.
		collect_nor = context.getResources().getDrawable(
				R.mipmap.collect_normal);
		collect_sel = context.getResources().getDrawable(R.mipmap.collect_sel);
		praise_nor = context.getResources().getDrawable(R.mipmap.praise_normal);
		praise_sel = context.getResources().getDrawable(R.mipmap.prase_sel);
	}

	private void initData() {
		adapter = new BookCommentAdapter(context, list, false);
		mListView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs the detail request on every resume, so the counts, flags and buttons are reloaded
		// after returning from the comment, buy or share screens.
		netDetail();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_collect:
			doCollection();
			break;
		case R.id.tv_zan:
			doPraise();
			break;
		case R.id.tv_comment:
			goCommentFragment();
			break;
		case R.id.tv_share:
			// Writes the bundled share icon to storage as icon.png, and uses the resulting file
			// path as the image of the share.
			String imagePath = SaveResourceImgToSDCardUtil.getInstance(getActivity()).saveBitmap(R.mipmap.share, "icon.png");
			if (book!=null) {
				// A book with an empty name is shared under "?". Nothing is shared before the
				// detail response has set book.
				String name = "?";
				if (!TextUtils.isEmpty(book.getBookName())) {
					name = book.getBookName();
				}
				// the share dialog's 吸墨书友圈 entry answers to the detail that opened it
				ShareUtil.setListener(new ShareUtil.ShareToFListener() {
					@Override
					public void sharetoF() {
						// 朋友圈分享
						shareToBookFriends();
					}
				});
				ShareUtil.showShare(getActivity(),ShareUtil.getShareContentForBookDetailBean(name),imagePath,false,book.getShareUrl());
			}
			break;
		case R.id.back:
			// When nested inside a parent fragment, back pops the parent's child stack. Otherwise
			// it pops the activity's back stack, and finishes the activity once that stack is
			// empty.
			if (getParentFragment() != null) {
				getParentFragment().getChildFragmentManager().popBackStack();
			} else {
				FragmentManager fragm = getActivity()
						.getSupportFragmentManager();
				if (fragm.getBackStackEntryCount() > 0) {
					fragm.popBackStack();
				} else {
					getActivity().finish();
				}
			}
			break;
		case R.id.btn_try:
			tryReadorComm();
			break;
		case R.id.btn_buy:
			// 立即购买
			buy();
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the detail record for bookid and applies it to book, the flags, the header views, the
	 * buttons, the related strip and the comment list. It stops with a toast when there is no
	 * network.
	 */
	private void netDetail() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(context, "网络不可用");
			return;
		}
		// TextUtils.isEmpty also covers null, so a logged-out user sends loginName= with an empty
		// value instead of the text "null".
		String name = UserManager.currentUserInfo.getUserAccount();
		if (TextUtils.isEmpty(name)) {
			name = "";
		}
		String url = "http://203.0.113.10/api_public/" + "4.bookinfo.php?bookId=" + bookid
				+ "&loginName=" + name;
		Log.e(tag, "url==" + url);
		HttpUtils http = new HttpUtils();
		// A cache expiry of zero makes xUtils send this GET to the server each time instead of
		// answering from its response cache. The counts and flags must be current.
		http.configCurrentHttpCacheExpiry(0);
		handler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Only a body whose "result" is "1" changes anything. A JSONException from
						// a missing key is caught and printed, which leaves the later fields and
						// views for that response untouched.
						if (responseInfo.result != null) {
							try {
								JSONObject jobAll = new JSONObject(
										responseInfo.result);
								if ("1".equals(jobAll.getString("result"))) {
									JSONObject job = jobAll
											.getJSONObject("data");
									book = new ShelfBook();
									book.setZanNum(job.getString("zanNum"));
									book.setCollectNum(job
											.getString("collectNum"));
									book.setCommentNum(job
											.getString("commentNum"));
									book.setShareNum(job.getString("shareNum"));
									book.setBookId(job.getString("bookId"));
									book.setBookPrice(job.getString("bookPrice"));
									book.setBookMemberprice(job
											.getString("memberprice"));
									// A member price of exactly "0" marks the book as free. Free
									// books go to the shelf through buyBook without opening the
									// purchase screen.
									isFree = "0".equals(book
											.getBookMemberprice());
									book.setChapter(job.getString("chapter"));
									book.setChapterNum(job
											.getString("chapterNum"));
									book.setBookName(job.getString("bookName"));
									book.setBookFileType(job
											.getString("bookFileType"));
									book.setBookSize(job.getString("bookSize"));
									book.setBookAuthor(job
											.getString("bookAuthor"));
									book.setDownloadPath(job
											.getString("bookDownLoadPath"));
									bookFreeDownLoadPath = job
											.getString("bookFreeDownLoadPath");
									book.setBookCoverPath(job
											.getString("bookCoverPath"));
									book.setShareUrl(job.getString("shareUrl"));
									book.setBookType(job.getString("bookType"));
									book.setBookContent(job
											.getString("bookContent"));
									book.setLocal(false);
									// The local file path is built from the book id and the
									// extension of the full download URL. The trial download and
									// deleteTryReadDB use the same path.
									book.setBookLocalPath(FileSystem
											.sharedInstance()
											.getUserBookDownloadPath(
													book.getBookId(),
													Util.getExt(book
															.getDownloadPath())));
									isZan = "1".equals(job.getString("smile"));
									isAddShelf = "1".equals(job
											.getString("isAddShelf"));
									isBuy = "1".equals(job.getString("isBuy"));
									isFavorite = "1".equals(job
											.getString("isFavorite"));
									isCart = "1"
											.equals(job.getString("isCart"));
									isUnfinished = "1".equals(job
											.getString("bookType"));

									// Only the selected icons are applied here. A counter that is
									// not set keeps whatever icon the view already shows.
									if (isFavorite) {
										setDrawable(collectCount, collect_sel);
									}

									if (isZan) {
										setDrawable(praiseCount, praise_sel);
									}

									// Default button texts: "加入书房" (add to study) for free books,
									// "购买" (buy) otherwise. The trial button reads "免费试读" (free
									// trial).
									if (isFree) {
										btnBuy.setText("加入书房");
									} else {
										btnBuy.setText("购买");
									}

									btnTry.setText("免费试读");
									isTryRead = true;
									// A free book that is not yet on the shelf has nothing to
									// trial, so the second button becomes "立即评论" (comment now).
									// isTryRead=false routes its click to comments.
									if (isFree && !isAddShelf) {
										isTryRead = false;
										btnTry.setText("立即评论");
									}

									// Unfinished books override both texts: the main button reads
									// online ("阅读书籍") and the second keeps the trial label.
									// tryReadorComm sends both to the online reader.
									if (isUnfinished) {
										btnBuy.setText("阅读书籍");
										btnTry.setText("免费试读");
									}

									ratingBar.setRating(Float.valueOf(job
											.getString("starCount")));

									bookName.setText(book.getBookName());
									// The suffix " 吸墨币" is four characters, so the span
									// 0..length-3 strikes through the price and the space. For
									// example, "12 吸墨币" has length 6, and the span 0..3 covers "12
									// ".
									String ori = book.getBookPrice() + " 吸墨币";
									SpannableString oriText = new SpannableString(
											ori);
									oriText.setSpan(new StrikethroughSpan(), 0,
											ori.length() - 3,
											Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
									oriPrice.setText(oriText);
									String cur = book.getBookMemberprice()
											+ " 吸墨币";
									SpannableString styledText = new SpannableString(
											cur);
									// Only the last three characters, the currency word, get the
									// detail_price_text style. The member price itself stays in
									// the view's default style.
									styledText.setSpan(new TextAppearanceSpan(
											context,
											R.style.detail_price_text), cur
											.length() - 3, cur.length(),
											Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									curPrice.setText(styledText,
											TextView.BufferType.SPANNABLE);
									// A missing chapter count shows as 0. The span 3..length-3
									// skips the three-character prefix and suffix. For example,
									// "全书共12个章节" has length 8, and the span 3..5 styles just "12".
									String cha = "0";
									if (!TextUtils.isEmpty(book.getChapterNum())) {
										cha = book.getChapterNum();
									}
									cha = "全书共" + cha + "个章节";
									SpannableString te = new SpannableString(cha);
									te.setSpan(
											new TextAppearanceSpan(context,
													R.style.detail_chapter_text),
											3, te.length() - 3,
											Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									chapterNum.setText(te,
											TextView.BufferType.SPANNABLE);
									collectCount.setText(book.getCollectNum());
									commentCount.setText(book.getCommentNum());
									praiseCount.setText(book.getZanNum());
									shareCount.setText(book.getShareNum());
									// The cover is loaded only when UserManager.getWifi returns
									// false for this context.
									if (!UserManager.getWifi(context)) {
										bitmapUtils.display(bookCover,
												book.getBookCoverPath());
									}
									// The last four characters get the detail_author_text style.
									// With a two-character type label that is "/ " plus the label.
									String author = book.getBookAuthor()
											+ " / "
											+ Util.getBookTypeLabel(book
													.getBookType());
									SpannableString au = new SpannableString(
											author);
									au.setSpan(
											new TextAppearanceSpan(context,
													R.style.detail_author_text),
											author.length() - 4,
											author.length(),
											Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									bookAuthor.setText(au);
									etv.setText(job.getString("bookContent"));
									etv1.setText(book.getChapter());
									// This runs after the flags and bookFreeDownLoadPath are set,
									// because it reads them. It may overwrite the button texts
									// above with the current download progress.
									delegateSet();
									// Both lists are optional in the response. When a key is
									// absent, the strip or comment list keeps its previous
									// contents.
									if (job.has("relativelist")) {
										showRelativelist(job
												.getJSONArray("relativelist"));
									}
									if (job.has("commentlist")) {
										commentlist(job
												.getJSONArray("commentlist"));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						closeProgress();
					}

					@Override
					public void onFailure(HttpException e, String s) {
						Util.showToast(context, "请求失败");
					}

				});

	}

	// 点赞
	private void doPraise() {
		// Praise is a toggle on the server. The reply text decides whether the icon and count go
		// up or down.
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法点赞");
			return;
		}
		if (book == null) {
			return;
		}
		String url = "http://203.0.113.10/api_public/" + "47.goodbook.php?bookId=" + bookid
				+ "&loginName=" + UserManager.currentUserInfo.getUserAccount();
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);

		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress("加载中");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject job = (JSONObject) JsonParser
							.checkError(responseInfo.result);
					// A null reply from JsonParser.checkError, or one without "result", is
					// reported as already praised, and the count is left as it was.
					if (null == job || !job.has("result")) {
						Util.showToast(context, "您已经点过赞了");
					} else {
						String msg = job.getString("result");
						// Counts are kept as strings and parsed here. Incrementing "5" gives "6".
						// Decrementing happens only above zero, so "0" stays "0" when a praise is
						// withdrawn.
						int index = Integer.parseInt(book.getZanNum());
						if ("赞成功".equals(msg)) {// 点赞
							setDrawable(praiseCount, praise_sel);
							if (index >= 0) {
								book.setZanNum(String.valueOf(index + 1));
							}
						} else {
							setDrawable(praiseCount, praise_nor);
							if (index > 0) {
								book.setZanNum(String.valueOf(index - 1));
							}
						}
						Util.showToast(context, job.getString("result"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				closeProgress();
				// The counter text is refreshed after every success callback, including the
				// already-praised branch, from whatever book now holds.
				praiseCount.setText(book.getZanNum());
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				closeProgress();
				Util.showToast(context, "请求数据错误");
			}
		});
	}

	// 立即购买(加入书房)
	private void buy() {
		// Not on the shelf yet: unfinished books open online, bought books are added to the shelf,
		// and all others go through addShelf (free add or purchase).
		if (!isAddShelf) {//没加书房
			if (isUnfinished) {//未完结的
				goReadHtml();
			} else if (isBuy) {//购买过
				//加书架
				addToShelf();
			} else {//加书架
				addShelf();
			}
		} else {//已加书房
			if (book == null) {
				return;
			}
			if (isUnfinished) {//未完结的
				goReadHtml();
			} else {
					//看是否购买过
				if (!isBuy) {
					addShelf();
				}else {
					if (isBuy && !isAddShelf) {
						addToShelf();
					}
					// Download cycle for a bought book. With no download record a full download
					// starts. A waiting, started or loading download is paused, and a cancelled or
					// failed one resumes. A finished one opens the reader.
					DownloadInfo downloadinfo = book.getDownloadinfo();
					if (downloadinfo == null) {
						try {
							DownloadRequestCallBack callback = new DownloadRequestCallBack(
									false);
							downloadManager.addNewDownload(book
									.getDownloadPath(), book,
									book.getBookLocalPath(), true, false,
									callback);
						} catch (DbException e) {
							e.printStackTrace();
						}
					} else {
						HttpHandler.State state = downloadinfo.getState();
						switch (state) {
						case WAITING:
						case STARTED:
						case LOADING:
							try {
								downloadManager.stopDownload(downloadinfo);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							break;
						case CANCELLED:
						case FAILURE:
							try {
								DownloadRequestCallBack callback = new DownloadRequestCallBack(
										false);
								downloadManager.resumeDownload(downloadinfo,
										callback);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							break;
						case SUCCESS:
							ReadingHelper readingHelper = new ReadingHelper(getActivity());
							// The saved reading position must be copied into book before
							// startReading, so the reader opens at the stored chapter and page
							// instead of the start.
							findDBBookProgress();
							readingHelper.startReading(book);
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Same download/read cycle as buy, but it branches on isBuy first. A book that is not bought
	 * goes to addShelf, and an unfinished one also opens the online reader right away.
	 */
	private void btnreadClick() {
		if (!isBuy) {//没购买
			addShelf();

			if (isUnfinished) {//未完结书
				goReadHtml();
			}
		} else {//购买过的
			if (book == null) {
				return;
			}
			if (isUnfinished) {//未完结书
				goReadHtml();
			} else {//看是否加过书架
				if (!isAddShelf && isBuy) {
					addToShelf();
				} else {
					DownloadInfo downloadinfo = book.getDownloadinfo();
					if (downloadinfo == null) {
						try {
							DownloadRequestCallBack callback = new DownloadRequestCallBack(
									false);
							downloadManager.addNewDownload(book
									.getDownloadPath(), book,
									book.getBookLocalPath(), true, false,
									callback);
						} catch (DbException e) {
							e.printStackTrace();
						}
					} else {
						HttpHandler.State state = downloadinfo.getState();
						switch (state) {
						case WAITING:
						case STARTED:
						case LOADING:
							try {
								downloadManager.stopDownload(downloadinfo);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							break;
						case CANCELLED:
						case FAILURE:
							try {
								DownloadRequestCallBack callback = new DownloadRequestCallBack(
										false);
								downloadManager.resumeDownload(downloadinfo,
										callback);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							break;
						case SUCCESS:
							ReadingHelper readingHelper = new ReadingHelper(getActivity());
							findDBBookProgress();
							readingHelper.startReading(book);
							break;
						default:
							break;
						}
					}
				}

			}
		}
	}

	// 加入书房
	private void addShelf() {
		// Both checks come before any request. Free books are bought directly for zero. Paid books
		// open BookBuyFragment with the book, and buyBook runs only when that screen calls back.
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法添加");
			return;
		}

		//免费书直接加入书房
		if (isFree) {
			buyBook(isFree);
			return;
		}
		// The purchase screen is pushed into whichever host shows this detail: a BookStoreFragment
		// parent or a KindsFragmentActivity. Under any other host nothing opens.
		if (getParentFragment() instanceof BookStoreFragment) {
			BookStoreFragment parentf = (BookStoreFragment) getParentFragment();
			BookBuyFragment buy = new BookBuyFragment();
			Bundle bd = new Bundle();
			bd.putParcelable("book", book);
			buy.setArguments(bd);
			buy.setListener(new BookBuyFragment.ClickListener() {

				@Override
				public void click() {
					buyBook(isFree);
				}
			});
			parentf.goFragment(buy);
		} else if (getActivity() != null
				&& getActivity() instanceof KindsFragmentActivity) {
			KindsFragmentActivity kf = (KindsFragmentActivity) getActivity();
			BookBuyFragment buy = new BookBuyFragment();
			Bundle bd = new Bundle();
			bd.putParcelable("book", book);
			buy.setArguments(bd);
			buy.setListener(new BookBuyFragment.ClickListener() {

				@Override
				public void click() {
					buyBook(isFree);
				}
			});
			kf.switchContent(buy);

		}
	}

	/**
	 * Sends the purchase (type=1) for this one book id. On success it updates the user's balance
	 * and book count, stores the book locally and switches the buttons to comment and download.
	 */
	private void buyBook(final boolean isFree) {
		String url = "http://203.0.113.10/api_public/" + "30.buyBook.php?type=" + 1
				+ "&loginName=" + UserManager.currentUserInfo.getUserAccount()
				+ "&bookIds=" + bookid;
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		handler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
						showProgress("加载中...");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject job = (JSONObject) JsonParser
									.checkError(responseInfo.result);
							// The progress dialog is closed before the reply is checked, so it
							// also closes when the reply is an error.
							closeProgress();
							if (null != job) {
								// Paid books reduce the cached balance by the member price,
								// formatted to two decimals. For example, "100" minus "12.5" gives
								// "87.50".
								if (!isFree) {
									String currentB = UserManager.currentUserInfo
											.getBalance();
									UserManager.currentUserInfo.setBalance(
											new DecimalFormat("#.00")
													.format(Double
															.valueOf(currentB)
															.doubleValue()
															- Double.valueOf(
																	book.getBookMemberprice())
																	.doubleValue()));
									// 购买成功 根据是否之前试读过 删除此书
									deleteTryReadDB();
								}
								// The trial flag is cleared before insertBook so a new relation
								// row records a full book. insertBook writes nothing if a shelf
								// row for this id already exists, such as one saved by addTryBook.
								book.setTrial(false);
								insertBook();
								isAddShelf = true;
								isTryRead = false;
								isBuy = true;

								btnTry.setText("立即评论");
								btnBuy.setText("下载书籍");
								if (isFree) {
									Util.showToast(context, "加入书房成功");
								} else {
									String str = job.getString("msg");
									Util.showToast(context, str);
								}

								// The user's book count is raised only when it is already above
								// zero. "3" becomes "4", while "0" stays unchanged.
								int index = Integer
										.parseInt(UserManager.currentUserInfo
												.getBookNum());
								if (index > 0)
									UserManager.currentUserInfo
											.setBookNum(String
													.valueOf(index + 1));
							} else {
								Util.showToast(context,
										JsonParser.errorMsg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						closeProgress();
						Util.showToast(context, "请求数据错误");
					}
				});
	}

	/**
	 * Saves book as a shelf row unless a row with this bookid exists or book is null. It then adds
	 * a reading-state row for the current user with chapter, page, progress and total pages at
	 * zero, unless one is already stored.
	 */
	private void insertBook() {
		try {
			ShelfBook isExistb = db.findFirst(Selector.from(ShelfBook.class)
					.where("bookId", "=", bookid));
			if (isExistb != null || book == null)
				return;
			db.saveBindingId(book);
			RelationTable relation = db.findFirst(Selector
					.from(RelationTable.class)
					.where("userId", "=", UserManager.currentUserInfo.getUserId())
					.and("bookId", "=", book.getBookId()));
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
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 成功下载阅读之前从数据库读取该书的阅读状态(阅读章节、阅读页数等)
	 */
	protected void findDBBookProgress() {
		try {
			// Looks up the current user's reading-state row for this book. If there is none, book
			// keeps the values it already had.
			RelationTable rel = db.findFirst(Selector
					.from(RelationTable.class)
					.where("bookId",
							"=",
							bookid)
					.and(WhereBuilder
							.b("userId",
									"=",
									UserManager.currentUserInfo
											.getUserId())));
			if (rel != null) {
				book.setBookType(rel.getBookType());
				book.setTrial(rel.getIsTrial());
				book.setReadingChapter(rel.getReadingChapter());
				book.setReadingCurrentPage(rel.getReadingCurrentPage());
				book.setReadingProgress(rel.getReadingProgress());
				book.setReadingTotalPage(rel.getReadingTotalPage());
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 购买成功后,如果之前试读过 删除之前的试读数据
	 */
	private void deleteTryReadDB() {
		// Deletes the trial file at the book's local path. That is the same path the full download
		// writes to, so a stale trial file would otherwise be left at the target.
		File file = new File(book.getBookLocalPath());
		if (file.exists()) {
			file.delete();
		}
		DownloadInfo dli = book.getDownloadinfo();
		if (dli != null) {
			try {
				downloadManager.removeDownload(dli);
				book.setDownloadinfo(null);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reattaches any existing download for this book id to the newly built book, and makes its
	 * progress callbacks redraw this screen's buttons. It then refreshes either the trial button
	 * or the main button.
	 */
	private void delegateSet() {
		if (book == null) {
			return;
		}
		book.setDownloadinfo(downloadManager.getDownloadInfo(bookid));
		String downloadurl = "";
		if (book.getDownloadinfo() != null) {
			DownloadInfo downloadInfo = book.getDownloadinfo();
			HttpHandler<File> handler = downloadInfo.getHandler();
			downloadurl = downloadInfo.getDownloadUrl();
			if (handler != null) {
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					// The callback is replaced only when it is empty or belongs to one of the
					// bookshelf adapters. The try flag comes from comparing the download URL with
					// the trial URL, so trial progress goes to the trial button.
					if (managerCallBack.getBaseCallBack() == null
							|| managerCallBack.getBaseCallBack() instanceof BookShelfGridAdapter.DownloadRequestCallBackGird
							|| managerCallBack.getBaseCallBack() instanceof BookShelfListAdapter.DownloadRequestCallBackList) {
						managerCallBack
								.setBaseCallBack(new DownloadRequestCallBack(
										downloadurl.equals(bookFreeDownLoadPath)));
					}
				}
			}
		}
		// A trial download counts only while the book is not on the shelf and the trial URL is
		// non-empty. Otherwise the main button shows the download state.
		if (!isAddShelf && !TextUtils.isEmpty(bookFreeDownLoadPath)
				&& downloadurl.equals(bookFreeDownLoadPath)) {
			refreshTryBtn();
		} else {
			refreshBtn();
		}

	}

	/**
	 * Forwards every download event to one of the two button refreshers. Which one is chosen at
	 * construction: trial downloads redraw btnTry, full downloads redraw btnBuy.
	 */
	public class DownloadRequestCallBack extends RequestCallBack<File> {
		private boolean istry;

		public DownloadRequestCallBack(boolean isTryRead) {
			istry = isTryRead;
		}

		@Override
		public void onStart() {
			if (istry) {
				refreshTryBtn();
				// The main button is disabled while a trial download starts. It is enabled again
				// on trial success or failure.
				btnBuy.setEnabled(false);
			} else {
				refreshBtn();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			if (istry) {
				refreshTryBtn();
			} else {
				refreshBtn();
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			if (istry) {
				refreshTryBtn();
				btnBuy.setEnabled(true);
			} else {
				refreshBtn();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			if (istry) {
				refreshTryBtn();
				btnBuy.setEnabled(true);
			} else {
				refreshBtn();
			}
		}

		@Override
		public void onCancelled() {
			if (istry) {
				refreshTryBtn();
				// A cancelled trial download re-enables the trial button.
				btnTry.setEnabled(true);
			} else {
				refreshBtn();
			}
		}
	}

	/**
	 * Fills the horizontal related-books strip. Tapping an item opens a new BookDetailFragment for
	 * that book id in the same host that addShelf uses.
	 */
	private void showRelativelist(JSONArray jsonArray) {
		if (jsonArray == null) {
			return;
		}
		try {
			// A new list is built on each call, and the click listener reads from the field, so
			// positions always index the list from the latest response.
			likes = new ArrayList<Relative>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jobj = jsonArray.getJSONObject(i);
				Relative rl = new Relative();
				rl.setBookId(jobj.getString("bookId"));
				rl.setBookCoverPath(jobj.getString("bookCoverPath"));
				rl.setBookName(jobj.getString("bookName"));
				likes.add(rl);
			}
			GalleryAdapter mAdapter = new GalleryAdapter(context, likes);
			rcv.setAdapter(mAdapter);
			mAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {

				@Override
				public void onItemClick(View view, int position) {
					if (getParentFragment() instanceof BookStoreFragment) {
						BookStoreFragment parentf = (BookStoreFragment) getParentFragment();
						BookDetailFragment bdf = new BookDetailFragment();
						Bundle bundle = new Bundle();
						bundle.putString("bookid", likes.get(position)
								.getBookId());
						bdf.setArguments(bundle);
						parentf.goFragment(bdf);
					} else if (getActivity() != null
							&& getActivity() instanceof KindsFragmentActivity) {
						KindsFragmentActivity kf = (KindsFragmentActivity) getActivity();

						BookDetailFragment bdf = new BookDetailFragment();
						Bundle bundle = new Bundle();
						bundle.putString("bookid", likes.get(position)
								.getBookId());
						bdf.setArguments(bundle);
						kf.switchContent(bdf);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 免费试读或者立即评论
	 */
	private void tryReadorComm() {
		// Handles the second button. Unfinished books open online. While isTryRead is set it
		// starts, resumes or opens the trial; otherwise it opens comments.
		if (isUnfinished) {
			goReadHtml();
		} else {
			if (isTryRead) {
				// isTryRead is false until a detail response arrives, so book is always set when
				// this branch runs. A trial that is waiting or loading ignores the tap, unlike the
				// main button, which pauses.
				DownloadInfo downloadinfo = book.getDownloadinfo();
				if (downloadinfo == null) {
					addTryBook();
				} else {
					HttpHandler.State state = downloadinfo.getState();
					switch (state) {
					case CANCELLED:
					case FAILURE:
						try {
							DownloadRequestCallBack callback = new DownloadRequestCallBack(
									true);
							downloadManager.resumeDownload(downloadinfo,
									callback);
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						break;
					case SUCCESS:
						ReadingHelper readingHelper = new ReadingHelper(getActivity());
						findDBBookProgress();
						readingHelper.startReading(book);
						break;
					default:
						break;
					}
				}
			} else {
				// Comments open only when the button really reads "立即评论". It may instead show a
				// percentage or "下载失败" (download failed).
				String text = btnTry.getText().toString();
				if (!TextUtils.isEmpty(text) && "立即评论".equals(text)) {
					goCommentFragment();
				}
			}
		}
	}

	// 加入书架
	private void addToShelf() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法添加");
			return;
		}
		if (book == null) {
			return;
		}
		String url = "http://203.0.113.10/api_public/" + "17.addshelf.php?loginName="
				+ UserManager.currentUserInfo.getUserAccount() + "&bookId="
				+ bookid;
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);

		handler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject object = (JSONObject) JsonParser
									.checkError(responseInfo.result);
							// For unfinished books a successful reply changes nothing here, since
							// buy already opened the online reader.
							if (isUnfinished) {
							} else if (null != object) {
								isAddShelf = true;
								Util.showToast(context, "加入成功");
								// After a successful shelf add the main button offers "下载书籍"
								// (download book). The next tap runs the download cycle in buy.
								btnBuy.setText("下载书籍");
							} else {
								Util.showToast(context,
										JsonParser.errorMsg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {

					}
				});

	}

	// 添加试读书
	private void addTryBook() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法添加");
			return;
		}
		if (book == null) {
			return;
		}
		String url = "http://203.0.113.10/api_public/" + "17.addshelf.php?loginName="
				+ UserManager.currentUserInfo.getUserAccount() + "&bookId="
				+ bookid;
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);

		handler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject job = null;
						try {
							job = (JSONObject) JsonParser
									.checkError(responseInfo.result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (null != job) {
							// The trial flag and bookType "1" are set before insertBook so the new
							// shelf and reading-state rows record a trial.
							book.setTrial(true);
							book.setBookType("1");
							insertBook();
							try {
								DownloadRequestCallBack callback = new DownloadRequestCallBack(
										true);
								// The trial downloads from bookFreeDownLoadPath with a try
								// callback. delegateSet later recognises it by that URL.
								downloadManager
										.addNewDownload(
												bookFreeDownLoadPath,
												book,
												book.getBookLocalPath(),
												true, false, callback);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Util.showToast(context, "请求数据错误");
					}
				});
	}

	/**
	 * Replaces the comment rows with the parsed array. A non-empty result hides any visible empty
	 * footer.
	 */
	public void commentlist(JSONArray jsonArray) {
		if (null != jsonArray) {
			List<CommentEntity> commentlist = JsonParser
					.parserBookdetailComment(jsonArray);
			if (list.size() > 0) {
				list.clear();
			}
			if (commentlist.size() > 0) {
				list.addAll(commentlist);
				if (fv != null && fv.getVisibility() == View.VISIBLE) {
					fv.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			} else {
				// The footer is added only when none is showing, which keeps a repeated empty
				// response from stacking several footers.
				if (fv == null || fv.getVisibility() != View.VISIBLE) {
					fv = LayoutInflater.from(getActivity()).inflate(
							R.layout.cube_views_load_more_default_footer, null);
					TextView tv = (TextView) fv
							.findViewById(R.id.cube_views_load_more_default_footer_text_view);
					tv.setText("暂无评论");
					mListView.addFooterView(fv);
				}
			}
		}
	}

	/**
	 * Requires book to be set. The trial button shows "免费试读" with no download, otherwise the
	 * percentage, replaced by "下载失败" on failure and back to "免费试读" on success.
	 */
	private void refreshTryBtn() {
		DownloadInfo downloadinfo = book.getDownloadinfo();
		if (downloadinfo == null) {
			btnTry.setText("免费试读");
		} else {
			// The progress is multiplied by 100 before the division. For example, 512 of 2048
			// bytes gives 25, shown as "25%". An unknown length shows "0%".
			if (downloadinfo.getFileLength() > 0) {
				int progress = (int) (downloadinfo.getProgress() * 100 / downloadinfo
						.getFileLength());
				btnTry.setText(progress + "%");
			} else {
				btnTry.setText("0%");
			}

			HttpHandler.State state = downloadinfo.getState();
			switch (state) {
			case FAILURE:
				btnTry.setText("下载失败");
				break;
			case SUCCESS:
				btnTry.setText("免费试读");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sets the main button text from the flags and the download state. Unfinished: "阅读书籍". Not
	 * bought and not free: "购买". Free and not shelved: "加入书房". Bought: download progress, "下载失败"
	 * or "阅读书籍".
	 */
	public void refreshBtn() {
		if (isUnfinished) {
			btnBuy.setText("阅读书籍");
		} else {
			if (!isFree && !isAddShelf && !isBuy) {
				btnBuy.setText("购买");
			} else if (isFree && !isAddShelf) {
				btnBuy.setText("加入书房");
			} else if (!isBuy) {
				btnBuy.setText("购买");
			} else {
				DownloadInfo downloadinfo = book.getDownloadinfo();
				if (downloadinfo == null) {
					// With no download record, a bought book off the shelf still offers "加入书房",
					// and a shelved one offers "下载书籍".
					if (isBuy && !isAddShelf) {
						btnBuy.setText("加入书房");
					} else {
						btnBuy.setText("下载书籍");
					}
				} else {
					if (downloadinfo.getFileLength() > 0) {
						int progress = (int) (downloadinfo.getProgress() * 100 / downloadinfo
								.getFileLength());
						btnBuy.setText(progress + "%");
					} else {
						btnBuy.setText("0%");
					}
					HttpHandler.State state = downloadinfo.getState();
					switch (state) {
					case FAILURE:
						btnBuy.setText("下载失败");
						break;
					case SUCCESS:
						btnBuy.setText("阅读书籍");
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// 收藏
	private void doCollection() {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		}
		if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "暂未登录 无法收藏");
			return;
		}
		if (book == null) {
			return;
		}
		String url = "http://203.0.113.10/api_public/" + "10.collectbook.php?bookId="
				+ bookid + "&loginName="
				+ UserManager.currentUserInfo.getUserAccount();
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);

		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress("加载中");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject job = (JSONObject) JsonParser
							.checkError(responseInfo.result);
					if (null != job && job.has("result")) {
						String msg = job.getString("result");
						// Both counters are parsed from strings and change together. Neither is
						// decremented below zero: at book count "0", withdrawing leaves both
						// unchanged.
						int index = Integer.parseInt(book.getCollectNum());
						int num = Integer
								.parseInt(UserManager.currentUserInfo
										.getCollect());
						if ("收藏成功".equals(msg)) {// 收藏
							setDrawable(collectCount, collect_sel);
							if (index >= 0) {
								book.setCollectNum(String.valueOf(index + 1));
								UserManager.currentUserInfo
										.setCollect(String.valueOf(num + 1));
							}
						} else {
							setDrawable(collectCount, collect_nor);
							if (index > 0) {
								book.setCollectNum(String.valueOf(index - 1));
								UserManager.currentUserInfo
										.setCollect(String.valueOf(num - 1));
							}
						}
						Util.showToast(context, job.getString("result"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				closeProgress();
				collectCount.setText(book.getCollectNum());
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				closeProgress();
				Util.showToast(context, "请求数据错误");
			}
		});

	}

	private void setCount(int index) {
		switch (index) {

		default:
			break;
		}
	}

	/**
	 * setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set to
	 * the drawable's minimum size first. The icon goes above the counter text.
	 */
	private void setDrawable(TextView view, Drawable drawable) {
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		view.setCompoundDrawables(null, drawable, null, null);
	}

	/**
	 * Opens the full comment list in KindsFragmentActivity. The target fragment name and the book
	 * id are passed as extras.
	 */
	private void goCommentFragment() {
		Intent comment = new Intent(getActivity(), KindsFragmentActivity.class);
		comment.putExtra("fragment", "CommentListFragment");
		comment.putExtra("bookid", bookid);
		startActivity(comment);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Called from the share dialog's listener. It needs a loaded book and a logged-in user, then
	 * passes the whole book as a Parcelable to the share-to-circle screen.
	 */
	protected void shareToBookFriends() {
		if (book == null) {
			Util.showToast(getActivity(), "获取图书信息失败");
			return;
		}

		if (!UserManager.isLogin()) {
			Util.showToast(getActivity(), "请先登录");
			return;
		}
		Intent intent = new Intent(getActivity(), KindsFragmentActivity.class);
		intent.putExtra("fragment", "ShareToCircleFragment");
		Bundle bundle = new Bundle();
		bundle.putParcelable("book", book);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 跳转到网页观看
	private void goReadHtml() {
		Intent intent = new Intent(getActivity(), KindsFragmentActivity.class);
		intent.putExtra("fragment", "ReadingHtmlFragment");
		intent.putExtra("bookId", book.getBookId());
		startActivity(intent);
	}
}
