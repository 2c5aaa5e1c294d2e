/*
 * Shows the books a user has collected as a paged list, fetched from a server by login name, with
 * pull-to-refresh and a load-more footer row; on one's own collection, rows can be swiped open and
 * an entry deleted. loadData handles three modes (0 initial load, 1 refresh, 2 next page) and
 * updates the shared list, pageIndex and isLoadSuc that CollectionAdapter reads when it binds
 * rows. A delete sends a request, removes the book from list, lowers the stored collect count and
 * posts a message to mHandler, so the hosting UserCenterActivity's count view shows the new value.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tubb.smrv.SwipeMenuLayout;
import com.tubb.smrv.SwipeMenuRecyclerView;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.activity.UserCenterActivity;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookCollectionFragment extends ProgressFragment implements
		Handler.Callback {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private boolean isOther;// 查看别人的首页或者自己的首页
	private String loginname;// 登录名

	private CollectionAdapter adapter;
	private SwipeMenuRecyclerView mRecyclerView;
	/**
	 * Backing data for CollectionAdapter; loadData replaces or extends it and deleteCollection
	 * removes from it.
	 */
	private List<ShelfBook> list = new ArrayList<ShelfBook>();
	private BitmapUtils bitmapUtils;
	/**
	 * Zero-based page last requested by load-more; a footer click bumps it only after a successful
	 * load, and a successful refresh resets it to 0.
	 */
	private int pageIndex = 0;
	/**
	 * Points at the footer's text view once the footer row is bound; loadData writes load-more
	 * status to it, and load-more can only be started from that footer.
	 */
	private TextView footertxt;
	private UserCenterActivity uc;
	private boolean isLoadSuc;// 判断上一次加载是否成功
	private SwipeRefreshLayout sfl;
	/**
	 * Each send overwrites this, so only the most recent request is kept for onDestroyView to
	 * cancel.
	 */
	private HttpHandler<String> handler;
	private View view;
	private Handler mHandler;
	/**
	 * Message code posted after a successful delete so that handleMessage refreshes the collect
	 * count.
	 */
	private int MSG_HAS = 0x3f3;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (getArguments() != null) {
			isOther = getArguments().getBoolean(ARG_PARAM1);
			loginname = getArguments().getString(ARG_PARAM2);
		}
		// uc is set only for one's own collection, and the cast assumes the host is a
		// UserCenterActivity in that case; handleMessage skips its update while uc is null.
		if (!isOther) {
			uc = (UserCenterActivity) context;
		}
	}

	public static BookCollectionFragment newInstance(boolean isOther,
			String loginName) {
		BookCollectionFragment fragment = new BookCollectionFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_PARAM1, isOther);
		args.putString(ARG_PARAM2, loginName);
		fragment.setArguments(args);
		return fragment;
	}

	public BookCollectionFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_borrowin, container, false);
		sfl = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
		sfl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadData(1);
			}
		});

		mRecyclerView = (SwipeMenuRecyclerView) view
				.findViewById(R.id.listView);// 获取RecyclerView

		mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		mRecyclerView.setOpenInterpolator(new BounceInterpolator());
		mRecyclerView.setCloseInterpolator(new BounceInterpolator());
		mRecyclerView.setSwipeDirection(1);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(view);
		setEmptyText(R.string.nodata);
		// The initial load's success, failure and no-network paths each call setContentShown(true)
		// when they finish.
		setContentShown(false);
		initData();
	}

	private void initData() {
		bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
		mHandler = new Handler(this);
		adapter = new CollectionAdapter();
		mRecyclerView.setAdapter(adapter);
		loadData(0);
	}

	/**
	 * flag picks the mode: 0 for the first load, 1 for pull-to-refresh, 2 for the next page from
	 * the footer.
	 */
	private void loadData(final int flag) {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			setContentShown(true);
			if (flag != 1) {// a failed refresh leaves the list and its page index as they were
				isLoadSuc = false;
			}
			sfl.setRefreshing(false);
			if (flag == 2) {
				footertxt.setText(getResources().getString(R.string.loadmore_error));
			}
		} else {
			// Refresh always asks for page 0, whatever pageIndex holds; the other two modes ask
			// for pageIndex.
			String url = "http://203.0.113.10/api_public/31.favoritesList.php?pageIndex=" + (flag == 1 ? 0 : pageIndex)
					+ "&loginName=" + loginname;
			HttpUtils http = new HttpUtils();
			// A cache expiry of 0 makes each request reach the server instead of reusing a cached
			// response.
			http.configCurrentHttpCacheExpiry(0);
			handler = http.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							List<ShelfBook> pageList = JsonParser
									.parserBookCollection(responseInfo.result);
							// Set before the mode switch, so the next footer click advances
							// pageIndex.
							isLoadSuc = true;

							switch (flag) {
							case 0:// 第一次加载
								if (pageList != null && pageList.size() > 0) {
									list.clear();
									list.addAll(pageList);
									// The first load installs a new adapter over the filled list
									// instead of notifying the existing one.
									adapter = new CollectionAdapter();
									mRecyclerView.setAdapter(adapter);
								} else {
									setContentEmpty(true);
								}
								setContentShown(true);
								break;
							case 1://下拉刷新
								// Refresh drops any later pages: list is cleared and paging starts
								// again at 0.
								pageIndex = 0;
								list.clear();
								if (pageList.size() == 0) {
									setContentEmpty(true);
								} else {
									setContentEmpty(false);
									list.addAll(pageList);
								}
								sfl.setRefreshing(false);
								adapter.notifyDataSetChanged();
								break;
							case 2:// 上拉加载更多
								if (pageList != null && pageList.size() > 0) {
									list.addAll(pageList);
									adapter.notifyDataSetChanged();
								}
								// A page shorter than Urls.pageSize means there are no more pages;
								// with a page size of 20, a page of 7 items ends the list, and so
								// does an empty page.
								if (pageList != null && pageList.size() < Urls.pageSize) {
									footertxt.setText("全部数据加载完毕");
								}
								break;
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Initial and load-more failures clear isLoadSuc, so the next footer
							// click retries the same page instead of skipping it.
							if (flag != 1) {
								isLoadSuc = false;
							}
							switch (flag) {
							case 0:
								setContentShown(true);
								break;
							case 1:
								sfl.setRefreshing(false);
								break;
							case 2:
								footertxt.setText(getResources().getString(
										R.string.loadmore_error));
								break;
							}
							Util.showToast(getActivity(), getResources()
									.getString(R.string.data_error));
						}
					});
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Acts only on MSG_HAS and only when uc was set in onAttach; returning false leaves the
		// message unconsumed.
		if(msg.what==MSG_HAS&&uc!=null){
			uc.getCollectView().setText(UserManager.currentUserInfo.getCollect());
		}
		return false;
	}

	/**
	 * Shows one row per entry in list, plus a trailing footer row once list holds at least
	 * Urls.pageSize items.
	 */
	private class CollectionAdapter extends
			RecyclerView.Adapter<CollectionAdapter.ViewHolder> {
		public class VIEW_TYPES {
			public static final int Normal = 2;
			public static final int Header = 1;
			public static final int Footer = 3;
		}

		/**
		 * Written by getItemCount and read by getItemViewType, so it reflects the most recent
		 * count.
		 */
		private boolean hasMore;

		public class ViewHolder extends RecyclerView.ViewHolder {
			public View mView;
			public int viewType;

			public RoundImageView bookcover;// 封面
			public TextView tv_name;// 书名
			public TextView tv_author;// 作者
			public TextView desc;// 作者简介
			public TextView footertxt;
			public ImageButton delete;// 删除按钮
			public RatingBar ratingBar;

			public ViewHolder(View view, int viewType) {
				super(view);
				this.viewType = viewType;
				mView = view;
				// Only the views of the row's own type are looked up; the fields for the other
				// type stay null.
				if (viewType == VIEW_TYPES.Normal) {// 普通item
					bookcover = (RoundImageView) mView
							.findViewById(R.id.bookcover);
					tv_name = (TextView) mView
							.findViewById(R.id.textview_bookname);
					tv_author = (TextView) mView
							.findViewById(R.id.textview_author);
					desc = (TextView) mView.findViewById(R.id.textview_desc);
					delete = (ImageButton) mView.findViewById(R.id.deletebtn);
					ratingBar = (RatingBar) mView.findViewById(R.id.ratingBar);
				} else if (viewType == VIEW_TYPES.Footer) {// 加载更多
					footertxt = (TextView) view
							.findViewById(R.id.cube_views_load_more_default_footer_text_view);
				}

			}
		}

		@Override
		public CollectionAdapter.ViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			CollectionAdapter.ViewHolder holder = null;
			if (viewType == VIEW_TYPES.Normal) {
				View view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.collectionitemlist, parent, false);
				holder = new ViewHolder(view, viewType);
			} else if (viewType == VIEW_TYPES.Footer) {
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.cube_views_load_more_default_footer, parent,
						false);
				holder = new ViewHolder(view, viewType);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(CollectionAdapter.ViewHolder holder,
				int position) {
			if (holder.viewType == VIEW_TYPES.Normal) {
				// For normal rows the position equals the list index, because the footer only ever
				// comes last.
				final ShelfBook clt = list.get(position);
				SwipeMenuLayout itemView = (SwipeMenuLayout) holder.mView;
				bitmapUtils.display(holder.bookcover, clt.getBookCoverPath());
				holder.tv_name.setText(clt.getBookName());
				String author = clt.getBookAuthor() + " / "
						+ Util.getBookTypeLabel(clt.getBookType());
				SpannableString au = new SpannableString(author);
				// Applies the detail_author_text style to the last four characters of the combined
				// author and type string.
				au.setSpan(new TextAppearanceSpan(getActivity(),
						R.style.detail_author_text), author.length() - 4,
						author.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_author.setText(au);
				holder.desc.setText(clt.getAuthorDes());
				// An empty star string shows zero stars; any other value is parsed as a float.
				holder.ratingBar.setRating(TextUtils.isEmpty(clt.getStar()) ? 0
						: Float.valueOf(clt.getStar()));
				holder.delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The click does nothing when viewing someone else's collection, and
						// swiping is also disabled below in that case.
						if (!isOther) {
							deleteCollection(clt);
						}

					}
				});
				
				// Swiping is enabled only on one's own collection, and the row uses the list's
				// bounce interpolators.
				if(isOther){
					itemView.setSwipeEnable(false);
				}else{
					itemView.setSwipeEnable(true);
					itemView.setOpenInterpolator(mRecyclerView
							.getOpenInterpolator());
					itemView.setCloseInterpolator(mRecyclerView
							.getCloseInterpolator());
				}
				holder.mView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								KindsFragmentActivity.class);
						intent.putExtra("fragment", "BookDetailFragment");
						intent.putExtra("bookid", clt.getBookId());
						startActivity(intent);
					}
				});
			} else if (holder.viewType == VIEW_TYPES.Footer) {
				// Hands the footer's text view to the fragment field so loadData can show
				// load-more status there.
				footertxt = holder.footertxt;
				footertxt.setText(getResources().getString(R.string.loadmore));
				holder.mView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						footertxt.setText("加载中...");
						// pageIndex moves only after a successful load: if page 1 fails, it stays
						// 1 and the next click requests page 1 again.
						if (isLoadSuc) {
							pageIndex++;
						}
						loadData(2);
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			int size = 0;

			// With a page size of 20, 19 items give a count of 19 and no footer, while 20 items
			// give 21 with the footer at position 20.
			if (list.size() < Urls.pageSize) {// 当数据不满20条的时候不加载更多
				hasMore = false;
				size = list.size();
			} else {
				hasMore = true;
				size = list.size() + 1;
			}
			return size;
		}

		@Override
		public int getItemViewType(int position) {
			// The footer occupies the last position only while hasMore holds.
			if (hasMore && (position + 1 == getItemCount())) {
				return VIEW_TYPES.Footer;
			} else {
				return VIEW_TYPES.Normal;
			}
		}

	}

	/**
	 * Removes the book from the current user's collection on the server, then mirrors that change
	 * locally.
	 */
	private void deleteCollection(final ShelfBook dbook) {
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			return;
		} else {
			String url = "http://203.0.113.10/api_public/10.collectbook.php?bookId="
					+ dbook.getBookId() + "&loginName="
					+ UserManager.currentUserInfo.getUserAccount();
			HttpUtils http = new HttpUtils();
			http.configCurrentHttpCacheExpiry(0);
			handler = http.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JSONObject job;
							try {
								job = (JSONObject) JsonParser
										.checkError(responseInfo.result);
								// Only a response with a result key counts as a deletion; the
								// counter is decremented but never goes below zero.
								if (job != null && job.has("result")) {
									int index = Integer.parseInt(UserManager.currentUserInfo.getCollect());
									if(index>0){
										UserManager.currentUserInfo.setCollect(String.valueOf(index-1));
									}
									list.remove(dbook);
									adapter.notifyDataSetChanged();
									// The message makes handleMessage push the new count to the
									// activity's counter view.
									Message m=mHandler.obtainMessage(MSG_HAS,1);
									mHandler.sendMessage(m);
								}
								// Runs even without a confirmed deletion, so the empty state
								// appears whenever list is empty.
								if(list.size()==0){
									setContentEmpty(true);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Util.showToast(getActivity(), getResources()
									.getString(R.string.data_error));
						}
					});
		}
	}

	@Override
	public void onDestroyView() {
		// Only the request held in handler is cancelled; earlier requests are no longer
		// referenced.
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		super.onDestroyView();
	}

}
