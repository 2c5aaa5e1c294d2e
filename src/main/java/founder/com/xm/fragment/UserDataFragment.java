/*
 * Shows the logged-in user's profile in editable fields, loads it from the user-info service when
 * the view is created, and saves edits with a GET request that carries every field in the query
 * string. Tapping the avatar while logged in opens an action sheet that starts photo picking
 * through GetPhotoFromAlbum. The result comes back through onActivityResult and the PhotoCallBack
 * methods, and upLoad then posts the chosen file. Gender and birthday are chosen in dialogs;
 * currentSex and mYear, mMonth and mDay hold those choices between the dialogs and the save. All
 * dialogs, toasts and navigation use kf, the host activity cast in onAttach.
 */
package founder.com.xm.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.CameraUtil;
import founder.com.xm.util.GetPhotoFromAlbum;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.PhotoCallBack;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.ActionSheet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：UserDataFragment 用户资料展示以及修改界面
 */
public class UserDataFragment extends BaseFragment implements View.OnClickListener, PhotoCallBack {
    private ImageButton back;
    private BitmapUtils bitmapUtils;
    /**
     * Handle of the profile load only; the save and avatar requests are not stored, so
     * onDestroyView cannot cancel them.
     */
    private HttpHandler<String> handler;
    private Button udSave;
    private View rootView;
    private CircleImageView headicon;
    /**
     * Email is shown in a TextView; it is checked on save but is not part of the save request.
     */
    private TextView et_email;
    private EditText et_nick, et_phone, et_birthday, et_sign, et_area;
    private TextView tv_sex;
    private KindsFragmentActivity kf;
    /**
     * Gender text 男 or 女 as shown; sexChoose maps it to 1 or 0 for the request.
     */
    private String currentSex = "";//当前选择的性别
    /**
     * Date the birthday picker opens on; mMonth is 0-based, like Calendar.MONTH and DatePicker.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a KindsFragmentActivity; any other context fails this cast.
        kf = (KindsFragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.userdatafragment, container, false);
        // initUI must run first, since initData and the load callbacks write into the views it
        // finds.
        initUI();
        initData();
        return rootView;
    }

    private void initData() {
        bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
        if (UserManager.isLogin()) {
            // Shows the stored icon URL at once, before the profile request finishes.
            bitmapUtils.display(headicon, UserManager.currentUserInfo.getIconUrl());
        } else {
            headicon.setImageResource(R.mipmap.head);
        }
        // Seeds the picker with today's date; a later pick overwrites it.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        netData();

    }

    private void netData() {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
        } else {
            String url = "http://203.0.113.1/api_public/6.userinfo.php?loginName=" + encodeParam(UserManager.currentUserInfo.getUserAccount());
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
                        // When checkError yields null, the fields keep their current content.
                        JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
                        if (job != null) {
                            et_nick.setText(job.getString("userNick"));
                            et_phone.setText(job.getString("mobileNo"));
                            et_email.setText(job.getString("email"));
                            // Gender may arrive as a code or as the character itself: 1 or 男 shows
                            // 男, and 0 or 女 shows 女. Any other value leaves tv_sex unchanged, and
                            // currentSex copies whatever it shows.
                            if ("1".equals(job.getString("gender")) || "男".equals(job.getString("gender"))) {
                                tv_sex.setText("男");
                            } else if ("0".equals(job.getString("gender")) || "女".equals(job.getString("gender"))) {
                                tv_sex.setText("女");
                            }
                            currentSex = tv_sex.getText().toString();
                            et_sign.setText(job.getString("introduction"));
                            et_birthday.setText(job.getString("birthday"));
                            et_area.setText(job.getString("address"));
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

    private void initUI() {
        back = (ImageButton) rootView.findViewById(R.id.userdataback);
        udSave = (Button) rootView.findViewById(R.id.userdatasave);
        back.setOnClickListener(this);
        udSave.setOnClickListener(this);
        headicon = (CircleImageView) rootView.findViewById(R.id.udheadicon);
        headicon.setOnClickListener(this);
        et_nick = (EditText) rootView.findViewById(R.id.et_nikename);
        et_phone = (EditText) rootView.findViewById(R.id.et_tel);
        et_email = (TextView) rootView.findViewById(R.id.et_email);
        tv_sex = (TextView) rootView.findViewById(R.id.morf);
        tv_sex.setOnClickListener(this);
        et_sign = (EditText) rootView.findViewById(R.id.et_sign);
        et_birthday = (EditText) rootView.findViewById(R.id.et_birth);
        // Not focusable, so a tap opens the date picker instead of the keyboard.
        et_birthday.setFocusable(false);
        et_birthday.setOnClickListener(this);
        et_area = (EditText) rootView.findViewById(R.id.et_address);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userdataback:
                kf.onBackPressed();
                break;
            case R.id.userdatasave:
                saveUD();
                break;
            case R.id.udheadicon:
                // Changing the avatar is offered only to a logged-in user.
                if (UserManager.isLogin()) {
                    showDialog();
                }
                break;
            case R.id.morf:
                ChooseSexFragment alert = new ChooseSexFragment();
                // The chooser reports the chosen text, which becomes both the label and currentSex
                // for the next save.
                alert.setChooseDelegate(new ChooseSexFragment.ChooseDelegate() {
                    @Override
                    public void choose(String sex) {
                        tv_sex.setText(sex);
                        currentSex = sex;
                    }
                });
                alert.show(getChildFragmentManager(), null);
                break;
            case R.id.et_birth:
                // Hides any open keyboard before the dialog appears.
                hideIM(v);
                // Opens on the last chosen date; mMonth must be 0-based here, which the listener
                // restores after building the text.
                DatePickerDialog dialog = new DatePickerDialog(kf, mDateSetListener, mYear, mMonth, mDay);
                dialog.show();
                break;
            default:
                break;
        }
    }

    private void hideIM(View edt) {
        // Any failure while hiding the keyboard is ignored, and nothing is done without a window
        // token.
        try {
            InputMethodManager im = (InputMethodManager) kf.getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder windowToken = edt.getWindowToken();
            if (windowToken != null) {
                im.hideSoftInputFromWindow(windowToken, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 1 for 男, 0 for 女 and null for anything else, including the empty default;
     * encodeParam sends null as the text null.
     */
    private String sexChoose() {
        String sex = null;
        if ("男".equals(currentSex)) {
            sex = "1";
        } else if ("女".equals(currentSex)) {
            sex = "0";
        }
        return sex;
    }

