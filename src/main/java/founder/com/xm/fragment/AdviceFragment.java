/*
 * Collects a feedback title and body, checks that both are filled, and sends them with the current
 * user's account as query parameters of an HTTP GET through xUtils. A text watcher keeps a
 * character counter beside the body. doSend runs the request and the progress dialog inherited
 * from BaseFragment. After a successful reply an overlay page is shown and the host activity is
 * sent back two seconds later. onDestroyView clears the pending delay and cancels any request
 * still running.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private View mView;
    private ImageButton mBack;
    private Button mSend;
    private EditText etContent;
    private EditText etTitle;
    private TextView tvCount;
    /**
     * Character limit for the body; the counter shows the current length below it and shows this
     * value once the length reaches it.
     */
    private int max = 140;
    /**
     * Container from the layout that receives the overlay page shown after a successful send.
     */
    private RelativeLayout rv;
    private LayoutInflater inflater;
    private KindsFragmentActivity kf;
    /**
     * Handle to the in-flight request, kept so onDestroyView can cancel it.
     */
    private HttpHandler<String> handler;
    /**
     * Posts the two-second close after a successful send; a Handler built with no arguments is
     * tied to the looper of the thread that constructs the fragment.
     */
    private Handler delayHandler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a KindsFragmentActivity, otherwise attaching throws
        // ClassCastException; the reference is used later to leave the screen after sending.
        kf = (KindsFragmentActivity)context;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AdviceFragment.
     */
    public static AdviceFragment newInstance(String param1, String param2) {
        AdviceFragment fragment = new AdviceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public AdviceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated before initView and addListener run, because both look up children
        // of mView.
        mView = inflater.inflate(R.layout.fragment_advice, container, false);
        initView();
        addListener();
        return mView;
    }

    private void initView(){
        mBack = (ImageButton) mView.findViewById(R.id.back);
        mSend = (Button) mView.findViewById(R.id.btn_send_advice);
        etContent = (EditText) mView.findViewById(R.id.et_advice);
        etTitle = (EditText) mView.findViewById(R.id.et_title);
        tvCount = (TextView) mView.findViewById(R.id.tv_count);
        rv = (RelativeLayout) mView.findViewById(R.id.full_layout);
        // An inflater from the activity is kept for showToast, which runs long after onCreateView
        // has returned.
        inflater = LayoutInflater.from(getActivity());
    }

    private void addListener(){
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSend();
            }
        });

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               // Only the counter is capped: at 139 characters it shows 139, while at 140 or more
               // a toast appears on every edit and the counter stays at 140; the watcher never
               // changes the typed text.
               if (s.length() < max){
                   tvCount.setText("" + s.length());
               }else {
                   Util.showToast(getActivity(),"字数超过限制！");
                   tvCount.setText(max + "");
               }
            }
        });
    }

    private void showToast() {
        // Inflated with a null parent and then added to rv, so it takes its layout parameters from
        // rv.
        View v = inflater.inflate(R.layout.toast_page, null);
        rv.addView(v);
        delayHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Removes every child of rv, not only the overlay added above, then leaves the
                // screen through the host activity.
                rv.removeAllViews();
                kf.onBackPressed();
            }
        }, 2000);// 设置延迟时间，此处是2秒
    }

    private void doSend() {
        String advice = etContent.getText().toString();
        String title = etTitle.getText().toString();
        // The title is checked before the body, so when both are empty only the title message
        // appears.
        if (TextUtils.isEmpty(title)){
            Util.showToast(getActivity(),"标题不能为空哦！");
        }else if (TextUtils.isEmpty(advice)){
            Util.showToast(getActivity(),"意见不能为空哦！");
        }else {
           // Body and title are percent-encoded by Uri.encode, which already turns spaces into
           // %20; the replaceAll therefore only affects spaces in the account name, which is
           // inserted unencoded.
           String url =  ("http://203.0.113.10/api_public/52.feedback.php?loginName=" + UserManager.currentUserInfo.getUserAccount() + "&content=" + Uri.encode(advice) + "&title=" + Uri.encode(title)).replaceAll(" ", "%20");
            HttpUtils http = new HttpUtils();
            // A zero cache expiry keeps xUtils from answering a repeated GET from its cache, so
            // each tap reaches the server.
            http.configCurrentHttpCacheExpiry(0);
            handler=http.send(HttpRequest.HttpMethod.GET,url,
                    new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // showProgress does nothing while the fragment is stopped, but
                            // closeProgress still runs on every outcome below.
                            showProgress("发送中...");
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                // JsonParser.checkError decides whether the reply counts as
                                // success; a null result leaves the screen open with no message,
                                // and a JSONException is only logged.
                                JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
                                if (job != null){
                                    showToast();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached after a null result and after a parse failure as well, so
                            // the progress dialog does not stay open once any reply arrives.
                            closeProgress();
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                            Util.showToast(getActivity(), "请求数据错误");
                            closeProgress();
                        }
                    });
        }
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending callback and message, so a close posted by showToast
        // cannot touch rv or the activity after the view is gone.
        delayHandler.removeCallbacksAndMessages(null);
        // Cancels a request that is still running, if one was started.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }

}
