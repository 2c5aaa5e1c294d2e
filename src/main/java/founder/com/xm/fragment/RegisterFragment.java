/*
 * Shows a sign-up form with an account field, a password field, an image captcha and a back
 * button; after a successful registration it logs the same account in and closes the host activity
 * with RESULT_OK. Focus changes give early warning toasts, and the register button runs
 * checkAndRegister, which calls register only when every check passes. On success register waits
 * one second through delayHandler and then runs checkAndLogin, which sends a login GET. Both
 * requests are stored in handler, which onDestroyView cancels while also clearing the pending
 * delayed run.
 */
package founder.com.xm.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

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
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserLocationManager;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rmkj.lib.utils.RMDeviceUtils;

public class RegisterFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Host activity cast in onAttach; used for the back button and for the fragment swaps behind
     * the agreement links.
     */
    private KindsFragmentActivity kf;
    /**
     * Root of the inflated layout; initView looks up every child view from it, so it must be set
     * first.
     */
    private View mView;

    private EditText etEmail, etPassword, etSign;
    private ImageView ivSign;
    private ImageButton back;
    private Button btnRegister;
    private TextView tvAgreement;

    /**
     * Holds the request most recently sent; the login request replaces the registration one, and
     * onDestroyView cancels whichever is stored.
     */
    private HttpHandler<String> handler;
    /**
     * Runs the delayed login after registration; its queue is cleared in onDestroyView.
     */
    private Handler delayHandler = new Handler();

    SpannableString msp = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host is a KindsFragmentActivity.
        kf = (KindsFragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        mView = inflater.inflate(R.layout.fragment_register, container,
                false);

        initView();

        return mView;
    }

    private void initView() {
        etEmail = (EditText) mView.findViewById(R.id.et_email);
        etPassword = (EditText) mView.findViewById(R.id.et_pass);
        etSign = (EditText) mView.findViewById(R.id.et_sign);
        ivSign = (ImageView) mView.findViewById(R.id.iv_sign);
        btnRegister = (Button) mView.findViewById(R.id.btn_rg);
        back = (ImageButton) mView.findViewById(R.id.back);
        tvAgreement = (TextView) mView.findViewById(R.id.tv_agree);

        // First captcha image; the code it stands for is read from BPUtil when the form is
        // submitted.
        ivSign.setImageBitmap(BPUtil.getInstance().createBitmap());

        btnRegister.setOnClickListener(this);
        back.setOnClickListener(this);
        ivSign.setOnClickListener(this);
        etSign.setOnFocusChangeListener(listener);
        etPassword.setOnFocusChangeListener(listener);
        // The listener field is set when the fragment is constructed, so it is non-null here even
        // though it is declared below.
        etEmail.setOnFocusChangeListener(listener);

        setMsp();
    }

    /**
     * Acts only when a field gains focus. The password field checks the account, and the captcha
     * field checks account then password. The account field matches no case.
     */
    private View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            String email = etEmail.getText().toString().trim();

            String pass = etPassword.getText().toString().trim();

            String sign = etSign.getText().toString().trim();

            if (hasFocus) {

                switch (v.getId()) {
                    case R.id.et_pass:
                        if (TextUtils.isEmpty(email)) {
                            Util.showToast(getActivity(), "邮箱不能为空");
                        } else
                            // 判断邮箱是否合法
                            if (!Util.mobileNumVerify(email)
                                    && !Util.mailAddressVerify(email)) {
                                Util.showToast(getActivity(), "邮箱格式不正确");
                            }
                        break;
                    // Checks stop at the first failure, so only one toast shows per focus change.
                    case R.id.et_sign:
                        if (TextUtils.isEmpty(email)) {
                            Util.showToast(getActivity(), "邮箱不能为空");
                        } else
                            // 判断邮箱是否合法
                            if (!Util.mobileNumVerify(email)
                                    && !Util.mailAddressVerify(email)) {
                                Util.showToast(getActivity(), "邮箱格式不正确");

                            } else
                                // 密码不能为空
                                if (TextUtils.isEmpty(pass)) {
                                    Util.showToast(getActivity(), "密码为空");
                                } else
                                    // 判断密码长度
                                    if (!Util.passWordVerify(pass)) {
                                        Util.showToast(getActivity(),
                                                "请输入6-16个字符的密码");
                                    }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Delegates to the host activity's back handling.
                kf.onBackPressed();
                break;
            case R.id.iv_sign:
                // Replaces the captcha image with a fresh one from createBitmap.
                ivSign.setImageBitmap(BPUtil.getInstance().createBitmap());
                break;
            case R.id.btn_rg:

                checkAndRegister();

                break;
        }
    }

    /**
     * An else-if chain that stops at the first failed check. Order is account empty, account
     * format, password empty, password length, captcha empty, captcha match, and only full success
     * calls register.
     */
    private void checkAndRegister() {
        final String email = etEmail.getText().toString().trim();

        String pass = etPassword.getText().toString().trim();

        String sign = etSign.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            Util.showToast(getActivity(), "邮箱不能为空");
        } else
            // 判断邮箱是否合法
            if (!Util.mobileNumVerify(email) && !Util.mailAddressVerify(email)) {
                Util.showToast(getActivity(), "邮箱格式不正确");

            } else
                // 密码不能为空
                if (TextUtils.isEmpty(pass)) {
                    Util.showToast(getActivity(), "密码为空");
                } else
                    // 判断密码长度
                    if (!Util.passWordVerify(pass)) {
                        Util.showToast(getActivity(), "请输入6-16个字符的密码");

                    } else
                        // 验证是否输入验证码
                        if (TextUtils.isEmpty(sign)) {
                            Util.showToast(getActivity(), "验证码不能为空");

                        } else
                            // 验证验证码是否正确
                            if (BPUtil.getInstance().getCode().toLowerCase(Locale.CHINA)
                                    .equals(sign.toLowerCase(Locale.CHINA))) {
                                register(email, pass);
                            } else {
                                Util.showToast(getActivity(), "验证码输入错误");
                            }
    }

    /**
     * 注册方法
     *
     * @param account
     * @param pass
     */
    private void register(String account, String pass) {
        // Offline, the request is skipped and a toast explains why.
        boolean isonline = Util.isNetworkAvailable(getActivity());
        if (isonline) {
            String url = Urls.registerUrl + "loginName=" + Uri.encode(account) + "&passWord="
                    + Uri.encode(pass) + "&email=" + Uri.encode(account);

            HttpUtils http = new HttpUtils();
            // send returns at once and the handle is kept for cancellation; results arrive in the
            // callbacks.
            handler = http.send(HttpRequest.HttpMethod.GET, url,
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            showProgress("注册中...");

                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                // A non-null result means the server accepted the registration.
                                // Otherwise the toast appends JsonParser.errorMsg.
                                JSONObject jobj = (JSONObject) JsonParser.checkError(responseInfo.result);
                                if (jobj != null) {
                                    Util.showToast(getActivity(), "注册成功");
                                    // Logs in 1000 ms after the success toast unless onDestroyView
                                    // has removed the runnable.
                                    delayHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {

                                            checkAndLogin();
                                        }
                                    }, 1000);

                                } else {
                                    Util.showToast(getActivity(), "注册失败 "
                                            + JsonParser.errorMsg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // After the try/catch, so the dialog also closes when parsing throws
                            // JSONException.
                            closeProgress();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            closeProgress();

                            Util.showToast(getActivity(), "网络错误");
                        }
                    });
        } else {
            Util.showToast(getActivity(), "网络不可用");
        }
    }

    /**
     * 登录操作
     */
    private void checkAndLogin() {
        // Re-read when the delayed run fires, so later edits to the fields are what gets sent.
        final String account = etEmail.getText().toString().trim();
        final String pwd = etPassword.getText().toString().trim();

        // Coordinates come from the map keys "Lontitude" and "Latitude" as Strings, and empty
        // values fall back to the defaults below.
        Map<String, Object> map = UserLocationManager.getLocation(getActivity());
        String lon = (String) map.get("Lontitude");
        String lat = (String) map.get("Latitude");
        // 默认北京的坐标
        if (TextUtils.isEmpty(lon)) {
            lon = "116.3899";
        }
        if (TextUtils.isEmpty(lat)) {
            lat = "39.91578";
        }

        boolean isonline = Util.isNetworkAvailable(getActivity());
        if (isonline) {
            // Adds a device identifier, a fixed deviceOS of android and the coordinates to the
            // account and password, each escaped.
            String url = Urls.loginUrl + "loginName=" + Uri.encode(account) + "&passWord="
                    + Uri.encode(pwd) + "&deviceID="
                    + Uri.encode(RMDeviceUtils.getDeviceUniqueString(getActivity()))
                    + "&deviceOS=android&lon=" + Uri.encode(lon) + "&lat=" + Uri.encode(lat);

            HttpUtils http = new HttpUtils();
            handler = http.send(HttpRequest.HttpMethod.GET, url,
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            showProgress("登录中...");
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // closeProgress comes before the branch so both outcomes dismiss the
                            // dialog.
                            boolean islog = JsonParser.prepareLogin(responseInfo.result);
                            closeProgress();
                            if (islog) {
                                // Keeps the typed password on the current user and saves the
                                // logged-in flag before returning RESULT_OK and finishing.
                                UserManager.currentUserInfo.setUserPassWord(pwd);
                                UserManager.saveLogin(getActivity(), true);

                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();

                            } else {
                                Util.showToast(getActivity(), "登录失败 " + JsonParser.errorMsg);
                            }
                        }

                        @Override
                        public void onFailure(HttpException error,
                                final String msg) {
                            closeProgress();
                            Util.showToast(getActivity(), "请求数据错误");
                        }
                    });
        } else {
            Util.showToast(getActivity(), "网络不可用");
        }
    }

    /**
     * Turns two ranges of register_text into red, non-underlined links that swap in agreement
     * fragments through the host activity.
     */
    private void setMsp() {

        msp = new SpannableString(getResources().getString(
                R.string.register_text));

        // Range 23 to 31 is end-exclusive, eight characters; setSpan throws if the text is shorter
        // than the end index.
        msp.setSpan(new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.red_light));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                kf.switchContent(new SoftwareAgreeFragment());
            }
        }, 23, 31, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Range 33 to 45 covers twelve characters, so register_text must have at least 45.
        msp.setSpan(new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.red_light));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {

                kf.switchContent(new AgreementFragment());

            }
        }, 33, 45, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvAgreement.setText(msp);
        // 去除高亮
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
        // Needed for taps on the TextView to reach ClickableSpan.onClick.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onDestroyView() {
        // Cancels the stored request so late callbacks do not reach a destroyed view.
        if (handler != null && !handler.isCancelled())
            handler.cancel();
        // A null token clears every pending runnable, including the delayed login.
        delayHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
