/*
 * Shows a paged list of the books a user has bought, fetched over HTTP from the buy-list service,
 * inside a progress container that switches between loading, empty and content states. getBuyList
 * is the one fetch path and takes a flag: 0 for the first load from initData, 1 for
 * pull-to-refresh from the SwipeRefreshLayout, and 2 for load-more from the adapter's footer item.
 * The flag picks the page to request. In the callbacks it also decides whether the shared list is
 * replaced or appended to, and which indicator is reset: the progress view, the refresh spinner or
 * the footer text. pageIndex and isLoadSuc carry state between calls, so a failed next page is
 * requested again rather than skipped.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.adapter.UserBuyRecyclerViewAdapter;
import founder.com.xm.entities.HaveBuyModel;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能：个人中心fragment，查看已购书籍页面
 */
public class UserBuyFragment extends ProgressFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate; the first holds isOther, the
     * second the login name.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * True when the list belongs to another user; the current user's stored book count is then
     * left alone after a load.
     */
    private boolean isOther;
    private String loginname;//用户名
    /**
     * Zero-based page for the next load-more request; a refresh always asks for page 0 and sets
     * this back to 0 when it succeeds.
     */
    private  int pageIndex=0;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout sfl;
    private UserBuyRecyclerViewAdapter adapter;
    private List<HaveBuyModel> list;
    /**
     * Whether the last non-refresh load succeeded; a footer click only moves pageIndex forward
     * when this is true.
     */
    private boolean isLoadSuc;
    private View view;
    /**
     * Handle of the most recent fetch, cancelled in onDestroyView; each new request overwrites it.
     */
    private HttpHandler<String> mHandler;
    /**
     * Footer holder saved on the last load-more click so the callbacks can change its text; it is
     * only read for flag 2, and only the footer click issues flag 2, after setting it.
     */
    private UserBuyRecyclerViewAdapter.ViewHolder holderf;

    private OnFragmentInteractionListener mListener;

    public UserBuyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param isOther whether the books are another user's
     * @param loginname the login name of the user whose books are shown
     * @return A new instance of fragment UserBuyFragment.
     */
    public static UserBuyFragment newInstance(boolean isOther, String loginname) {
        UserBuyFragment fragment = new UserBuyFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, isOther);
        args.putString(ARG_PARAM2, loginname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments isOther stays false and loginname stays null, which encodeParam sends
        // as the text null.
        if (getArguments() != null) {
            isOther = getArguments().getBoolean(ARG_PARAM1);
            loginname = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view= inflater.inflate(R.layout.fragment_item_list, container, false);
        sfl=view.findViewById(R.id.swipeRefresh);
        sfl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from page 0 through flag 1.
                getBuyList(1);

            }
        });
        recyclerView=view.findViewById(R.id.bookreviewlist);
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The inflated layout is kept in view rather than returned; onActivityCreated passes it to
        // setContentView so the parent's progress container wraps it.
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(view);
        setEmptyText(R.string.nodata);
        // Starts in the loading state; the first fetch's callbacks switch to the content or empty
        // view.
        setContentShown(false);
        // initData needs recyclerView, found in onCreateView, before it can attach the adapter.
        initData();

    }

    private void initData() {
        // The adapter holds this same list instance, so the callbacks change it in place and call
        // notifyDataSetChanged instead of building a new adapter.
        list=new ArrayList<>();
        adapter=new UserBuyRecyclerViewAdapter(list,getActivity(),isOther,loginname);//作为参数传入用户名
        adapter.setOnClickListener(new UserBuyRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(UserBuyRecyclerViewAdapter.ViewHolder holder) {

                if (holder.viewType==UserBuyRecyclerViewAdapter.VIEW_TYPES.Normal){//跳转到书细节页面
                    Intent intent=new Intent(getActivity(), KindsFragmentActivity.class);
                    intent.putExtra("fragment","BookDetailFragment");
                    intent.putExtra("bookid",holder.mItem.getBookId());
                    startActivity(intent);
                }else if(holder.viewType==UserBuyRecyclerViewAdapter.VIEW_TYPES.Footer){//加载更多
                    holder.refreshFooter("加载中...");
                    holderf=holder;
                    // If the previous load failed, pageIndex was not moved on, so the click asks
                    // for the same page again; e.g. if page 1 fails, the next click requests page
                    // 1 again, not page 2.
                    if (isLoadSuc){
                        pageIndex++;
                    }
                    getBuyList(2);

                }

            }
        });
        recyclerView.setAdapter(adapter);
        getBuyList(0);

    }

    /**
     * 从网络上获取已购书籍数据
     * @param flag 请求数据标识
     */
    private void getBuyList(final int flag) {
        // Without a network, every indicator that could be running is stopped: the progress view,
        // the refresh spinner and, for flag 2, the footer text.
        if (!Util.isNetworkAvailable(getActivity())){
            Util.showToast(getActivity(),"网络不可用");
            setContentShown(true);
            if (flag!=1){// a failed refresh leaves the list and its page index as they were
                isLoadSuc=false;
            }
            sfl.setRefreshing(false);
            if (flag==2){
                holderf.refreshFooter(getResources().getString(R.string.loadmore_error));
            }
        }else {
            // When not logged in, the indicators also stop, but isLoadSuc keeps its value.
            if (!UserManager.isLogin()){//未登录时不请求数据
                Util.showToast(getActivity(),"暂未登录");
                setContentShown(true);
                sfl.setRefreshing(false);
                if (flag==2){
                    holderf.refreshFooter(getResources().getString(R.string.loadmore_error));
                }
                return;
            }
            // A refresh requests page 0 without touching pageIndex until it succeeds; the other
            // flags use the current pageIndex.
            String mUrl= "http://203.0.113.1/api_public/34.buyList.php?loginName="+encodeParam(loginname)+"&pageIndex="+(flag==1 ? 0 : pageIndex);
            HttpUtils http=new HttpUtils();
            // A cache expiry of 0 keeps this GET from being answered from the library's cache, so
            // each refresh or page reaches the server.
            http.configCurrentHttpCacheExpiry(0);
            mHandler = http.send(HttpRequest.HttpMethod.GET,
                    mUrl,
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            isLoadSuc=true;
                            List<HaveBuyModel> pageList= JsonParser.loadData(responseInfo.result);

                            // Flags 0 and 1 replace the list and flag 2 appends to it; an empty
                            // first page switches to the empty view.
                            switch (flag){
                                case 0:
                                    list.clear();
                                    if (pageList.size()==0){
                                        setContentEmpty(true);
                                    }else {
                                        list.addAll(pageList);
                                    }
                                    setContentShown(true);
                                    adapter.notifyDataSetChanged();
                                    break;
                                case 1:
                                    // Reset so the next load-more asks for the page after the
                                    // first one again.
                                    pageIndex=0;
                                    list.clear();
                                    if (pageList.size()==0){
                                        setContentEmpty(true);
                                    }else {
                                        // Clears an empty state left by an earlier empty result
                                        // once data comes back.
                                        setContentEmpty(false);
                                        list.addAll(pageList);
                                    }
                                    sfl.setRefreshing(false);
                                    adapter.notifyDataSetChanged();
                                    break;
                                case 2:
                                    if (pageList.size()!=0){

                                        list.addAll(pageList);
                                        adapter.notifyDataSetChanged();
                                    }
                                    // A page shorter than Urls.pageSize marks the end; e.g. with
                                    // pageSize 10, a page of 4 shows the all-loaded text, while a
                                    // full page of 10 leaves the footer on its loading text until
                                    // the next click.
                                    if (pageList.size()<Urls.pageSize){
                                        holderf.refreshFooter("全部数据加载完毕");
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Only for the user's own list is the stored book count updated, and
                            // it is set to the number of items loaded so far, not a server total.
                            if (!isOther){
                                UserManager.currentUserInfo.setBookNum(String.valueOf(list.size()));
                            }



                        }
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // A failed refresh leaves isLoadSuc alone, since a refresh never
                            // changed pageIndex or the list.
                            if (flag!=1){
                                isLoadSuc=false;
                            }
                            switch (flag){
                                case 0:
                                    setContentShown(true);
                                    break;
                                case 1:
                                    sfl.setRefreshing(false);
                                    break;
                                case 2:
                                    holderf.refreshFooter(getResources().getString(R.string.loadmore_error));
                                    break;
                                default:
                                    break;
                            }
                            Util.showToast(getActivity(),getResources().getString(R.string.data_error));

                        }
                    });

        }

    }
    /**
     * Builds a query value. URLEncoder turns a space into +, which is then rewritten as %20, so "a
     * b" becomes a%20b; a literal + was already encoded as %2B and is not affected. Null becomes
     * the text null, and if UTF-8 were unsupported the raw value is used.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * 获取用户名
     * @return  用户名
     */
    private String  getBookOwnerName() {
        // Picks the other user's login name when isOther is true, otherwise the account of the
        // logged-in user.
        String name;
        if (isOther) {
            name=loginname;
        }else {
            name=UserManager.currentUserInfo.getUserAccount();
        }
        return name;
    }

    public void onButtonPressed(Uri uri) {
        // Forwards the event only when the host activity implements OnFragmentInteractionListener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending fetch so its callbacks do not reach views that are being destroyed.
        if (mHandler != null && !mHandler.isCancelled())
            mHandler.cancel();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host does not have to implement the listener; if it doesn't, mListener stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
