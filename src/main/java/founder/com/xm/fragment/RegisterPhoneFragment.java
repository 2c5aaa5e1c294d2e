/*
 * Lets a user register with a phone number, an SMS code and a password, then signs in with the
 * same fields and closes the host activity. The code button sends a code request and starts the
 * TimeButton countdown. The register button checks the three fields and then sends a GET to the
 * registration URL. A successful registration posts a delayed login that adds a device ID and
 * coordinates, and on success saves login state and finishes the activity with RESULT_OK. Every
 * request is stored in one handler field, and onDestroyView cancels it and drops any pending
 * delayed login.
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
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserLocationManager;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.TimeButton;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rmkj.lib.utils.RMDeviceUtils;

public class RegisterPhoneFragment extends BaseFragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private View mView;
    private EditText etPhone;
    private EditText etSign;
    private Button btnRegister;
    private TimeButton timeButton;
    private EditText etPassword;
    /**
     * Holds only the most recently started request, because each send overwrites it; onDestroyView
     * cancels just that one.
     */
    private HttpHandler<String> handler;
    /**
     * Bound to the looper of the thread that constructs the fragment; its only use is to run the
     * delayed login after registration.
     */
    private Handler delayHandler = new Handler();
    /**
     * Set in onAttach; the two agreement links use it to swap in other fragments.
     */
    private KindsFragmentActivity kf;
    private TextView tvAgreement;
    /**
     * Agreement text carrying two clickable spans, built in setMsp.
     */
    SpannableString msp = null;

    /**
     * The host must be a KindsFragmentActivity, or this cast throws ClassCastException during
     * attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.kf = (KindsFragmentActivity) context;
    }

    /**
     * Puts both values in the arguments bundle so they survive the framework recreating the
     * fragment through the no-argument constructor.
     */
    public static RegisterPhoneFragment newInstance(String param1, String param2) {
        RegisterPhoneFragment fragment = new RegisterPhoneFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Left public and empty because the framework re-instantiates fragments reflectively without
     * arguments.
     */
    public RegisterPhoneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor, and both
        // params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_register_phone, container, false);
        // initView needs mView already inflated, because every lookup goes through it.
        initView();
        return mView;
    }

    private void initView() {
        etPhone = (EditText) mView.findViewById(R.id.et_phone);
        etSign = (EditText) mView.findViewById(R.id.et_sign);
        btnRegister = (Button) mView.findViewById(R.id.btn_rg);
        timeButton = (TimeButton) mView.findViewById(R.id.btn_get);
        etPassword = (EditText) mView.findViewById(R.id.et_pass);
        tvAgreement = (TextView) mView.findViewById(R.id.tv_agree);
        btnRegister.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        // setMsp writes into tvAgreement, so it must run after the lookups above.
        setMsp();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_rg:
                checkAndRegister();
                break;
            case R.id.btn_get:
                getCode();
                break;
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: with phone "abc" and an
     * empty code, the empty-code toast appears and the phone format is never checked. All three
     * values are trimmed, so a password made of spaces counts as empty.
     */
    private void checkAndRegister() {
        String acc = etPhone.getText().toString().trim();
        String sig = etSign.getText().toString().trim();
        String pass = etPassword.getText().toString().trim();
        if (TextUtils.isEmpty(acc)) {
            Util.showToast(getActivity(), "手机号码不能为空");
        } else if (TextUtils.isEmpty(sig)) {
            Util.showToast(getActivity(), "验证码为空");
        } else if (!Util.mobileNumVerify(acc)) {
            Util.showToast(getActivity(), "手机格式不正确");
        } else if (TextUtils.isEmpty(pass)) {
            Util.showToast(getActivity(), "密码不能为空");
        } else if (!Util.passWordVerify(pass)) {
            Util.showToast(getActivity(), "密码格式不正确");
        } else {
            register(acc, pass, sig);
        }
    }

    /**
     * 注册
     * @param account 手机号码
     * @param pass 密码
     * @param random 验证码
     */
    private void register(final String account, final String pass, String random) {
        // Offline, no request is made and only a toast is shown.
        boolean isonline = Util.isNetworkAvailable(getActivity());
        if (isonline) {
            // Phone and password go through Uri.encode so reserved characters such as & or + stay
            // inside their own query values.
            String url = Urls.phoneRegisterUrl + "loginName=" + Uri.encode(account) + "&passWord="
                    + Uri.encode(pass) + "&code=" + random;
            HttpUtils http = new HttpUtils();
            // Keeping the handle lets onDestroyView cancel this request if the view goes away
            // first.
            handler = http.send(HttpRequest.HttpMethod.GET,
                    url,
                    new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            showProgress("注册中...");
                        }
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                // A null from JsonParser.checkError takes the failure branch,
                                // whose toast appends the static JsonParser.errorMsg.
                                JSONObject jobj = (JSONObject) JsonParser.checkError(responseInfo.result);
                                if (jobj != null) {
                                    Util.showToast(getActivity(), "注册成功");
                                    // Login starts 1000 ms later through delayHandler;
                                    // onDestroyView removes the posted runnable, so it never
                                    // starts once the view is gone.
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkAndLogin();
                                        }
                                    }, 1000);

                                } else {
                                    Util.showToast(getActivity(), "注册失败 " + JsonParser.errorMsg);
                                }
                            } catch (JSONException e) {
                                // A parse error prints the stack trace and shows no toast; the
                                // progress is still closed below.
                                e.printStackTrace();
                            }
                            // Placed after the try/catch so the progress closes on success, server
                            // failure and parse error alike.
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
     * 获取验证码
     */
    private void getCode() {
        String acc = etPhone.getText().toString();
        if (TextUtils.isEmpty(acc)) {
            Util.showToast(getActivity(), "手机号码为空");
        } else if (!TextUtils.isEmpty(acc) && !Util.mobileNumVerify(acc)) {
            Util.showToast(getActivity(), "手机号码格式不正确");
        } else {

            boolean isonline = Util.isNetworkAvailable(getActivity());
            if (isonline) {
                String url = Urls.sendCodeUrl + "loginName=" + acc;
                HttpUtils http = new HttpUtils();
                handler = http.send(HttpRequest.HttpMethod.GET,
                        url,
                        new RequestCallBack<String>() {
                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                try {
                                    // The countdown starts only when the parsed response has a msg
                                    // field, and that message becomes the toast. A null result or
                                    // a response without msg leaves the button ready for another
                                    // tap.
                                    JSONObject jobj = (JSONObject) JsonParser.check(responseInfo.result, getActivity());
                                    if (jobj != null) {
                                        if (jobj.has("msg")) {
                                            String msg = jobj.getString("msg");
                                            Util.showToast(getActivity(), msg);
                                            timeButton.start();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                Util.showToast(getActivity(), "网络错误");
                            }
                        });
            }
        }
    }


    /**
     * 设置注册协议
     */
    private void setMsp() {
        // The span offsets are character positions in register_text with an exclusive end: 23..31
        // covers characters 23 to 30 and 33..45 covers 33 to 44. The string must therefore be at
        // least 45 characters long, or setSpan throws IndexOutOfBoundsException.
        msp = new SpannableString(getResources().getString(R.string.register_text));
        // First span: opens SoftwareAgreeFragment through the host activity.
        msp.setSpan(new ClickableSpan() {
            // The super call applies default link styling first; the lines after it replace the
            // color with red_light and remove the underline.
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

        // Second span, styled the same way, opens AgreementFragment.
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
        // A transparent highlight hides the background flash when a link is tapped.
        tvAgreement.setHighlightColor(Color.TRANSPARENT);
        // Without LinkMovementMethod the TextView does not route touches to the ClickableSpans, so
        // neither link would respond.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }
    /**
     * Runs one second after a successful registration. It reads phone and password again from the
     * fields, trimmed as before, rather than taking the values sent to register.
     */
    private void checkAndLogin() {
        final String account = etPhone.getText().toString().trim();
        final String pwd = etPassword.getText().toString().trim();

        // Coordinates come back as strings under the keys "Lontitude" and "Latitude". An empty or
        // missing value falls back to the fixed pair below, so the login URL always has both lon
        // and lat.
        Map<String, Object> map = UserLocationManager.getLocation(getActivity());
        String lon = (String) map.get("Lontitude");
        String lat = (String) map.get("Latitude");

        if (TextUtils.isEmpty(lon))
            lon = "116.3899";
        if (TextUtils.isEmpty(lat))
            lat = "39.91578";

        boolean isonline = Util.isNetworkAvailable(getActivity());
        if (isonline) {
            // The device ID and coordinates are appended without encoding; deviceOS is always
            // android.
            String url = Urls.loginUrl + "loginName=" + Uri.encode(account)
                    + "&passWord=" + Uri.encode(pwd)
                    + "&deviceID=" + RMDeviceUtils.getDeviceUniqueString(getActivity())
                    + "&deviceOS=android&lon=" + lon + "&lat=" + lat;

            HttpUtils http = new HttpUtils();
            handler = http.send(HttpRequest.HttpMethod.GET,
                    url,
                    new RequestCallBack<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            showProgress("登录中...");
                        }
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // JsonParser.prepareLogin decides success from the raw body, and the
                            // progress closes before either branch runs.
                            boolean islog = JsonParser.prepareLogin(responseInfo.result);
                            closeProgress();

                            if (islog) {
                                // On success the password is stored on UserManager.currentUserInfo
                                // and the login flag is saved. The activity then finishes with
                                // RESULT_OK, so its caller can tell that registration ended signed
                                // in.
                                UserManager.currentUserInfo.setUserPassWord(pwd);
                                UserManager.saveLogin(getActivity(), true);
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
        // Cancels the request still referenced by handler and removes every pending runnable on
        // delayHandler (a null token matches all). Neither the delayed login nor that request's
        // callback then runs against a destroyed view.
        if (handler != null && !handler.isCancelled())
            handler.cancel();
        delayHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
