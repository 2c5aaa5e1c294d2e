/*
 * Shows another user's book reviews in a pull-to-refresh list that loads further pages from a
 * footer row. Every load goes through loadData, whose flag picks the mode: 0 for the first load
 * once the activity exists, 1 for a swipe refresh that resets pageIndex to 0, and 2 for the
 * load-more footer. Each successful response is parsed into oui and passed to the host activity if
 * it implements OnFragmentInteractionListener. Its comments are then copied into list, the same
 * list object the adapter displays. pageIndex, isLoadSuc and mholder carry state between a footer
 * click and the asynchronous callback it starts.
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
import founder.com.xm.entities.OtherUserInfo;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * 好友书评Fragment
 */
public class OtherBookReviewFragment extends ProgressFragment {

    /**
     * Bundle keys for the isOther flag and the login name given to newInstance.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private boolean isOther;
    private String loginname;
    private RecyclerView recyclerView;
    private BookReviewRecyclerViewAdapter adapter;
    /**
     * Shared with the adapter by reference, so it is only cleared or appended to and then
     * notifyDataSetChanged is called; replacing the object would leave the adapter showing the old
     * list.
     */
    private List<CommentEntity> list = new ArrayList<>();
    private SwipeRefreshLayout sfl;
    /**
     * Zero-based page for the next request; it moves forward only after a successful load, so a
     * failed load-more asks for the same page again.
     */
    private int pageIndex = 0;
    private OtherUserInfo oui;
    /**
     * Set by every load attempt: true after onSuccess, false after onFailure or when there is no
     * network. The footer click reads it to decide whether to advance pageIndex.
     */
    private boolean isLoadSuc;
    /**
     * Kept so onDestroyView can cancel a request that is still running.
     */
    private HttpHandler<String> handler;
    /**
     * Footer holder from the last load-more click; the flag 2 callbacks write their status text
     * into it.
     */
    private BookReviewRecyclerViewAdapter.ViewHolder mholder;
    private OnFragmentInteractionListener mListener;
    private View view;

    public static OtherBookReviewFragment newInstance(boolean isOther, String loginname) {
        OtherBookReviewFragment fragment = new OtherBookReviewFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, isOther);
        args.putString(ARG_PARAM2, loginname);
        fragment.setArguments(args);
        return fragment;
    }

    public OtherBookReviewFragment() {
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
        // A swipe refresh reloads from page 0 with flag 1, which replaces the list and stops the
        // spinner when the request returns.
        sfl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = 0;//刷新第一页数据
                loadData(1);
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.bookreviewlist);
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new BookReviewRecyclerViewAdapter(list, getActivity());
        adapter.setOnClickListener(new BookReviewRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(BookReviewRecyclerViewAdapter.ViewHolder holder) {
                // View type 3 is the load-more footer; type 2 is matched but does nothing.
                switch (holder.viewType) {
                    case 2:
                        break;
                    case 3://加载更多
                        mholder = holder;
                        holder.refreshFooter("加载中...");
                        // Example: page 0 loaded, a click sets pageIndex to 1; if page 1 then
                        // fails, the next click requests page 1 again instead of skipping to 2.
                        if (isLoadSuc) {
                            pageIndex++;
                        }
                        loadData(2);
                        break;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // The inflated list is not returned here; onActivityCreated hands it to ProgressFragment
        // through setContentView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout built in onCreateView becomes the content, and setContentShown(false) keeps
        // the progress view up until the flag 0 load returns.
        setContentView(view);
        setEmptyText(R.string.nodata);
        setContentShown(false);
        loadData(0);
    }

    /**
     * flag selects the mode: 0 first load, 1 swipe refresh, 2 load more. It decides how the result
     * is merged into list and which indicator is reset on success or failure.
     */
    private void loadData(final int flag) {
        // Without a network no request is made, and isLoadSuc becomes false so a later footer
        // click does not skip a page.
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            isLoadSuc = false;
            setContentShown(true);
        } else {
            String url = null;
            // A logged-in user's account is sent as an extra parameter; otherwise only the viewed
            // user's login name and the page are sent.
            if (UserManager.isLogin()) {
                url = "http://203.0.113.10/api_public/24.friendInfoAndState.php?loginName=" + loginname + "&pageIndex=" + pageIndex + "&mainName=" + UserManager.currentUserInfo.getUserAccount();
            } else {
                url = "http://203.0.113.10/api_public/24.friendInfoAndState.php?loginName=" + loginname + "&pageIndex=" + pageIndex;
            }
            HttpUtils http = new HttpUtils();
            // Cache expiry 0 makes every GET go to the server instead of returning an xUtils
            // cached response.
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Parsing comes first so that oui holds this response before the flag branches
                    // read its comments.
                    parserOtherInfo(responseInfo.result);
                    isLoadSuc = true;
                    switch (flag) {
                        case 0:
                            // First load replaces the list; with no comments the empty state is
                            // shown instead.
                            list.clear();
                            if (oui.getComments() != null && oui.getComments().size() > 0) {
                                list.addAll(oui.getComments());
                            } else {
                                setContentEmpty(true);
                            }
                            adapter.notifyDataSetChanged();
                            setContentShown(true);
                            break;
                        case 1:
                            // Refresh also clears the empty state when comments come back, since
                            // an earlier load may have set it.
                            list.clear();
                            if (oui.getComments() != null && oui.getComments().size() > 0) {
                                list.addAll(oui.getComments());
                                setContentEmpty(false);
                            } else {
                                setContentEmpty(true);
                            }
                            sfl.setRefreshing(false);
                            adapter.notifyDataSetChanged();
                            break;
                        case 2:
                            // Load more appends. A page shorter than Urls.pageSize marks the end:
                            // with pageSize 10 and 4 comments returned, the footer switches to its
                            // finished text, and 0 comments does the same.
                            if (oui.getComments() != null && oui.getComments().size() != 0) {
                                list.addAll(oui.getComments());
                                adapter.notifyDataSetChanged();
                            }
                            if (oui.getComments() != null && oui.getComments().size() < Urls.pageSize) {
                                mholder.refreshFooter("全部数据加载完毕");
                            }
                            break;
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    isLoadSuc = false;
                    // Each flag resets only its own pending indicator: the progress view, the
                    // refresh spinner or the footer text.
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
                    Util.showToast(getActivity(), getResources().getString(R.string.data_error));
                }
            });
        }
    }

    protected void parserOtherInfo(String result) {
        // The host activity is notified with each parsed result, whichever flag started the load.
        oui = JsonParser.parserOtherUserInfo(result);
        if (null != mListener) {
            mListener.onFragmentInteraction(oui);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a request still running when the view is torn down.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host activity implements the interface; otherwise
        // results are parsed but not forwarded.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so later callbacks neither hold nor call the detached activity.
        mListener = null;
    }

    /**
     * Implemented by the host activity to receive each OtherUserInfo parsed by this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(OtherUserInfo oui);
    }
}
