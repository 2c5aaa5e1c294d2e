/*
 * Displays another user's profile as read-only fields, identified by the name extra on the host
 * activity's intent. onAttach captures that name and the host. onCreateView finds and locks the
 * fields in initUI, then initData starts netData, whose success callback fills them from the
 * parsed JSON. A progress indicator shows from the request start until success or failure, and
 * onDestroyView cancels a pending request.
 */
package founder.com.xm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户资料显示页面（只用于显示，不能操作）
 */

public class OhterUserDataFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private BitmapUtils bitmapUtils;
    /**
     * Today's year, zero-based month and day of month, taken in initData.
     */
    private int mYear, mMonth, mDay;
    private String loginName;
    //性别
    private String currentSex = "";
    private ImageButton back;
    private Button udSave;
    private CircleImageView headicon;
    //昵称
    private EditText et_nick;
    //手机号
    private EditText et_phone;
    //邮箱地址
    private TextView et_email;
    //性别
    private TextView tv_sex;
    //个性签名
    private EditText et_sign;
    //生日
    private EditText et_birthday;
    //地区
    private EditText et_area;
    private HttpHandler<String> handler;

    /**
     * Host activity. The cast in onAttach requires a KindsFragmentActivity host and throws
     * ClassCastException for any other.
     */
    private KindsFragmentActivity kf;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        kf = (KindsFragmentActivity) context;
        // The account being viewed comes from the name extra on the host's intent.
        loginName = getActivity().getIntent().getStringExtra("name");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.userdatafragment, container, false);
        // initUI must run first, because netData's callbacks write to the fields it looks up.
        initUI();
        initData();
        return rootView;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Obtained before netData is called so that the success callback can load the avatar.
        bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        netData();
    }

    /**
     * 用户信息
     */
    private void netData() {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
        } else {
            // loginName is percent-encoded with Uri.encode, so spaces and non-ASCII characters
            // survive in the query string.
            String url = "http://203.0.113.10/api_public/6.userinfo.php?loginName=" + Uri.encode(loginName);
            HttpUtils http = new HttpUtils();
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                    showProgress("加载中...");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // The result of checkError is cast to JSONObject. When it is null, no
                        // field is filled and only the progress is closed.
                        JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
                        if (job != null) {
                            // getString throws JSONException on a missing key, which abandons the
                            // remaining fields; closeProgress still runs after the catch.
                            et_nick.setText(job.getString("userNick"));
                            et_phone.setText(job.getString("mobileNo"));
                            et_email.setText(job.getString("email"));
                            // Accepts either the numeric or the character form: 1 or 男 shows 男,
                            // and 0 or 女 shows 女. Any other value leaves the text as it was.
                            if ("1".equals(job.getString("gender")) || "男".equals(job.getString("gender"))) {
                                tv_sex.setText("男");
                            } else if ("0".equals(job.getString("gender")) || "女".equals(job.getString("gender"))) {
                                tv_sex.setText("女");
                            }
                            et_sign.setText(job.getString("introduction"));
                            et_birthday.setText(job.getString("birthday"));
                            et_area.setText(job.getString("address"));
                            // The avatar is fetched only when the viewer is logged in; otherwise
                            // the bundled head image is shown.
                            if (UserManager.isLogin()) {
                                bitmapUtils.display(headicon, job.getString("avatar"));
                            } else {
                                headicon.setImageResource(R.mipmap.head);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    closeProgress();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    closeProgress();
                    Util.showToast(getActivity(), "请求数据错误");
                }
            });
        }
    }


    /**
     * 初始化UI
     */
    private void initUI() {
        back = (ImageButton) rootView.findViewById(R.id.userdataback);
        udSave = (Button) rootView.findViewById(R.id.userdatasave);
        // Made invisible rather than removed, so the layout keeps its space but the save action
        // cannot be reached.
        udSave.setVisibility(View.INVISIBLE);
        back.setOnClickListener(this);

        headicon = (CircleImageView) rootView.findViewById(R.id.udheadicon);
        //昵称
        et_nick = (EditText) rootView.findViewById(R.id.et_nikename);
        //手机号
        et_phone = (EditText) rootView.findViewById(R.id.et_tel);
        //邮箱地址
        et_email = (TextView) rootView.findViewById(R.id.et_email);
        // Unfocusable fields cannot be edited, which keeps the page display-only.
        et_nick.setFocusable(false);
        et_phone.setFocusable(false);
        et_email.setFocusable(false);

        //性别
        tv_sex = (TextView) rootView.findViewById(R.id.morf);
        //个性签名
        et_sign = (EditText) rootView.findViewById(R.id.et_sign);
        //生日
        et_birthday = (EditText) rootView.findViewById(R.id.et_birth);
        et_sign.setFocusable(false);
        et_birthday.setFocusable(false);
        //地区
        et_area = (EditText) rootView.findViewById(R.id.et_address);
        et_area.setFocusable(false);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userdataback:
                kf.onBackPressed();
                break;

        }

    }


    /**
     * 性别选择
     */
    private String sexChoose() {
        // Maps the label back to the numeric form that the gender field uses: 男 gives 1, 女 gives
        // 0, and anything else, including the initial empty string, gives null.
        String sex = null;
        if ("男".equals(currentSex)) {
            sex = "1";
        } else if ("女".equals(currentSex)) {
            sex = "0";
        }
        return sex;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

            }

        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending profile request before the views go. Setting rootView to null means
        // the fragment no longer holds the old hierarchy.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        rootView = null;
        super.onDestroyView();
    }
}
