/*
 * Lets a signed-in user rate a book and write a comment, sends it to the server, then returns to
 * the previous screen. onCreate reads bookId from the arguments, and onCreateView inflates the
 * layout, wires the back and send buttons and a character counter. submit checks login and
 * non-empty text, builds a CommentEntity from the current user, rating and text, and loadData
 * sends it as a GET request. On success the delegate registered through setAddCommentDelegate, if
 * any, receives that same entity before the screen closes.
 */
package founder.com.xm.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.entities.CommentEntity;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends BaseFragment implements View.OnClickListener {
    private EditText etContent;
    private View mView;
    /**
     * Read from the bookId argument and sent with the request; null when no arguments were given.
     */
    private String bookId;
    private TextView tvCount;
    /**
     * Length at which the counter stops following the text and shows this limit instead.
     */
    private int max=200;
    private AddBookCommentDelegate delegate;
    private RatingBar rb;
    private HttpHandler<String> handler;

    public CommentFragment() {
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bookId = getArguments().getString("bookId");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView=inflater.inflate(R.layout.fragment_comment,container,false);
        initView();
        addListener();
        return mView;
    }

    private void initView() {
        etContent = (EditText) mView.findViewById(R.id.et_comment);
        tvCount = (TextView) mView.findViewById(R.id.tv_count);
        mView.findViewById(R.id.back).setOnClickListener(this);
        mView.findViewById(R.id.btn_send_comment).setOnClickListener(this);
        rb = (RatingBar) mView.findViewById(R.id.ratingBar);
    }

    private void addListener() {
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: 199 characters show 199; at 200 or more a toast warns and the counter
                // shows 200, while the text itself stays as typed.
                if (s.length()<max){
                    tvCount.setText(""+s.length());
                }else {
                    Util.showToast(getActivity(),"字数超过限制！");
                    tvCount.setText(""+max);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                getActivity().onBackPressed();
                break;
            case R.id.btn_send_comment:
                submit();
                break;

        }
    }

    /**
     * 提交评论
     */
    private void submit() {
        // Login is checked before the content, so a signed-out user sees the login message even
        // with an empty box.
        if (!UserManager.isLogin()) {
            Util.showToast(getActivity(),"暂未登录，无法评论");
        }else if (TextUtils.isEmpty(etContent.getText().toString())){
            Util.showToast(getActivity(),"内容不能为空");
        }else {
            final CommentEntity reply = new CommentEntity();
            reply.setAvatar(UserManager.currentUserInfo.getIconUrl());
            reply.setUserName(UserManager.currentUserInfo.getUserAccount());
            reply.setTime(Util.timeFormatForS(new Date().getTime()));
            // The star rating is sent as its float text, for example a rating of 3.5 becomes
            // "3.5".
            reply.setStar(String.valueOf(rb.getRating()));//评分
            reply.setUserNick(UserManager.currentUserInfo.getUserNick());
            if (TextUtils.isEmpty(etContent.getText().toString()))
                reply.setContent("");
            else
                reply.setContent(etContent.getText().toString());
            reply.setDeviceOS("android");
            loadData(reply);
        }
    }

    private void loadData(final CommentEntity reply) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            return;
        }else {
            if (reply != null){
                // Only the comment text is URI-encoded; the other values are inserted as they are.
                String url = "http://203.0.113.10/api_public/20.addrecord.php?mainType=1&content=" + Uri.encode(reply.getContent()) + "&loginName=" +reply.getUserName() + "&DeviceOS="
                        + reply.getDeviceOS() + "&star=" + reply.getStar() + "&bookId=" + bookId + "&cid=&type=comment&title=评论";
                // Spaces left in the unencoded parts become %20, for example a login name "a b" is
                // sent as "a%20b".
                url = url.replaceAll(" ", "%20");
                HttpUtils http = new HttpUtils();
                http.configCurrentHttpCacheExpiry(0);
                handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgress("评论中");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // checkError yields the response object, or null when the server
                            // reported an error, whose text is then in JsonParser.errorMsg.
                            JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
                            closeProgress();
                            if (job != null) {
                                String msg = job.getString("msg");
                                Util.showToast(getActivity(),"评论成功");
                                // The delegate receives the locally built entity before the back
                                // press closes this screen, so the host can show the new comment
                                // without reloading.
                                if (delegate!=null){
                                    delegate.upData(reply);
                                }
                                getActivity().onBackPressed();
                            } else {
                                Util.showToast(getActivity(), JsonParser.errorMsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Util.showToast(getActivity(), "请求数据错误");
                        }
                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        closeProgress();
                        Util.showToast(getActivity(), "请求数据错误");
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending submission when the view is destroyed.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }

    public interface AddBookCommentDelegate{
        void upData(CommentEntity reply);
    }
    //设置评论成功后的回调
    public void setAddCommentDelegate(AddBookCommentDelegate delegate){
        // Must be set before a submission succeeds for the new comment to be handed back; a later
        // call replaces the earlier delegate.
        this.delegate=delegate;
    }
}
