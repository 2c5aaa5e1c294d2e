/*
 * Shows shelf books as list rows with a cover, author, read percentage and download progress
 * wheel, and turns taps and long presses into reading, downloading or deleting. getView binds a
 * ViewHolder to each ShelfBook. When the book has a live HttpHandler, getView also points that
 * handler's callback at a DownloadRequestCallBackList tagged with the holder, so download events
 * call ViewHolder.refresh on the row. OnBookClick picks start, pause, resume or open from the
 * DownloadInfo state, and OnBookLongClick opens an action sheet that deletes the book. The adapter
 * edits the caller's book list directly and relies on the owning BookShelfFragment for the reading
 * helper, index checks, deletion and its current adapter.
 */
package founder.com.xm.adapter;

import android.annotation.SuppressLint;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import rmkj.android.ggebook.reading.activity.ReadingHelper;

public class BookShelfListAdapter extends BaseAdapter {
	/**
	 * The caller's list itself: the delete handlers remove entries from it directly, and getCount
	 * reads its size on each call.
	 */
	private List<ShelfBook> booklist;
	private Context context;
	private LayoutInflater mInflater;
	private BitmapUtils bitmapUtils;
	private BookShelfFragment bookshelff;
	private DownloadManager downloadManager;
	private ReadingHelper readingHelper = null;

	public BookShelfListAdapter(Context context, List<ShelfBook> booklist,
			View.OnLongClickListener onLongClick) {
		this.context = context;
		this.booklist = booklist;
		// The long-click argument must be the BookShelfFragment, or this cast throws
		// ClassCastException. The fragment supplies the reading helper, index checks, deletion and
		// the child fragment manager for action sheets.
		bookshelff = (BookShelfFragment) onLongClick;
		// Read once here, so a helper the fragment assigns later is not seen by this adapter.
		readingHelper = bookshelff.readingHelper;
		mInflater = LayoutInflater.from(context);
		downloadManager = DownloadService.getDownloadManager(context);
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
		// Loading and failure both show the empty-cover image. RGB_565 stores 2 bytes per pixel
		// instead of 4 and has no alpha.
		bitmapUtils
				.configDefaultLoadingImage(R.mipmap.general__book_cover_view__empty_cover);
		bitmapUtils
				.configDefaultLoadFailedImage(R.mipmap.general__book_cover_view__empty_cover);
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are recycled: views are looked up once per inflated row and cached in a ViewHolder
		// through setTag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bookshelfitemlist, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.rl = (RelativeLayout) convertView
					.findViewById(R.id.bookshelflistitembg);
			viewHolder.bookcover = (ImageView) convertView
					.findViewById(R.id.bookcoverl);
			viewHolder.tag = (ImageView) convertView
					.findViewById(R.id.read_tagl);
			viewHolder.pw = (CircleProgress) convertView
					.findViewById(R.id.progresspercentl);
			viewHolder.pw.setType(CircleProgress.SECTOR);
			viewHolder.bookname = (TextView) convertView
					.findViewById(R.id.textview_booknamel);
			viewHolder.bookAuthor = (TextView) convertView
					.findViewById(R.id.textview_author);
			viewHolder.readprogress = (TextView) convertView
					.findViewById(R.id.textview_readprogressl);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final ShelfBook book = booklist.get(position);
		// update also replaces the row's click listeners, so a recycled row acts on the book it
		// now shows.
		viewHolder.update(book);
		DownloadInfo downloadinfo = book.getDownloadinfo();
		if (downloadinfo != null) {
			HttpHandler<File> handler = downloadinfo.getHandler();
			if (handler != null) {
				// 修改回调
				RequestCallBack<File> callBack = handler.getRequestCallBack();
				// The forwarded callback is switched to a list callback only when it is missing or
				// belongs to the grid adapter or the detail screen; any other base callback is
				// kept.
				if (callBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack managerCallBack = (DownloadManager.ManagerCallBack) callBack;
					if (managerCallBack.getBaseCallBack() == null
							|| managerCallBack.getBaseCallBack() instanceof BookShelfGridAdapter.DownloadRequestCallBackGird
							|| managerCallBack.getBaseCallBack() instanceof BookDetailFragment.DownloadRequestCallBack) {
						managerCallBack
								.setBaseCallBack(new DownloadRequestCallBackList());
					}
				}
				// Retagging on every bind aims the callback at the holder now showing this book.
				// The weak reference lets a discarded holder be collected, and refreshListItem
				// then does nothing.
				callBack.setUserTag(new WeakReference<ViewHolder>(viewHolder));
			}
		}
		return convertView;
	}

