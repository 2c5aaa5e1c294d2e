/*
 * Shows a user's comment records page by page in a RecyclerView inside the ProgressFragment
 * content area, with pull-to-refresh and a footer row that loads more. loadData takes a flag: 0
 * for the first load from onActivityCreated, 1 for a swipe refresh and 2 for a footer click, and
 * both callbacks branch on it. list is given to the adapter and each change to it is followed by
 * notifyDataSetChanged. pageIndex, isLoadSuc and mholder carry paging state between calls.
 * onCreateView must run before onActivityCreated, whose setContentView installs the view inflated
 * there.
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

public class SquareFragment extends ProgressFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private BookReviewRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private View view;
    private SwipeRefreshLayout sfl;
    /**
     * Set true by every successful load and false by a failed first load or load-more. A refresh
     * leaves it unchanged, so a refresh error does not make the next footer click repeat a page.
     */
    private boolean isLoadSuc;
    /**
     * Holds every row loaded so far: first and load-more results are appended, and a refresh
     * replaces the contents.
     */
    private List<CommentEntity> list = new ArrayList<>();
    private boolean isOther;
    private String loginname;
    private HttpHandler<String> handler;
    /**
     * Page requested by first and load-more loads; a refresh always asks for page 0 and then
     * resets this to 0.
     */
    private int pageIndex = 0;
    /**
     * Footer holder saved on each footer click; loadData(2) is only called right after this is
     * set, so the flag-2 branches can use it.
     */
    private BookReviewRecyclerViewAdapter.ViewHolder mholder;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SquareFragment() {
    }

    /**
     * isOther goes under param1 and loginname under param2; loginname is sent as the loginName
     * query value.
     */
    public static SquareFragment newInstance(Boolean isOther, String loginname) {
        SquareFragment fragment = new SquareFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, isOther);
        args.putString(ARG_PARAM2, loginname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
                loadData(1);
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
                // 加载更多
                if (holder.viewType == BookReviewRecyclerViewAdapter.VIEW_TYPES.Normal)
                    return;
                if (holder.viewType == BookReviewRecyclerViewAdapter.VIEW_TYPES.Footer){
                    mholder = holder;
                    holder.refreshFooter("加载中...");
                    // The page advances only after a success, so a failed page is tried again:
                    // page 0 loads, one click asks for page 1, and if that fails the next click
                    // asks for page 1 again.
                    if (isLoadSuc)
                        pageIndex++;
                    loadData(2);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // The list view is not returned here; the ProgressFragment view is, and the list view is
        // placed into it later by setContentView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(view);
        setEmptyText(R.string.nodata);
        // Content stays hidden behind the progress indicator until the first load's callback shows
        // it.
        setContentShown(false);
        loadData(0);
    }

    // flag: 0 first load, 1 pull-to-refresh, 2 load more
    private void loadData(final int flag) {
        // With no network, each pending indicator is cleared as it would be on failure: content is
        // shown, the refresh spinner stops, and for a load-more the footer shows the error text.
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            setContentShown(true);
            if (flag != 1) {
                isLoadSuc = false;
            }
            sfl.setRefreshing(false);
            if (flag == 2)
                mholder.refreshFooter(getResources().getString(R.string.loadmore_error));
            return;
        }
        // The refresh request uses page 0 whatever pageIndex is: after two load-mores pageIndex is
        // 2, but a refresh still asks for page 0.
        String url = "http://203.0.113.10/api_public/7.useractivitylist.php?&list_type=3&pageIndex=" +
                (flag == 1 ? 0 : pageIndex) + "&loginName=" + loginname;
        HttpUtils http = new HttpUtils();
        // A cache expiry of zero makes every page and refresh request go to the server instead of
        // an earlier cached response.
        http.configCurrentHttpCacheExpiry(0);
        handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                isLoadSuc = true;
                List<CommentEntity> pageList = JsonParser.parserUserComment(responseInfo.result);
                switch (flag) {
                    case 0:
                        // On the first load an empty page switches to the empty view; the content
                        // area is shown in either case.
                        if (pageList.size() == 0) {
                            setContentEmpty(true);
                        } else {
                            list.addAll(pageList);
                        }
                        adapter.notifyDataSetChanged();
                        setContentShown(true);
                        break;
                    case 1:
                        // A refresh restarts paging from page 0, replaces the list and turns the
                        // empty view on or off to match the new result.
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
                    case 2:
                        // A load-more with no rows leaves the list and adapter untouched.
                        if (pageList.size() > 0) {
                            list.addAll(pageList);
                            adapter.notifyDataSetChanged();
                        }
                        // A page shorter than Urls.pageSize means no more data: if pageSize were
                        // 10 and 4 rows came back, the footer text changes to show that everything
                        // has loaded.
                        if (pageList.size() < Urls.pageSize)
                            mholder.refreshFooter("全部数据加载完毕");
                        break;
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (flag != 1) {
                    isLoadSuc = false;
                }
                // Each flag clears only the indicator its own request started: the progress view,
                // the refresh spinner or the footer text.
                switch (flag) {
                    case 0:
                        setContentShown(true);
                        break;
                    case 1:
                        sfl.setRefreshing(false);
                        break;
                    case 2:
                        mholder.refreshFooter(getResources().getString(R.string.loadmore_error));
                        break;
                }
                Util.showToast(getActivity(), "数据加载错误");
            }
        });
    }

    @Override
    public void onDestroyView() {
        // 取消网络请求
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }

}
