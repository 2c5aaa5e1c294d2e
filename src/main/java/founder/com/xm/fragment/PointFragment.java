/*
 * Shows the logged-in user's points: a percentage and a total, plus a list of point records
 * fetched from the server. initView wires the back button and the list, then calls initNet, which
 * sends one GET request. onSuccess parses the JSON into percent, point and list, and setData
 * builds a new PointAdapter from them. No request is made when the network is down or no one is
 * logged in, and the list then gets no adapter.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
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
import founder.com.xm.adapter.PointAdapter;
import founder.com.xm.entities.PointModel;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分Fragment
 * Use the {@link PointFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PointFragment extends BaseFragment {
    private String mParam1;
    private String mParam2;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Activity captured in onCreate, used for the toasts and for reading the stored account.
     */
    private Context mContext;
    private HttpHandler<String> handler;
    /**
     * Filled from the response; it is cleared only when the status is "1", then passed to the
     * adapter in setData.
     */
    private List<PointModel> list=new ArrayList<>();
    private ImageButton back;
    private RecyclerView listView;
    private PointAdapter adapter;
    /**
     * Summary values from the data object, passed to PointAdapter together with the list.
     */
    private String percent;
    private String point;
    private View mView;

    public PointFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PointFragment.
     */
    public static PointFragment newInstance(String param1, String param2) {
        PointFragment fragment = new PointFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView =inflater.inflate(R.layout.fragment_point, container, false);
        // initView also starts the request, so every onCreateView fetches the data again.
        initView();
        return mView;
    }

    private void initView() {
        back = (ImageButton) mView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        listView = (RecyclerView) mView.findViewById(R.id.listView);
        LinearLayoutManager manager=new LinearLayoutManager(getActivity());
        manager.setOrientation(OrientationHelper.VERTICAL);
        listView.setLayoutManager(manager);
        initNet();
    }

    private void initNet() {
        if (!Util.isNetworkAvailable(getActivity())) {
            // No request is made without a network, and none is made when no user is logged in.
            Util.showToast(mContext, "网络不可用");
        } else {
            if (UserManager.isLogin()) {
                String url = "http://203.0.113.10/api_public/51.integral.php?loginName=" + UserManager.getAccount(mContext);

                HttpUtils http = new HttpUtils();
                // Cache expiry 0 forces a fresh response each time.
                http.configCurrentHttpCacheExpiry(0);
                handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        // Progress indicator from BaseFragment; both onSuccess and onFailure close
                        // it.
                        showProgress("加载中");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (responseInfo.result != null) {
                            try {
                                JSONObject jobAll=new JSONObject(responseInfo.result);
                                String status=jobAll.getString("result");
                                // Only a result field of "1" counts as success; any other status
                                // leaves percent, point and list as they were.
                                if("1".equals(status)){
                                    JSONObject job=jobAll.getJSONObject("data");
                                    percent=job.getString("integral_percentage");
                                    point=job.getString("integral");
                                    list.clear();
                                    // integral_list is optional; when it is absent the list stays
                                    // empty after the clear.
                                    if(job.has("integral_list")){
                                        JSONArray arr=job.getJSONArray("integral_list");
                                        for(int i=0;i<arr.length();i++){
                                            PointModel model=new PointModel();
                                            JSONObject jar=arr.getJSONObject(i);
                                            // Each record maps time to the date, title to the
                                            // charge text and status to the label.
                                            model.setDate(jar.getString("time"));
                                            model.setCharge(jar.getString("title"));
                                            model.setLabel(jar.getString("status"));
                                            list.add(model);
                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                // A malformed response is only logged; anything parsed before the
                                // exception stays in the fields and is still shown by setData.
                                e.printStackTrace();
                            }
                        }

                        closeProgress();
                        // Runs whether or not parsing succeeded, so after any response the adapter
                        // reflects the current fields.
                        setData();
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        closeProgress();
                        // On failure setData is not called, so no adapter is set by this response.
                        Util.showToast(mContext, "数据加载错误");
                    }
                });
            }
        }
    }

    private void setData() {
        // A new adapter is created for each response instead of notifying an existing one.
        adapter=new PointAdapter(getActivity(),list,percent,point);
        listView.setAdapter(adapter);
    }

}
