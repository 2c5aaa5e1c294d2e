/*
 * Drives a bookshelf grid in which each cell shows a book's cover, its name, the percentage read,
 * a red reminder dot and a circular download indicator. getView binds a recycled ViewHolder to a
 * ShelfBook. If that book has a live download request, getView also points the download manager's
 * callback at a grid callback that holds a weak reference to the holder, so each download event
 * redraws only that cell through refresh(). Tapping a cell opens the reader, or starts, pauses or
 * resumes a download, depending on the book type and the download state. A drag-success on a cell
 * opens an action sheet that confirms the deletion.
 */
package founder.com.xm.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import founder.com.xm.R;
import founder.com.xm.download.DownloadManager;
import founder.com.xm.download.DownloadService;
import founder.com.xm.entities.DownloadInfo;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.fragment.BookDetailFragment;
import founder.com.xm.fragment.BookShelfFragment;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.Util;
import founder.com.xm.wig.ActionSheet;
import founder.com.xm.wig.CircleProgress;
import founder.com.xm.wig.MyRelativeLayout;
import founder.com.xm.wig.RoundImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import rmkj.android.ggebook.reading.activity.ReadingHelper;

public class BookShelfGridAdapter extends BaseAdapter {
	private Context context;
	private List<ShelfBook> booklist;

	private DbUtils db;
	private View.OnLongClickListener delegate;

	private LayoutInflater mInflater;
	private BookShelfFragment bookshelff;
	private ReadingHelper readingHelper = null;
	private DownloadManager downloadManager;
	private BitmapUtils bitmapUtils;