	/**
	 * Caches one row's views and remembers the bound book, so refresh can redraw the download
	 * state without a full rebind.
	 */
	public class ViewHolder {
		public RelativeLayout rl;
		public ImageView bookcover;
		public CircleProgress pw;
		public TextView bookname;
		public TextView bookAuthor;
		public ImageView tag;
		public TextView readprogress;

		private ShelfBook book;

		public void update(ShelfBook book) {
			this.book = book;
			bookname.setText(book.getBookName());
			bookAuthor.setText(book.getBookAuthor());
			readprogress.setText("已读" + book.getReadingProgress() + "%");
			// With no cover path, a placeholder is chosen by file type (epub, txt or pdf,
			// case-insensitive). Any other type sets no image, and a null type throws
			// NullPointerException here.
			if (TextUtils.isEmpty(book.getBookCoverPath())) {
				if (book.getBookFileType().equalsIgnoreCase("epub")) {
					bookcover
							.setImageResource(R.mipmap.general__shared__cover_epub);
				} else if (book.getBookFileType().equalsIgnoreCase("txt")) {
					bookcover
							.setImageResource(R.mipmap.general__shared__cover_txt);
				} else if (book.getBookFileType().equalsIgnoreCase("pdf")) {
					bookcover
							.setImageResource(R.mipmap.general__shared__cover_pdf);
				}
			} else {
				// A local book loads its cover only if the file exists, and otherwise falls back
				// to the same type placeholders. A remote cover path goes straight to BitmapUtils.
				if (book.isLocal()) {
					File bookcoverfile = new File(book.getBookCoverPath());
					if (bookcoverfile.exists()) {
						bitmapUtils.display(bookcover, book.getBookCoverPath());
						bookcoverfile = null;
					} else {
						if (book.getBookFileType().equalsIgnoreCase("epub")) {
							bookcover
									.setImageResource(R.mipmap.general__shared__cover_epub);
						} else if (book.getBookFileType().equalsIgnoreCase(
								"txt")) {
							bookcover
									.setImageResource(R.mipmap.general__shared__cover_txt);
						} else if (book.getBookFileType().equalsIgnoreCase(
								"pdf")) {
							bookcover
									.setImageResource(R.mipmap.general__shared__cover_pdf);
						}
					}
				} else {
					bitmapUtils.display(bookcover, book.getBookCoverPath());
				}
			}
			rl.setOnLongClickListener(new OnBookLongClick(book));
			rl.setOnClickListener(new OnBookClick(book,this));
			// 刷新数据
			refresh();
		}

		// 刷新下载数据
		public void refresh() {
			DownloadInfo downloadinfo = book.getDownloadinfo();
			// Without a DownloadInfo, a non-empty book type still shows the wheel at 0; otherwise
			// the wheel is hidden.
			if (downloadinfo == null) {
				// 没下载
				if (!TextUtils.isEmpty(book.getBookType())) {
					// 书籍属于下载状态
					pw.setVisibility(View.VISIBLE);
					pw.setmSubCurProgress(0);
				} else {
					pw.setVisibility(View.GONE);
				}
			} else {
				// The percentage is computed in long arithmetic: 512000 of 2048000 bytes gives
				// 51200000 / 2048000 = 25. A non-positive length skips the division and shows 0.
				if (downloadinfo.getFileLength() > 0l) {
					// 下载进度
					int progress = (int) (downloadinfo.getProgress() * 100l / downloadinfo
							.getFileLength());
					pw.setmSubCurProgress(progress);
				} else {
					pw.setmSubCurProgress(0);
				}

				HttpHandler.State state = downloadinfo.getState();
				// Only SUCCESS hides the wheel; every other state, including any not listed, keeps
				// it visible.
				switch (state) {
				case SUCCESS:
					pw.setVisibility(View.GONE);
					break;
				case CANCELLED:
				case WAITING:
				case FAILURE:
				case LOADING:
				default:
					pw.setVisibility(View.VISIBLE);
					break;
				}
			}
		}

	}

