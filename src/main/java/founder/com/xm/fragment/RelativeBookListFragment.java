/*
 * Shows the books related to one book in a RecyclerView and opens a book's detail when an entry is
 * tapped. The book ID comes from the host activity's intent. One GET request, started while the
 * view is built, sends that ID together with the current user's account. Parsed entries are
 * appended to the list the adapter holds, and then the adapter is notified. onDestroyView cancels
 * the request if it is still running.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.adapter.BookListAdapter;
import founder.com.xm.entities.CommentEntity;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RelativeBookListFragment extends BaseFragment {
    private View mView;
    private RecyclerView listView;
    private BookListAdapter adapter;
    /**
     * The same instance is handed to BookListAdapter, so addAll here followed by
     * notifyDataSetChanged is what updates the screen.
     */
    private List<CommentEntity> list = new ArrayList<>();
    private int pageIndex = 0;
    /**
     * Kept so onDestroyView can cancel the load.
     */
    private HttpHandler<String> handler;
    private SwipyRefreshLayout refreshLayout;
    private ImageButton back;
    private String bookid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the host activity's intent extra "bookid", not from fragment arguments.
        bookid = getActivity().getIntent().getStringExtra("bookid");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_relative_book_list, container, false);
        initView();
        return mView;
    }

    /**
     * 初始化View
     */
    private void initView() {
        back = (ImageButton) mView.findViewById(R.id.back);
        listView = (RecyclerView) mView.findViewById(R.id.listView);
        refreshLayout = (SwipyRefreshLayout) mView.findViewById(R.id.refresh_layout);
        Context context = mView.getContext();
        listView.setLayoutManager(new LinearLayoutManager(context));
        // addListener also starts the network load, so the adapter is attached before any response
        // can arrive and call notifyDataSetChanged on it.
        addListener();
    }

    private void addListener() {
        adapter = new BookListAdapter(getActivity(), list);
        listView.setAdapter(adapter);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshLayout.setRefreshing(false);

                } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    refreshLayout.setRefreshing(false);
                }

            }
        });

        // position indexes list directly, the same list the adapter renders. The detail fragment
        // receives the clicked entry's book ID under "bookid", and nothing opens when the host is
        // not a KindsFragmentActivity.
        adapter.setOnItemClickLitener(new BookListAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                if (getActivity() != null && getActivity() instanceof KindsFragmentActivity) {
                    KindsFragmentActivity kf = (KindsFragmentActivity) getActivity();
                    BookDetailFragment bdf = new BookDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("bookid", list.get(position).getBookId());
                    bdf.setArguments(bundle);
                    kf.switchContent(bdf);
                }

            }
        });

        initNet();
    }

    /**
     * 初始化数据
     */
    private void initNet() {
        // Offline, only a toast is shown and the list stays empty.
        if (!Util.isNetworkAvailable(getActivity()))
            Util.showToast(getActivity(), "网络不可用");
        else {
            String mUrl = "http://203.0.113.10/api_public/48.relativelist.php?"
                    + "loginName=" + UserManager.currentUserInfo.getUserAccount()
                    + "&bookId=" + bookid;
            Log.e("tag", "url==" + mUrl);
            HttpUtils http = new HttpUtils();
            // A zero cache expiry makes xUtils skip its cached GET responses for this client, so
            // every load reaches the server.
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, mUrl, new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    super.onStart();
                    showProgress("加载中");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // A null body skips the notify; a null or empty parsed list still notifies,
                    // and the list stays as it was.
                    if (responseInfo.result != null) {
                        List<CommentEntity> pageList = JsonParser.parseRelativeList(responseInfo.result);
                        if (pageList != null && pageList.size() > 0) {
                            // Results are appended rather than replacing what list already holds.
                            list.addAll(pageList);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    closeProgress();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    closeProgress();
                    Util.showToast(getActivity(), getResources().getString(R.string.data_error));
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the callback from touching the adapter and progress after the view is gone.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