	public BookShelfGridAdapter(Context context, List<ShelfBook> booklist, View.OnLongClickListener delegate) {
		this.context = context;
		this.booklist = booklist;
		this.delegate = delegate;
		this.db = DbUtils.create(context);
		// The long-click delegate must itself be the BookShelfFragment, or this cast throws
		// ClassCastException. Its readingHelper is copied once here, so replacing it in the
		// fragment later is not seen by this adapter.
		this.bookshelff = (BookShelfFragment) delegate;
		this.readingHelper = bookshelff.readingHelper;
		this.mInflater = LayoutInflater.from(context);
		this.downloadManager = DownloadService.getDownloadManager(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		// One placeholder cover is used both while an image loads and when loading fails. RGB_565
		// keeps two bytes per pixel and has no alpha channel.
		bitmapUtils.configDefaultLoadingImage(R.mipmap.general__book_cover_view__empty_cover);
		bitmapUtils.configDefaultLoadFailedImage(R.mipmap.general__book_cover_view__empty_cover);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
	}

	/**
	 * 停止所有下载
	 */
	public void stop() {
		try {
			// A DbException from the manager is printed and swallowed, so callers cannot tell
			// whether stopping failed.
			this.downloadManager.stopAllDownload();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public interface OnUDragSuccessListener {
		void delete();
	}

	/*
	 * 图书删除时的回调
	 */
	public class DragSuccessListener implements OnUDragSuccessListener {
		ShelfBook dragbook;

		public DragSuccessListener(ShelfBook book) {
			dragbook = book;
		}

		/**
		 * Does not delete directly; it routes through removeItem, which asks the user to confirm
		 * first.
		 */
		public void delete() {
			removeItem(dragbook);
		}
	}

	public void removeItem(final ShelfBook book) {

		// Local books get a two-choice sheet (shelf plus file, or shelf only); network books get a
		// single delete that also drops their download record.
		if (book.isLocal()) {
			showDialogLocalbook(book);
		} else {
			showDialogNetbook(book);
		}
	}

	private void showDialogLocalbook(final ShelfBook book) {
		// The style is applied to the shared context before the builder runs, so the sheet picks
		// it up; this changes the theme of that context for any later use.
		context.setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet
				.createBuilder(context, bookshelff.getChildFragmentManager()).setCancelButtonTitle("取消")
				.setOtherButtonTitles("删除书架及本地文件", "仅从书架删除").setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						// Index 0 is the first other-button title, which removes both the shelf
						// entry and the file. Any other index removes only the shelf entry and
						// leaves the file on disk.
						if (index == 0) {
							File file = new File(book.getBookLocalPath());
							if (file.exists()) {
								file.delete();
							}
							bookshelff.deleteShelfBook(book);
							// The fragment must remove the book from the same list passed to this
							// adapter, or the grid redraws with the deleted cell still present.
							BookShelfGridAdapter.this.notifyDataSetChanged();
						} else {
							bookshelff.deleteShelfBook(book);
							BookShelfGridAdapter.this.notifyDataSetChanged();
						}

					}

					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

					}
				}).show();
	}

	private void showDialogNetbook(final ShelfBook book) {
		context.setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet
				.createBuilder(context, bookshelff.getChildFragmentManager()).setCancelButtonTitle("取消")
				.setOtherButtonTitles("删除").setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						// The sheet has one button, so the index is ignored. The download record
						// is removed before the file and shelf entry are deleted; a DbException
						// there is printed and the deletion still goes ahead.
						DownloadInfo dli = book.getDownloadinfo();
						if (dli != null)
							try {
								downloadManager.removeDownload(dli);
							} catch (DbException e) {
								e.printStackTrace();
							}
						File file = new File(book.getBookLocalPath());
						if (file.exists()) {
							file.delete();
						}
						bookshelff.deleteShelfBook(book);
						BookShelfGridAdapter.this.notifyDataSetChanged();

					}

					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

					}
				}).show();
	}

	@Override
	public int getCount() {
		return booklist.size();
	}

	@Override
	public Object getItem(int position) {
		return booklist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever items shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;// 声明一个新的holder对象

		if (convertView == null) {// 如果缓存convertView为空 则创建convertView并给holder里相应的view赋值
			// 由mInflater加载进来
			convertView = mInflater.inflate(R.layout.bookshelfitem, parent,
					false);
			holder = new ViewHolder();

			holder.rl = (MyRelativeLayout) convertView
					.findViewById(R.id.bookshelfitembg);
			holder.bookcover = (RoundImageView) convertView
					.findViewById(R.id.bookcover);
			holder.tag = (ImageView) convertView.findViewById(R.id.read_tag);
			holder.pw = (CircleProgress) convertView
					.findViewById(R.id.progresspercent);
			// The percent style is set once at inflation, because the holder and its views are
			// reused afterwards.
			holder.pw.setType(CircleProgress.PERCENT);
			holder.bookname = (TextView) convertView
					.findViewById(R.id.textview_bookname);
			holder.readp = (TextView) convertView
					.findViewById(R.id.readprogress);
			holder.redTip = (ImageView) convertView.findViewById(R.id.red_tip);

			convertView.setTag(holder);
		} else {// 如果缓存convertView不为空 则直接复用其holder

			holder = (ViewHolder) convertView.getTag();

		}

		ShelfBook book = booklist.get(position);
		// 小红点提醒
		String remind = book.getRemind();
		// update() also calls refresh(), so the progress circle reflects the current DownloadInfo
		// before any callback fires.
		holder.update(book);

		// The dot appears only when remind equals "1"; null, empty or any other value hides it.
		if (!TextUtils.isEmpty(remind) && "1".equals(remind))
			holder.redTip.setVisibility(View.VISIBLE);
		else
			holder.redTip.setVisibility(View.GONE);

		if (book.getDownloadinfo() != null) {

			DownloadInfo downloadInfo = book.getDownloadinfo();
			HttpHandler<File> handler = downloadInfo.getHandler();
			// A null handler means no request is in flight, so there is no callback to re-target.
			if (handler != null) {
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					// A null base callback, or one owned by the detail screen or the list adapter,
					// is replaced so that events redraw this grid. A grid callback that is already
					// installed is kept, and only its tag changes below.
					if (managerCallBack.getBaseCallBack() == null || managerCallBack.getBaseCallBack() instanceof BookDetailFragment.DownloadRequestCallBack || managerCallBack.getBaseCallBack() instanceof BookShelfListAdapter.DownloadRequestCallBackList) {
						managerCallBack.setBaseCallBack(new DownloadRequestCallBackGird());
					}
				}

				// The tag is reset on every bind because this holder now shows this book. The weak
				// reference lets a discarded cell be garbage-collected while the download runs.
				callBack.setUserTag(new WeakReference<ViewHolder>(holder));
			}
		}

		return convertView;
	}

	public class ViewHolder {
		public MyRelativeLayout rl;
		public RoundImageView bookcover;
		public TextView bookname;
		public ImageView tag;
		public CircleProgress pw;
		public TextView readp;

		public ImageView redTip;


		/**
		 * This is the book last passed to update(); refresh() and the click handler read its
		 * state.
		 */
		private ShelfBook book;

		public void update(ShelfBook book) {
			this.book = book;

			bookname.setText(book.getBookName());
			readp.setText("已读" + book.getReadingProgress() + "%");
			// If there is no cover path, or a local book's cover file is missing, the cover comes
			// from a built-in image for epub, txt or pdf. Other file types set no image on this
			// branch.
			if (TextUtils.isEmpty(book.getBookCoverPath())) {
				if (book.getBookFileType().equalsIgnoreCase("epub")) {
					bookcover.setImageResource(R.mipmap.general__shared__cover_epub);
				} else if (book.getBookFileType().equalsIgnoreCase("txt")) {
					bookcover.setImageResource(R.mipmap.general__shared__cover_txt);
				} else if (book.getBookFileType().equalsIgnoreCase("pdf")) {
					bookcover.setImageResource(R.mipmap.general__shared__cover_pdf);
				}
			} else if (book.isLocal() && !new File(book.getBookCoverPath()).exists()) {
				if (book.getBookFileType().equalsIgnoreCase("epub")) {
					bookcover.setImageResource(R.mipmap.general__shared__cover_epub);
				} else if (book.getBookFileType().equalsIgnoreCase("txt")) {
					bookcover.setImageResource(R.mipmap.general__shared__cover_txt);
				} else if (book.getBookFileType().equalsIgnoreCase("pdf")) {
					bookcover.setImageResource(R.mipmap.general__shared__cover_pdf);
				}
			} else
				bitmapUtils.display(bookcover, book.getBookCoverPath());

			// Listeners are bound again on each update because a recycled holder may now show a
			// different book.
			rl.setOnLongClickListener(delegate);
			rl.setOnClickListener(new OnBookClick(book, this));

			rl.setOnuDragSuccessListener(new DragSuccessListener(book));
			refresh();
		}

		public void refresh() {

			DownloadInfo downloadinfo = book.getDownloadinfo();

			// With no download, the circle is hidden for an empty book type or type "1"; any other
			// type shows it as not started.
			if (downloadinfo == null) {
				if (TextUtils.isEmpty(book.getBookType())) {
					pw.setVisibility(View.GONE);
				} else if (!TextUtils.isEmpty(book.getBookType()) && "1".equals(book.getBookType())) { //图文的情况

					pw.setVisibility(View.GONE);

				} else {
					pw.setVisibility(View.VISIBLE);
					pw.setmSubCurProgress(CircleProgress.PROGRESS_UN_START);
				}

			} else {
				// For example, progress 512 with length 2048 gives 512*100/2048 = 25. The value -2
				// passes through unchanged as the unzipping marker. A length of 0 or less shows
				// "not started" and avoids dividing by zero.
				if (downloadinfo.getFileLength() > 0) {

					int progress = 0;

					if (downloadinfo.getProgress() == -2) {
						progress = -2;// 解压中
					} else {
						progress = (int) (downloadinfo.getProgress() * 100 / downloadinfo
								.getFileLength());
					}

					pw.setmSubCurProgress(progress);
				} else {
					pw.setmSubCurProgress(CircleProgress.PROGRESS_UN_START);
				}
				HttpHandler.State state = downloadinfo.getState();
				// Only SUCCESS hides the circle; LOADING and any state not listed fall to default
				// and stay visible.
				switch (state) {
					case WAITING:
						pw.setVisibility(View.VISIBLE);
						break;
					case STARTED:
						pw.setVisibility(View.VISIBLE);

						break;
					case CANCELLED:
						pw.setVisibility(View.VISIBLE);

						break;
					case SUCCESS:
						pw.setVisibility(View.GONE);
						break;
					case FAILURE:
					default:
						pw.setVisibility(View.VISIBLE);
						break;
				}
			}
		}

	}

	// 书架图书点击处理
	private class OnBookClick implements View.OnClickListener {

		private ShelfBook book;
		private ViewHolder viewHolder;

		public OnBookClick(ShelfBook shelfBook, ViewHolder viewHolder) {
			this.book = shelfBook;
			this.viewHolder = viewHolder;
		}

		@Override
		public void onClick(View v) {
			String type = book.getBookType();
			// Type "1" opens HTML reading whatever the download state is.
			if (!TextUtils.isEmpty(type) && "1".equals(type)) { // 图文类型

				bookshelff.startHtmlReading(book);

			} else {
				DownloadInfo downloadinfo = book.getDownloadinfo();
				// With no DownloadInfo, a local book opens straight away. A remote book starts a
				// new download after the network checks, and on a connection other than WiFi the
				// download starts only after the user confirms.
				if (downloadinfo == null) {
					if (book.isLocal()) {
						bookshelff.checkIndex(book);
						readingHelper.startReading(book);
					} else {
						if (!Util.isNetworkAvailable(context)) {
							Util.showToast(context, "网络不可用");
							// With no network, the method returns without creating a download
							// record.
							return;
						}
						if (!Util.isWiFiConnected(context)) {
							new AlertDialog.Builder(context)
									.setTitle("提示")
									.setMessage("当前非wifi网络，有可能产生流量费用，是否继续？")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											try {
												DownloadRequestCallBackGird callBackImpl = new DownloadRequestCallBackGird();
												// The callback is given a weak reference to the
												// tapped cell's holder, so progress redraws that
												// cell without keeping it alive.
												callBackImpl
														.setUserTag(new WeakReference<ViewHolder>(viewHolder));
												downloadManager
														.addNewDownload(
																book.getDownloadPath(),
																book,
																book.getBookLocalPath(),
																true,
																false,
																callBackImpl);

											} catch (DbException e) {
												e.printStackTrace();
											}
										}
									})
									.setNegativeButton("取消", null)
									.create().show();

						} else {
							try {
								DownloadRequestCallBackGird callBackImpl = new DownloadRequestCallBackGird();
								callBackImpl
										.setUserTag(new WeakReference<ViewHolder>(viewHolder));
								downloadManager.addNewDownload(
										book.getDownloadPath(), book,
										book.getBookLocalPath(), true, false,
										callBackImpl);
							} catch (DbException e) {
								e.printStackTrace();
							}

						}

					}

				} else {

					HttpHandler.State state = downloadinfo.getState();
					// A tap acts as a toggle: active states stop the download, and cancelled or
					// failed downloads resume, with the same network and WiFi checks as a new
					// download.
					switch (state) {
						case WAITING:
						case STARTED:
						case LOADING:
							// 停止下载
							try {
								downloadManager.stopDownload(downloadinfo);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							break;
						case CANCELLED:
						case FAILURE:
							// 启动下载
							if (!Util.isNetworkAvailable(context)) {
								Util.showToast(context, "网络不可用");
								return;
							}
							if (!Util.isWiFiConnected(context)) {// 非wifi网络，需要确认
								new AlertDialog.Builder(context)
										.setTitle("提示")
										.setMessage("当前非wifi网络，有可能产生流量费用，是否继续？")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												try {
													DownloadRequestCallBackGird callBackImpl = new DownloadRequestCallBackGird();
													callBackImpl
															.setUserTag(new WeakReference<ViewHolder>(viewHolder));
													downloadManager
															.resumeDownload(
																	downloadinfo,
																	callBackImpl);
												} catch (DbException e) {
													LogUtils.e(e.getMessage(), e);
												}
											}
										})
										.setNegativeButton("取消", null)
										.create().show();
							} else {
								try {
									DownloadRequestCallBackGird callBackImpl = new DownloadRequestCallBackGird();
									callBackImpl
											.setUserTag(new WeakReference<ViewHolder>(viewHolder));
									downloadManager.resumeDownload(
											downloadinfo, callBackImpl);
								} catch (DbException e) {
									LogUtils.e(e.getMessage(), e);
								}
							}

							break;
						case SUCCESS:
							// 开启阅读器
							ShelfBook sharebook = null;
							try {
								// The stored copy is looked up by bookId. If the query fails or
								// finds nothing, the in-memory book is used instead, so reading
								// still opens.
								sharebook = db.findFirst(Selector
										.from(ShelfBook.class).where("bookId", "=",
												book.getBookId()));
							} catch (DbException e) {
								e.printStackTrace();
							}
							if (sharebook == null) {
								sharebook = book;
							}

							// checkIndex runs before startReading, matching the local-book path
							// above.
							bookshelff.checkIndex(sharebook);
							readingHelper.startReading(sharebook);

							break;
						default:
							break;
					}
				}
			}
		}

	}

	// 刷新grid中某item
	public class DownloadRequestCallBackGird extends RequestCallBack<File> {
		/**
		 * userTag is expected to be a WeakReference to a ViewHolder, as set in getView and
		 * onClick. A missing tag or a collected holder makes this a no-op.
		 */
		private void refreshListItem() {
			if (userTag != null) {
				WeakReference<ViewHolder> tag = (WeakReference<ViewHolder>) userTag;
				ViewHolder holder = tag.get();
				if (holder != null) {
					holder.refresh();
				}
			}
		}

		/**
		 * Every lifecycle event only redraws the cell. refresh() reads progress and state from the
		 * book's DownloadInfo rather than from the callback arguments.
		 */
		@Override
		public void onStart() {
			refreshListItem();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			refreshListItem();
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			refreshListItem();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			refreshListItem();
		}

		@Override
		public void onCancelled() {
			refreshListItem();
		}
	}
}