	// 书架上的书籍点击事件
	private class OnBookClick implements View.OnClickListener {
		private ShelfBook book;
		private ViewHolder viewHolder;

		public OnBookClick(ShelfBook book, ViewHolder viewHolder) {
			this.book = book;
			this.viewHolder = viewHolder;

		}

		/**
		 * Reads the book's DownloadInfo at click time, not at bind time, so the action follows the
		 * current download state.
		 */
		@Override
		public void onClick(View v) {
			DownloadInfo downloadinfo = book.getDownloadinfo();
			// With no DownloadInfo, a local book opens at once and a remote one starts a new
			// download after the network checks.
			if (downloadinfo == null) {
				if (book.isLocal()) {

					// The same two calls open a book here and in the SUCCESS branch below.
					bookshelff.checkIndex(book);
					readingHelper.startReading(book);
				} else {

					// With no network only a toast appears. On a non-Wi-Fi connection a dialog
					// warns of data charges, and only its positive button downloads. On Wi-Fi the
					// download starts directly.
					if (!Util.isNetworkAvailable(context)) {
						Util.showToast(context, "网络不可用");
					} else if (!Util.isWiFiConnected(context)) {
						(new AlertDialog.Builder(context))
								.setTitle("提示")
								.setMessage("当前非wifi网络，有可能产生流量费用，是否继续？")
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// 点击确定时进行的操作
												try {
													// The callback is tagged with this click's holder,
													// so progress events from the new download redraw
													// this row.
													DownloadRequestCallBackList callback = new DownloadRequestCallBackList();
													callback.setUserTag(new WeakReference<ViewHolder>(
															viewHolder));
													downloadManager
															.addNewDownload(
																	book.getDownloadPath(),
																	book,
																	book.getBookLocalPath(),
																	true, false,
																	callback);
												} catch (DbException e) {
													e.printStackTrace();
												}
											}
										}).setNegativeButton("取消", null)
								.create().show();

					} else {
						try {
							DownloadRequestCallBackList callback = new DownloadRequestCallBackList();
							callback.setUserTag(new WeakReference<ViewHolder>(
									viewHolder));
							downloadManager.addNewDownload(
									book.getDownloadPath(), book,
									book.getBookLocalPath(), true, false,
									callback);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}

				}
			} else {
				// With a DownloadInfo the click acts by state. WAITING, STARTED and LOADING are
				// stopped, so a second tap pauses. CANCELLED and FAILURE resume after the same
				// network checks as a new download, SUCCESS opens the reader, and other states do
				// nothing.
				HttpHandler.State state = downloadinfo.getState();
				switch (state) {
				case WAITING:
				case STARTED:
				case LOADING:
					try {
						// A DbException here is only logged.
						downloadManager.stopDownload(downloadinfo);
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
					break;
				case CANCELLED:
				case FAILURE:
					if (!Util.isNetworkAvailable(context)) {
						Util.showToast(context, "网络不可用");
					} else if (!Util.isWiFiConnected(context)) {
						(new AlertDialog.Builder(context))
								.setTitle("提示")
								.setMessage("当前非wifi网络，有可能产生流量费用，是否继续？")
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// 点击确定时进行的操作
												try {
													DownloadRequestCallBackList callback = new DownloadRequestCallBackList();
													callback.setUserTag(new WeakReference<ViewHolder>(
															viewHolder));
													// A fresh list callback is handed to the resumed
													// download, so its events reach this row.
													downloadManager
															.resumeDownload(
																	downloadinfo,
																	callback);
												} catch (DbException e) {
													LogUtils.e(e.getMessage(), e);
												}
											}
										}).setNegativeButton("取消", null)
								.create().show();
					} else {
						try {
							DownloadRequestCallBackList callback = new DownloadRequestCallBackList();
							callback.setUserTag(new WeakReference<ViewHolder>(
									viewHolder));
							downloadManager
									.resumeDownload(downloadinfo, callback);
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
					}
					break;
				case SUCCESS:
					// 启动阅读器
					bookshelff.checkIndex(book);
					readingHelper.startReading(book);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Turns every download event into a row redraw. The event's own values (total, current, error)
	 * are ignored, because refresh rereads the book's DownloadInfo.
	 */
	public class DownloadRequestCallBackList extends RequestCallBack<File> {

		private void refreshListItem() {
			// userTag is null until setUserTag is called. The cast relies on the tag holding a
			// WeakReference to a ViewHolder, which every setUserTag call in this adapter supplies.
			if (userTag == null)
				return;
			WeakReference<ViewHolder> tag = (WeakReference<ViewHolder>) userTag;
			ViewHolder holder = tag.get();
			if (holder != null) {
				// refresh redraws the book that the holder is bound to at this moment.
				holder.refresh();
			}
		}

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

	// 书架上的书籍长按事件
	private class OnBookLongClick implements View.OnLongClickListener {
		private ShelfBook book;

		public OnBookLongClick(ShelfBook book) {
			this.book = book;
		}

		@Override
		public boolean onLongClick(View v) {

			if (book.isLocal()) {
				showDialogLocalbook(book);
			} else {
				showDialogNetbook(book);
			}

			// Returning true consumes the long press, so the row's click listener does not also
			// fire for it.
			return true;
		}
	}

	// 弹出对话框
	@SuppressLint({ "ResourceAsColor", "InlinedApi" })
	private void showDialogLocalbook(final ShelfBook book) {

		// Changes the theme of the adapter's context before the ActionSheet is built from it.
		context.setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet
				.createBuilder(context, bookshelff.getChildFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("删除书架及本地文件", "仅从书架删除")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
							int index) {
						// Index 0 also deletes the book file if it exists; index 1 only removes
						// the shelf entry. Both notify this adapter and the fragment's current
						// adapter.
						if (index == 0) {
							File fi = new File(book.getBookLocalPath());
							if (fi.exists()) {
								fi.delete();
							}
							bookshelff.deleteShelfBook(book);
							// remove(Object) drops the first element equal to book.
							booklist.remove(book);
							notifyDataSetChanged();
							bookshelff.getCurrentAdapter().notifyDataSetChanged();
						} else {
							bookshelff.deleteShelfBook(book);
							booklist.remove(book);
							notifyDataSetChanged();
							bookshelff.getCurrentAdapter().notifyDataSetChanged();
						}
					}

					@Override
					public void onDismiss(ActionSheet actionSheet,
							boolean isCancel) {

					}
				}).show();

	}

	// 弹出对话框
	@SuppressLint({ "ResourceAsColor", "InlinedApi" })
	private void showDialogNetbook(final ShelfBook book) {
		context.setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet
				.createBuilder(context, bookshelff.getChildFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("删除")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
							int index) {
						// The single button removes any download record first, then the local
						// file, then the shelf entry. A DbException from removeDownload is printed
						// and the deletion continues.
						DownloadInfo dli = book.getDownloadinfo();
						if (dli != null) {
							try {
								downloadManager.removeDownload(dli);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
						File fi = new File(book.getBookLocalPath());
						if (fi.exists()) {
							fi.delete();
						}
						bookshelff.deleteShelfBook(book);
						booklist.remove(book);
						notifyDataSetChanged();
						bookshelff.getCurrentAdapter().notifyDataSetChanged();
					}

					@Override
					public void onDismiss(ActionSheet actionSheet,
							boolean isCancel) {

					}
				}).show();

	}

	public interface OnUDragSuccessListener {
		public void delete();
	}
}
