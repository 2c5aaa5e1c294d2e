/*
 * Handles a forgotten-password request. The user enters an account name and the text of a
 * generated picture code, which is checked locally before a GET request carrying the account name
 * is sent. A response whose isSuccess field is "1" swaps in LosepassSuccessFragment; any other
 * value shows "找回失败". Tapping the picture generates a new image through the BPUtil singleton,
 * whose getCode value is what sendEmail compares against.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.util.BPUtil;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Util;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码
 */
public class LosePassWordFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private ImageButton back;
    private EditText et_account;
    private EditText et_sign;
    private ImageView imageSign;
    private KindsFragmentActivity kf;
    private HttpHandler<String> handler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires the host to be a KindsFragmentActivity; both the back button and the success
        // path rely on it.
        kf = (KindsFragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.losepasswordfragment, container, false);
        initUI();
        return rootView;
    }

    private void initUI() {
        back = (ImageButton) rootView.findViewById(R.id.back);
        back.setOnClickListener(this);
        rootView.findViewById(R.id.losepassnext).setOnClickListener(this);
        imageSign = (ImageView) rootView.findViewById(R.id.picsign);
        // The image comes from the BPUtil singleton, the same instance whose getCode sendEmail
        // checks.
        imageSign.setImageBitmap(BPUtil.getInstance().createBitmap());
        imageSign.setOnClickListener(this);
        et_account = (EditText) rootView.findViewById(R.id.et_account);
        // The code input field is bound to the view with id et_password.
        et_sign = (EditText) rootView.findViewById(R.id.et_password);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                kf.onBackPressed();
                break;
            case R.id.picsign:
                // Tapping the picture generates a new image; sendEmail reads the singleton's code
                // at the moment of submission.
                imageSign.setImageBitmap(BPUtil.getInstance().createBitmap());
                break;
            case R.id.losepassnext:
                sendEmail();
                break;
        }
    }

    private void sendEmail() {
        final String acc, sig;
        acc = et_account.getText().toString().trim();
        sig = et_sign.getText().toString().trim();
        // Checks run in order: empty account, empty code, code mismatch, then no network. The
        // first one that fails shows a toast and returns before any request is made.
        if (TextUtils.isEmpty(acc)) {
            Util.showToast(getActivity(), "账户名不能为空");
            return;
        } else if (TextUtils.isEmpty(sig)) {
            Util.showToast(getActivity(), "验证码不能为空");
            return;
        } else if (!BPUtil.getInstance().getCode().toLowerCase(Locale.CHINA).equals(sig.toLowerCase(Locale.CHINA))) {
            Util.showToast(getActivity(), "验证码输入错误");
            return;
        } else if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            return;
        }
        String url = "http://203.0.113.1/api_public/46.forgetPassWord.php?loginName=" + acc;
        HttpUtils http = new HttpUtils();
        // Cache expiry 0 ensures every submission reaches the server instead of reusing an earlier
        // response.
        http.configCurrentHttpCacheExpiry(0);
        handler = http.send(HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgress("加载中...");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // When check returns null, neither branch below runs and only the
                            // progress is closed.
                            JSONObject job = (JSONObject) JsonParser.check(responseInfo.result, kf);
                            if (job != null) {
                                // isSuccess is compared as the string "1".
                                if ("1".equals(job.getString("isSuccess"))) {
                                    kf.switchContent(new LosepassSuccessFragment());
                                } else
                                    Util.showToast(getActivity(), "找回失败");
                            }
                        } catch (JSONException e) {
                            // A JSONException, such as a missing isSuccess field, is only printed;
                            // no toast appears, and the progress still closes after the try block.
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

    @Override
    public void onDestroyView() {
        // Cancelling the pending request stops callbacks from running against a destroyed view.
        // Nulling rootView drops the reference to the inflated layout.
        if (handler != null && !handler.isCancelled())
            handler.cancel();
        rootView = null;
        super.onDestroyView();
    }
}
