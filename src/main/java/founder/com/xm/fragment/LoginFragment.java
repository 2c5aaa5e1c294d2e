/*
 * Collects an account name and password, adds the device's location and device id, and sends them
 * as a GET login request. On success it stores the password on the current user, saves the login
 * state and finishes the host activity with RESULT_OK. The register and forgotten-password buttons
 * swap in other fragments through the host KindsFragmentActivity. A location helper starts when
 * the view is built and stops in onDestroyView, which also cancels any pending login request.
 */
package founder.com.xm.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.util.BaiduMapUtil;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserLocationManager;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.Map;

import rmkj.lib.utils.RMDeviceUtils;

/**
 * 登录页面
 */

public class LoginFragment extends BaseFragment implements
        View.OnClickListener {

    public Handler mHandler;
    private View mView;
    private EditText et_account, et_password;
    /**
     * Trimmed values from the latest login attempt; onSuccess reads pwd again after the request
     * returns.
     */
    private String account, pwd;
    private KindsFragmentActivity kf;
    private HttpHandler<String> handler;
    private BaiduMapUtil baidu;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires the host to be a KindsFragmentActivity, because the cast throws otherwise.
        kf = (KindsFragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_login, container, false);
        initView();
        return mView;
    }

    private void initView() {
        et_account = (EditText) mView.findViewById(R.id.et_account);
        et_password = (EditText) mView.findViewById(R.id.et_password);
        mView.findViewById(R.id.back).setOnClickListener(this);
        mView.findViewById(R.id.btn_login).setOnClickListener(this);
        mView.findViewById(R.id.btn_register).setOnClickListener(this);
        mView.findViewById(R.id.btn_forget_pass).setOnClickListener(this);

        // Started with the view and stopped in onDestroyView, so its lifetime follows the view
        // rather than the fragment.
        baidu = new BaiduMapUtil(getActivity());
        baidu.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_login:
                checkAndLogin();
                break;
            case R.id.btn_register:
                kf.switchContent(new UserRegisterFragment());
                break;
            case R.id.btn_forget_pass:
                kf.switchContent(new LosePassWordFragment());
                break;
        }
    }

    private void checkAndLogin() {
        // The emptiness check runs on the raw text, so input made only of spaces passes here and
        // is then trimmed to an empty string.
        if (TextUtils.isEmpty(et_account.getText())
                || TextUtils.isEmpty(et_password.getText())) {
            Util.showToast(getActivity(), "账户名或密码为空");
            return;
        }
        account = et_account.getText().toString().trim();
        pwd = et_password.getText().toString().trim();


        //每次登陆都需要经度纬度
        Map<String, Object> map = UserLocationManager.getLocation(getActivity());
        // Location values are read by the map keys "Lontitude" and "Latitude" and cast to String;
        // fixed fallback coordinates replace any empty value.
        String lon = (String)map.get("Lontitude");
        String lat = (String)map.get("Latitude");
        if (TextUtils.isEmpty(lon))
            lon = "116.3899";
        if (TextUtils.isEmpty(lat))
            lat = "39.91578";
        boolean isonline = Util.isNetworkAvailable(getActivity());
        if (isonline) {
            // Account and password are URI-encoded so characters such as & or spaces cannot break
            // the query string. The device string and coordinates are appended as they are.
            String url = Urls.loginUrl + "loginName=" + Uri.encode(account) + "&passWord=" + Uri.encode(pwd) + "&deviceID="
                    + RMDeviceUtils.getDeviceUniqueString(getActivity()) + "&deviceOS=android&lon=" + lon + "&lat=" + lat;
            final HttpUtils http = new HttpUtils();
            handler = http.send(HttpRequest.HttpMethod.GET, url,
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            showProgress("登录中...");
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {

                            // The parser's boolean decides the branch; on failure the toast
                            // appends the message held in JsonParser.errorMsg.
                            boolean islog = JsonParser.prepareLogin(responseInfo.result);
                            // Closing the progress before branching dismisses it for both
                            // outcomes.
                            closeProgress();
                            if (islog) {
                                // The password is put on the current user before saveLogin is
                                // called.
                                UserManager.currentUserInfo.setUserPassWord(pwd);
                                UserManager.saveLogin(getActivity(), true);
                                // RESULT_OK tells an activity that started the host for a result
                                // that login succeeded.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {

                                Util.showToast(getActivity(), "登录失败 " + JsonParser.errorMsg);
                            }

                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            closeProgress();
                            Util.showToast(getActivity(), "请求数据错误");
                        }
                    });
        } else {
            Util.showToast(getActivity(), "网络不可用");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling a pending login stops its callbacks, which call getActivity, from running
        // after the view is gone.
        if (handler != null && !handler.isCancelled())
            handler.cancel();
        baidu.stop();
    }


}
