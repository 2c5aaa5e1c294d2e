/*
 * Shows the logged-in user's message list with pull-to-refresh and a footer row that loads further
 * pages. netMessage is the single loader, and its flag picks one of three modes: initial load (0),
 * refresh (1) or load-more (2). Its success and failure callbacks branch on that flag to replace
 * or append to the shared list, stop the refresh spinner, or write status text into the footer
 * holder. pageIndex, isLoadSuc and holderf are shared between the footer click handler and those
 * callbacks.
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
import android.widget.ImageButton;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.adapter.MessageAdapter;
import founder.com.xm.entities.MessageModel;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息
 */
public class MessageFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private Context mContext;
    private View mView;
    private ImageButton back;//返回
    private SwipeRefreshLayout sfl;//下拉刷新
    private RecyclerView mListView;//消息列表
    private MessageAdapter adapter;//消息列表适配器
    /**
     * Backing list handed to MessageAdapter. It is changed in place and then notifyDataSetChanged
     * is called, so the adapter always sees the same instance.
     */
    private List<MessageModel> list = new ArrayList<MessageModel>();//列表数据
    /**
     * Holds only the most recently started request, which onDestroyView cancels.
     */
    private HttpHandler<String> handler;//网络请求
    /**
     * Zero-based page used by load-more. The footer tap advances it, and a successful refresh
     * resets it to 0.
     */
    private int pageIndex = 0;//分页索引
    /**
     * Footer holder captured on the last footer tap. The load-more callbacks write their status
     * text into it.
     */
    private MessageAdapter.ViewHolder holderf;
    /**
     * Whether the last counted load succeeded. It gates the pageIndex increment, so a failed page
     * is requested again rather than skipped.
     */
    private boolean isLoadSuc;

    public MessageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MessageFragment.
     */
    public static MessageFragment newInstance(String param1, String param2) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_message, container, false);
        initView();
        initData();
        return mView;
    }

    private void initView() {
        back = (ImageButton) mView.findViewById(R.id.back);
        sfl = (SwipeRefreshLayout) mView.findViewById(R.id.swipeRefresh);
        sfl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh asks for page 0 whatever pageIndex holds. pageIndex itself is reset only
                // when that request succeeds.
                netMessage(1);
            }
        });
        mListView = (RecyclerView) mView.findViewById(R.id.list_message);
        //创建默认的线性LayoutManager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        //设置为垂直线性布局
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(mLayoutManager);
        adapter = new MessageAdapter(mContext, list);
        mListView.setAdapter(adapter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        adapter.setOnClickListener(new MessageAdapter.OnItemClickListener() {
            @Override
            public void onClick(MessageAdapter.ViewHolder holder) {
                // Only the footer row reacts to taps; ordinary message rows do nothing here.
                if (holder.viewType == MessageAdapter.VIEW_TYPES.Footer) {
                    holder.refreshFooter("加载中...");
                    holderf = holder;
                    // Example: loading page 2 fails, so isLoadSuc becomes false. The next tap
                    // keeps pageIndex at 2 and retries that page, and only after it succeeds does
                    // a later tap move on to 3.
                    if (isLoadSuc) {
                        pageIndex++;
                    }
                    netMessage(2);
                }
            }
        });
        // The first load starts as soon as the views are wired, using pageIndex 0.
        netMessage(0);

    }

    private void initData() {

    }

    /**
     * 获取消息列表
     */
    private void netMessage(final int flag) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(mContext, "网络不可用");
            // A failed refresh leaves isLoadSuc alone, so it does not change how the next
            // load-more steps the page.
            if (flag != 1) {
                isLoadSuc = false;
            }
            sfl.setRefreshing(false);
            // holderf was set by the same footer tap that issued flag 2, so it is non-null on this
            // path.
            if (flag == 2)
                holderf.refreshFooter(getResources().getString(R.string.loadmore_error));
        } else {
            if (UserManager.isLogin()) {
                // Initial load and load-more send pageIndex, while refresh always sends 0.
                String url = "http://203.0.113.10/api_public/50.messageList.php?loginName=" + UserManager.getAccount(mContext) + "&pageIndex=" + (flag == 1 ? 0 : pageIndex);
                HttpUtils http = new HttpUtils();
                // A cache expiry of 0 keeps a cached response from being reused, so each call
                // reaches the server.
                http.configCurrentHttpCacheExpiry(0);
                handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // This is set before parsing, so even an empty page lets the next footer
                        // tap advance pageIndex.
                        isLoadSuc = true;
                        if (responseInfo.result != null) {
                            List<MessageModel> pageList = JsonParser.parseMessage(responseInfo.result);
                            switch (flag) {
                                case 0:
                                    list.clear();
                                    if(pageList.size()!=0) list.addAll(pageList);
                                    adapter.notifyDataSetChanged();
                                    break;
                                case 1:
                                    pageIndex = 0;
                                    list.clear();
                                    if(pageList.size()!=0) list.addAll(pageList);
                                    sfl.setRefreshing(false);
                                    adapter.notifyDataSetChanged();
                                    break;
                                case 2:
                                    if(pageList.size()!=0){
                                        list.addAll(pageList);
                                        adapter.notifyDataSetChanged();
                                    }
                                    // A page shorter than Urls.pageSize, an empty one included,
                                    // marks the end of the data. A full page leaves the loading
                                    // text that the tap put on the footer.
                                    if(pageList.size()<Urls.pageSize)
                                        holderf.refreshFooter("全部数据加载完毕");
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        closeProgress();
                        if (flag != 1) {
                            isLoadSuc = false;
                        }
                        switch (flag){
                            case 1:
                                sfl.setRefreshing(false);
                                break;
                            case 2:
                                //加载更多 失败
                                holderf.refreshFooter(getResources().getString(R.string.loadmore_error));
                                break;
                        }
                        Util.showToast(getActivity(), getResources().getString(R.string.data_error));
                    }
                });
            } else {
                sfl.setRefreshing(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending request, if any, before the views are released, so its callbacks are
        // not left to update the list, spinner or footer.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }

}