    private void saveUD() {
        final String phone = et_phone.getText().toString().trim();
        String email = et_email.getText().toString().trim();
        String nick = et_nick.getText().toString().trim();
        // The nickname is stored locally before validation and before the server replies.
        UserManager.currentUserInfo.setUserNick(nick);
        // An empty phone or email passes; only a non-empty value must match the format.
        if (!TextUtils.isEmpty(phone) && !Util.mobileNumVerify(phone)) {
            Util.showToast(getActivity(), "手机格式不正确");
        } else if (!TextUtils.isEmpty(email) && !Util.mailAddressVerify(email)) {
            Util.showToast(getActivity(), "邮箱格式不正确");
        } else {

            // Each value goes through encodeParam, so spaces and Chinese text survive in the query
            // string.
            String url = "http://203.0.113.1/api_public/14.modifyuserinfo.php?loginName=" + encodeParam(UserManager.currentUserInfo.getUserAccount()) + "&userNick=" + encodeParam(nick) + "&mobileNo=" + encodeParam(phone)
                    + "&gender=" + encodeParam(sexChoose()) + "&introduction=" + encodeParam(et_sign.getText().toString().trim()) + "&birthday=" + encodeParam(et_birthday.getText().toString().trim()) + "&address=" +
                    encodeParam(et_area.getText().toString().trim());
            Log.e("UserData", "url=====" + url);
            HttpUtils http = new HttpUtils();
            http.configCurrentHttpCacheExpiry(0);
            http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    super.onStart();
                    showProgress("保存中...");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // A null result from checkError is reported as a failed save; a
                        // JSONException shows no message, but the progress still closes.
                        JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
                        if (job != null) {
                            Util.showToast(kf, "保存成功");
                        } else {
                            Util.showToast(kf, "保存失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    closeProgress();
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    Util.showToast(getActivity(), "请求数据错误");
                    closeProgress();
                }
            });
        }


    }

    /**
     * Same encoding as the load: a space becomes %20 rather than +, null becomes the text null,
     * and an encoding failure falls back to the raw value.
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

    //头像部分代码
    private void showDialog() {
        // Sets the activity theme before the sheet is built from that activity.
        kf.setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet.createBuilder(kf, kf.getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册选取照片")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // The first extra button, 拍照, passes 12323 and the second passes 12321;
                        // GetPhotoFromAlbum uses these codes for the picking step, and
                        // onActivityResult matches them when the result comes back.
                        if (index == 0) {
                            GetPhotoFromAlbum.ChooseWay(kf, 12323);
                        } else {
                            GetPhotoFromAlbum.ChooseWay(kf, 12321);
                        }
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored; all three accepted request codes go to GetPhoto, which
        // reports back through Success or Failed on this fragment.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 12321:
                case 12322:
                case 12323:
                    GetPhotoFromAlbum.GetPhoto(kf, requestCode, data, true, this);
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void Success(final String path) {//path图片存储路径
        // path is the local file of the chosen image.
        upLoad(path);
    }

    private void upLoad(final String path) {//上传到服务器
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "上传失败 请检查网络");
        } else {
            // Multipart POST of the account name and the image file.
            RequestParams params = new RequestParams();
            params.addBodyParameter("loginName", UserManager.currentUserInfo.getUserAccount());
            params.addBodyParameter("file", new File(path));
            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.POST, "http://203.0.113.1/api_public/22.avatarUpload.php", params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            showProgress("上传中...");
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                Log.e("UserData", "touxiang==" + responseInfo.result);
                                JSONObject json = (JSONObject) JsonParser.checkError(responseInfo.result);
                                if (json != null) {
                                    // On success the avatar shows the local file scaled by
                                    // CameraUtil, and the stored icon URL is set to that local
                                    // path, not a server address.
                                    headicon.setImageBitmap(CameraUtil.fitSizeImg(path));
                                    UserManager.currentUserInfo.setIconUrl(path);
                                } else {
                                    Util.showToast(kf, "头像上传失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            closeProgress();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            closeProgress();
                            Util.showToast(kf, "头像上传失败");
                        }
                    });
        }
    }

    @Override
    public void Failed(String errormsg) {
        // Shown when GetPhoto cannot produce an image.
        Util.showToast(kf, "图片加载失败");
    }

    @Override
    public void onDestroyView() {
        // Cancels only the profile load; rootView is cleared so the fragment no longer holds the
        // old view tree.
        if (handler != null && !handler.isCancelled())
            handler.cancel();
        rootView = null;
        super.onDestroyView();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                // Turns the picker's 0-based month into a zero-padded birthday string: for year Y,
                // monthOfYear 2 and day 5, mMonth becomes 3, mm 03, dd 05, and the text reads
                // Y-03-05.
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    mYear = year;
                    String mm;
                    String dd;
                    // Below 9, the 1-based month is a single digit and gets a leading 0;
                    // monthOfYear 9 already gives the two-digit 10.
                    if (monthOfYear < 9) {
                        mMonth = monthOfYear + 1;
                        mm = "0" + mMonth;
                    } else {
                        mMonth = monthOfYear + 1;
                        mm = String.valueOf(mMonth);
                    }
                    // Days below 10 get a leading zero.
                    if (dayOfMonth < 10) {
                        mDay = dayOfMonth;
                        dd = "0" + mDay;
                    } else {
                        mDay = dayOfMonth;
                        dd = String.valueOf(mDay);
                    }
                    et_birthday.setText(mYear + "-" + mm + "-" + dd);
                    // keep the 0-based month for reopening the picker
                    mMonth = monthOfYear;
                }
            };

}
