/*
 * Shows, in a four-column grid, the users that the server returns for loginname under relation
 * type 2, with pull-to-refresh and a footer cell that loads the next page when tapped. onCreate
 * reads the arguments, and onCreateView builds the grid and its click handling. onActivityCreated
 * then installs the layout in the progress container and starts the first load. Every load goes
 * through loadData, whose flag (0 first, 1 refresh, 2 more) decides how the shared list, pageIndex
 * and isLoadSuc change. Tapping a user cell opens that user's centre unless it is the signed-in
 * account.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.activity.OtherUCActivity;
import founder.com.xm.adapter.UserFansRecyclerViewAdapter;
import founder.com.xm.entities.OtherUserInfo;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 作者的读者
 * 
 */
public class BookFansFragment extends ProgressFragment {

	/**
	 * Bundle keys shared by newInstance and onCreate; both must use the same key for each value.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private boolean isOther;// 是否是他人读者
	private String loginname;

	private View view;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * loadData only clears and appends to this list and then notifies the adapter, so the list
	 * handed to the adapter stays the one being updated.
	 */
	private List<OtherUserInfo> list = new ArrayList<OtherUserInfo>();
	private UserFansRecyclerViewAdapter userFansRecyclerViewAdapter;
	private RecyclerView recyclerView;
	/**
	 * Zero-based page for first and more-loads; it advances only on a footer tap after a
	 * successful load and returns to 0 when a refresh succeeds.
	 */
	private int pageIndex = 0;
	/**
	 * Keeps the most recently sent request so onDestroyView can cancel it.
	 */
	private HttpHandler<String> handler;
	private boolean isLoadSuc;// 当前页是否加载成功
	/**
	 * Footer holder captured on the tap that starts a more-load; loadData(2) writes its status
	 * text into it, so it must be set before that call.
	 */
	private UserFansRecyclerViewAdapter.ViewHolder mholder;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param isOther
	 * @param loginname
	 * 
	 * @return A new instance of fragment BookFansFragment.
	 */
	public static BookFansFragment newInstance(boolean isOther, String loginname) {
		BookFansFragment fragment = new BookFansFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_PARAM1, isOther);
		args.putString(ARG_PARAM2, loginname);
		fragment.setArguments(args);
		return fragment;
	}

	public BookFansFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments isOther stays false and loginname null, and string concatenation then
		// puts loginName=null into the request URL.
		if (getArguments() != null) {
			isOther = getArguments().getBoolean(ARG_PARAM1);
			loginname = getArguments().getString(ARG_PARAM2);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fansfragmentlist, container, false);
		swipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipeRefresh);
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull always asks for page 0; pageIndex itself is only reset once that
						// request succeeds.
						loadData(1);
					}
				});
		recyclerView = (RecyclerView) view.findViewById(R.id.bookfanslist);
		final Context context = view.getContext();
		final GridLayoutManager manager = new GridLayoutManager(context, 4);
		recyclerView.setLayoutManager(manager);
		userFansRecyclerViewAdapter = new UserFansRecyclerViewAdapter(list,
				getActivity(), isOther, loginname, true,
				getChildFragmentManager());
		userFansRecyclerViewAdapter
				.setOnClickListener(new UserFansRecyclerViewAdapter.OnItemClickListener() {

					@Override
					public void onClick(UserFansRecyclerViewAdapter.ViewHolder holder) {
						if (holder.viewType == UserFansRecyclerViewAdapter.VIEW_TYPES.Normal) {// 去他人或自己中心
							String loginName = holder.mItem.getUserName();
							// An empty name, or any name other than the signed-in account, opens
							// the user centre; tapping one's own entry does nothing.
							if (TextUtils.isEmpty(loginName)
									|| !loginName.equals(UserManager
											.getAccount(getActivity()))) {
								Intent otherIntent = new Intent(getActivity(),
										OtherUCActivity.class);
								otherIntent.putExtra("name", loginName);
								startActivity(otherIntent);
							}
						} else if (holder.viewType == UserFansRecyclerViewAdapter.VIEW_TYPES.Footer) {// 加载更多
							mholder = holder;
							holder.refreshFooter("加载中...");
							// Advance only after a successful page: if the first load succeeded,
							// pageIndex goes from 0 to 1, but if the last load failed, the same
							// page is requested again.
							if (isLoadSuc)
								pageIndex++;
							loadData(2);
						}
					}
				});
		recyclerView.setAdapter(userFansRecyclerViewAdapter);
		// With 4 columns the footer gets span 4 and each user cell span 1, so the footer always
		// sits alone on its own row.
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// 页脚占满整行
				return userFansRecyclerViewAdapter.getItemViewType(position) ==
						UserFansRecyclerViewAdapter.VIEW_TYPES.Footer ? manager.getSpanCount() : 1;
			}
		});
		// The inflated layout is not returned here; it is kept in view and installed with
		// setContentView in onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(view);
		setEmptyText(R.string.nodata);
		// Content stays hidden while the first page loads; every path of loadData(0) shows it
		// again.
		setContentShown(false);
		loadData(0);
	}

	/**
	 * 
	 * @param flag
	 *            0首次加载 1刷新 2加载更多
	 */
	private void loadData(final int flag) {
		// Offline, the same cleanup as a failed request is done locally and no request is sent.
		if (!Util.isNetworkAvailable(getActivity())) {
			Util.showToast(getActivity(), "网络不可用");
			setContentShown(true);
			// A failed refresh leaves isLoadSuc as it was, because a refresh never moves
			// pageIndex.
			if (flag != 1) {
				isLoadSuc = false;
			}
			swipeRefreshLayout.setRefreshing(false);
			if (flag == 2)
				mholder.refreshFooter(getResources().getString(R.string.loadmore_error));
			return;
		}
		// A refresh ignores pageIndex and requests page 0; first and more-loads use pageIndex.
		// type=2 selects this list's relation type.
		String url = "http://203.0.113.1/api_public/5.relationlist.php?"
				+ "&pageIndex="
				+ (flag == 1 ? 0 : pageIndex)
				+ "&loginName=" + loginname + "&type=2";
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);// 不使用缓存
		handler = http.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						List<OtherUserInfo> pageList = JsonParser
								.parserFocus(responseInfo.result);
						isLoadSuc = true;
						switch (flag) {
						case 0:
							// An empty first page leaves the list untouched and switches to the
							// empty-text view.
							if (pageList.size() > 0) {
								list.clear();
								list.addAll(pageList);
							} else {
								setContentEmpty(true);
							}
							userFansRecyclerViewAdapter.notifyDataSetChanged();
							setContentShown(true);
							break;
						case 1:
							// A refresh replaces everything with page 0, so paging restarts from
							// there.
							pageIndex = 0;
							list.clear();
							if (pageList.size() > 0) {
								list.addAll(pageList);
								setContentEmpty(false);
							} else {
								setContentEmpty(true);
							}
							swipeRefreshLayout.setRefreshing(false);
							userFansRecyclerViewAdapter.notifyDataSetChanged();
							break;
						case 2:
							if (pageList.size() > 0) {
								list.addAll(pageList);
								userFansRecyclerViewAdapter
										.notifyDataSetChanged();
							}
							// A page shorter than Urls.pageSize counts as the last one; e.g. with
							// a page size of 20, a page of 7 rows ends paging, while a page of 20
							// leaves the footer on its loading text.
							if (pageList.size() < Urls.pageSize) {
								mholder.refreshFooter("全部数据加载完毕");
							}
							break;
						}
						if (!isOther) {// 我的界面需更新我的读者数目
							// The count is the size of the whole loaded list, i.e. the rows from
							// all pages fetched so far.
							UserManager.currentUserInfo.setFans(String
									.valueOf(list.size()));
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// As on the offline path, a refresh failure keeps isLoadSuc, so the next
						// footer tap depends on the result of the last first or more-load.
						if (flag != 1) {
							isLoadSuc = false;
						}
						switch (flag) {
						case 0:
							setContentShown(true);
							break;
						case 1:
							swipeRefreshLayout.setRefreshing(false);
							break;
						case 2:
							mholder.refreshFooter(getResources().getString(
									R.string.loadmore_error));
							break;
						}
						Util.showToast(getActivity(),
								getResources().getString(R.string.data_error));
					}
				});
	}

	@Override
	public void onDestroyView() {
		// 取消加载
		if (handler != null && !handler.isCancelled()) {
			handler.cancel();
		}
		super.onDestroyView();
	}
}
