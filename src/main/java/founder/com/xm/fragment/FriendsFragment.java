/*
 * Shows a paged list of reviews written by one user inside a ProgressFragment; the login name and
 * an isOther flag arrive through newInstance arguments. The first load starts in
 * onActivityCreated. Pull-to-refresh resets pageIndex to 0 and replaces the list, and tapping the
 * adapter's footer row requests the next page and appends it. All three paths go through loadData,
 * whose flag decides how a response or failure updates the shared list, the progress and empty
 * states, the refresh spinner and the footer holder. The page index advances only after a
 * successful load, so a failed page is retried with the same index. onDestroyView cancels the
 * pending request and resets the list and the page index.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import founder.com.xm.adapter.BookReviewRecyclerViewAdapter;
import founder.com.xm.entities.CommentEntity;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户点评
 */
public class FriendsFragment extends ProgressFragment {

    /**
     * Bundle keys shared by newInstance and onCreate: param1 holds isOther and param2 holds the
     * login name.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Values for loadData's flag, one for each load path: first load, pull-to-refresh and footer
     * load-more.
     */
    private static final int FLAG_DEFAULT = 0;
    private static final int FLAG_REFRESH = 1;
    private static final int FLAG_LOADMORE = 2;
    private List<CommentEntity> list = new ArrayList<>();
    /**
     * Footer holder saved on a footer tap. The FLAG_LOADMORE branches of loadData write status
     * text into it, and it stays null until the first tap.
     */
    private BookReviewRecyclerViewAdapter.ViewHolder mholder;
    private RecyclerView recyclerView;
    private BookReviewRecyclerViewAdapter adapter;
    private View view;
    private String loginname;
    private SwipeRefreshLayout sfl;
    /**
     * Zero-based page sent as the pageIndex query parameter.
     */
    private int pageIndex = 0;
    private boolean isOther;
    /**
     * True after the last request succeeded, false after a failure or an offline attempt; it
     * starts false.
     */
    private boolean isLoadSuc;
    private HttpHandler<String> handler;

    public FriendsFragment() {
    }

    public static FriendsFragment newInstance(Boolean isOther, String loginname) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, isOther);
        args.putString(ARG_PARAM2, loginname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, loginname stays null and the URL carries the text "null".
        if (getArguments() != null) {
            isOther = getArguments().getBoolean(ARG_PARAM1);
            loginname = getArguments().getString(ARG_PARAM2);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_item_list, container, false);
        sfl = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        sfl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset before loadData so a refresh always asks for page 0.
                pageIndex = 0;
                loadData(FLAG_REFRESH);

            }

        });
        recyclerView = (RecyclerView) view.findViewById(R.id.bookreviewlist);
        // Set the adapter
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new BookReviewRecyclerViewAdapter(list, getActivity());
        adapter.setOnClickListener(new BookReviewRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(BookReviewRecyclerViewAdapter.ViewHolder holder) {
                // Only the footer row triggers loading; taps on normal review rows do nothing.
                if (holder.viewType == BookReviewRecyclerViewAdapter.VIEW_TYPES.Normal) { // 当前已经是加载更多界面。不处理
                } else if (holder.viewType == BookReviewRecyclerViewAdapter.VIEW_TYPES.Footer) { // 滑动到底部，加载更多。上拉界面
                    mholder = holder;
                    holder.refreshFooter("加载中...");
                    // Example: after the first load succeeds, the first footer tap moves pageIndex
                    // from 0 to 1 and requests page 1. If that fails, isLoadSuc becomes false and
                    // the next tap requests page 1 again.
                    if (isLoadSuc)
                        //只有加载成功之后，才+1
                        pageIndex++;
                    loadData(FLAG_LOADMORE);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Returns the ProgressFragment container rather than the inflated view; the inflated view
        // is installed later by setContentView in onActivityCreated.
        return super.onCreateView(inflater, container,
                savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: install the content, hide it so the progress shows, then start the first
        // load, whose callbacks show the content again.
        setContentView(view);
        setEmptyText(R.string.nodata);
        setContentShown(false);
        loadData(FLAG_DEFAULT);
    }

    /**
     * 加载数据
     *
     * @param flag 加载标记
     *             0 默认加载
     *             1：下拉刷新
     *             2：上拉加载
     */
    private void loadData(final int flag) {
        // The offline path stops any refresh spinner. Only load-more touches mholder, since only a
        // footer tap sets it.
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            setContentShown(true);
            isLoadSuc = false;
            sfl.setRefreshing(false);
            if (flag == FLAG_LOADMORE)
                mholder.refreshFooter(getResources().getString(R.string.loadmore_error));
        } else {
            //个人的点评地址 list_type=2
            String url = "http://203.0.113.1/api_public/7.useractivitylist.php?loginName=" + loginname
                    + "&list_type=2&pageIndex=" + pageIndex;
            HttpUtils http = new HttpUtils();
            // Cache expiry 0 forces a fresh fetch, so pages are never reused from the HTTP cache.
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, url,
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            isLoadSuc = true;
                            // size() is used directly below, so parserUserComment must return a
                            // non-null list.
                            List<CommentEntity> pageList = JsonParser.parserUserComment(responseInfo.result);
                            switch (flag) {
                                case FLAG_DEFAULT://默认加载
                                    // On the first load an empty page switches to the empty state;
                                    // the content is shown in both cases.
                                    if (pageList.size() == 0) {
                                        setContentEmpty(true);
                                    } else {
                                        list.addAll(pageList);
                                        adapter.notifyDataSetChanged();
                                    }
                                    setContentShown(true);
                                    break;
                                case FLAG_REFRESH://下拉刷新
                                    // The list is cleared before adding, so page 0 replaces
                                    // everything loaded earlier. setContentEmpty(false) undoes an
                                    // empty state left by a previous load.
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
                                case FLAG_LOADMORE://上拉加载更多
                                    if (pageList.size() > 0) {
                                        list.addAll(pageList);
                                        adapter.notifyDataSetChanged();
                                    }
                                    // A short page marks the end. For example, if Urls.pageSize
                                    // were 10 and 4 items came back, the footer would read
                                    // "全部数据加载完毕".
                                    if (pageList.size() < Urls.pageSize) {
                                        mholder.refreshFooter("全部数据加载完毕");
                                    }
                                    break;
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // Clearing the flag keeps pageIndex unchanged on the next footer tap,
                            // so the same page is requested again.
                            isLoadSuc = false;
                            switch (flag) {
                                case FLAG_DEFAULT://默认加载
                                    setContentShown(true);
                                    break;
                                case FLAG_REFRESH:
                                    //下拉刷新
                                    sfl.setRefreshing(false);
                                    break;
                                case FLAG_LOADMORE:
                                    //上拉加载更多
                                    mholder.refreshFooter(getResources().getString(R.string.loadmore_error));
                                    break;
                            }
                            Util.showToast(getActivity(), "数据加载错误");
                        }
                    });
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the pending request keeps its callbacks from touching views of a destroyed
        // layout.
        if (handler != null && !handler.isCancelled())
            handler.cancel();
        // The list and page index are reset so a recreated view starts again from page 0 with a
        // default load.
        if (list != null && list.size() > 0)
            list.clear();
        pageIndex = 0;
        super.onDestroyView();
    }

}
