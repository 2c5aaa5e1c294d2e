/*
 * Shows a four-column grid of nearby users for loginname, fetched page by page using the device's
 * stored location. The grid view is built in onCreateView but only installed through
 * ProgressFragment's setContentView in onActivityCreated, which then starts the first load.
 * initNet's flag selects initial load (0), pull-to-refresh (1) or footer load-more (2). Its
 * callbacks replace or append to the shared list and switch the progress, empty, spinner and
 * footer states. Tapping a person opens OtherUCActivity.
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
import founder.com.xm.adapter.NearbyRecyclerViewAdapter;
import founder.com.xm.entities.PeopleNearModel;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserLocationManager;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 附近的人
 */
public class NearbyFragment extends ProgressFragment {
    private static final String ARG_PARAM1 = "param1";
    //登录账号
    private static final String ARG_PARAM2 = "param2";
    /**
     * Read from the arguments and passed straight to the adapter.
     */
    private boolean isOther;

    /**
     * Account sent as loginName in every request and also handed to the adapter.
     */
    private String loginname;
    /**
     * Shared with the adapter: it is changed in place and then notifyDataSetChanged is called.
     */
    private List<PeopleNearModel> list = new ArrayList<PeopleNearModel>();

    private RecyclerView recyclerView;

    private NearbyRecyclerViewAdapter nearbyRecyclerViewAdapter;
    /**
     * Holder of the last tapped row. For load-more this is the footer, whose text the callbacks
     * update.
     */
    private NearbyRecyclerViewAdapter.ViewHolder mholder;
    private View view;
    private HttpHandler<String> handler;
    /**
     * Zero-based page sent with every request.
     */
    private int pageIndex = 0;

    /**
     * Gates pageIndex++ so that a failed page is retried on the next footer tap instead of
     * skipped.
     */
    private boolean isLoadSuc;

    private SwipeRefreshLayout swipeRefreshLayout;


    public NearbyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param isOther 是否是别人
     * @param loginname 登录账号
     * @return A new instance of fragment NearbyFragment.
     */
    public static NearbyFragment newInstance(boolean isOther, String loginname) {
        NearbyFragment fragment = new NearbyFragment();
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
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fansfragmentlist, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset before the call because initNet sends pageIndex as it stands, so a refresh
                // always starts from the first page.
                pageIndex = 0;
                initNet(1);
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.bookfanslist);
        Context context = view.getContext();
        final GridLayoutManager manager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(manager);
        nearbyRecyclerViewAdapter = new NearbyRecyclerViewAdapter(list, getActivity(), isOther, loginname, getChildFragmentManager());
        nearbyRecyclerViewAdapter.setOnClickListener(new NearbyRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onClick(NearbyRecyclerViewAdapter.ViewHolder holder) {
                mholder = holder;
                // A normal row opens that user's own page, passing getUserName() as the name
                // extra.
                if (holder.viewType == NearbyRecyclerViewAdapter.VIEW_TYPES.Normal) {//跳转到别人的个人中心
                    Intent otherIntent = new Intent(getActivity(), OtherUCActivity.class);
                    otherIntent.putExtra("name", holder.mItem.getUserName());
                    startActivity(otherIntent);
                } else if (holder.viewType == NearbyRecyclerViewAdapter.VIEW_TYPES.Footer) {
                    holder.refreshFooter("加载中...");
                    // Example: page 1 fails, so isLoadSuc is false. The next tap keeps pageIndex
                    // at 1 and requests it again, and after that succeeds the following tap moves
                    // to 2.
                    if (isLoadSuc) {
                        pageIndex++;
                    }
                    initNet(2);
                }
            }
        });
        recyclerView.setAdapter(nearbyRecyclerViewAdapter);
        // The footer spans all 4 columns so it sits on a row of its own; every other item takes 1
        // column.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = nearbyRecyclerViewAdapter.getItemViewType(position);
                return type == NearbyRecyclerViewAdapter.VIEW_TYPES.Footer ? manager.getSpanCount() : 1;
            }
        });

        // The inflated view is kept in the view field while ProgressFragment's own view is
        // returned. The grid is attached later, in onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Installs the grid as content, sets the empty text and hides the content until the first
        // response arrives. This relies on view having been built in onCreateView.
        setContentView(view);
        setEmptyText(R.string.nodata);
        setContentShown(false);

        initNet(0);

    }

    /**
     * 附近的人数据请求
     */
    private void initNet(final int flag) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            setContentShown(true);
            // Cleared for every flag, so the next footer tap repeats the current page instead of
            // advancing.
            isLoadSuc = false;
        } else {
            // Both coordinates are converted with toString, so the map must contain the Latitude
            // and Lontitude keys.
            Map<String, Object> map = UserLocationManager.getLocation(getActivity());
            String lat = map.get("Latitude").toString();
            String lon = map.get("Lontitude").toString();
            // Empty coordinates fall back to fixed values, so the request always carries a lon and
            // a lat.
            if (TextUtils.isEmpty(lon))
                lon = "116.3899";
            if (TextUtils.isEmpty(lat))
                lat = "39.91578";
            String urlString = "http://203.0.113.10/api_public/38.nearbyMemberList.php?loginName=" + loginname + "&lon="
                    + lon + "&lat=" + lat + "&pageIndex=" + pageIndex;
            HttpUtils http = new HttpUtils();
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, urlString, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    isLoadSuc = true;
                    List<PeopleNearModel> pageList = JsonParser.parserNearByPerson(getActivity(), responseInfo.result);
                    switch (flag) {
                        case 0:
                            list.clear();
                            // An empty first page switches ProgressFragment to the nodata empty
                            // text instead of showing a blank grid.
                            if (pageList.size() == 0)
                                setContentEmpty(true);
                            else {
                                list.addAll(pageList);
                                nearbyRecyclerViewAdapter.notifyDataSetChanged();
                            }
                            // Reached in both branches, replacing the progress state set in
                            // onActivityCreated.
                            setContentShown(true);
                            break;
                        case 1:
                            list.clear();
                            if(pageList.size()==0){
                                setContentEmpty(true);
                            }else {
                                // Clears an empty state that an earlier empty load may have set.
                                setContentEmpty(false);
                                list.addAll(pageList);
                            }
                            swipeRefreshLayout.setRefreshing(false);
                            nearbyRecyclerViewAdapter.notifyDataSetChanged();
                            break;
                        case 2:
                            if (pageList.size() > 0) {
                                list.addAll(pageList);
                                nearbyRecyclerViewAdapter.notifyDataSetChanged();
                            }
                            // A page shorter than Urls.pageSize, an empty one included, means
                            // there is no more data.
                            if (pageList.size() < Urls.pageSize)
                                mholder.refreshFooter("全部数据加载完毕");
                            break;
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // Cleared for every flag. For the initial load, the content is revealed so the
                    // screen does not stay in its loading state.
                    isLoadSuc = false;
                    switch (flag) {
                        case 0:
                            setContentShown(true);
                            break;
                        case 1:
                            swipeRefreshLayout.setRefreshing(false);
                            break;
                        case 2:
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
        // Cancels a pending request before the views go, so its callbacks are not left to update
        // the grid, spinner or footer.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }
}
