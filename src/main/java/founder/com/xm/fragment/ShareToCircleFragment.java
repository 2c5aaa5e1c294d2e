/*
 * Lets the user share a book with a written note and a star rating. onCreate takes the book from
 * the host activity's intent extras under the BOOK key, and onCreateView binds the views and fills
 * them from that book. The send button calls doShare, which checks the input, builds a GET query
 * URL and sends it with xUtils HttpUtils. The returned request handle is kept so onDestroyView can
 * cancel a request still in flight.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.RoundImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareToCircleFragment extends BaseFragment {
    /**
     * Assigned by each doShare call and cancelled in onDestroyView if the request has not
     * finished.
     */
    private HttpHandler<String> handler;
    private Context mContext;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Public, so the code that starts the host activity can put the ShelfBook parcelable under the
     * same key.
     */
    public static final String BOOK = "book";
    private String mParam1;
    private String mParam2;
    private View mView;
    private ImageButton back;
    private TextView bookAuthor, bookName, bookContent;
    private RoundImageView bookCover;
    private EditText editText;
    private Button send;
    private RatingBar rb;
    /**
     * Set only when the intent extras carry a book under BOOK; doShare refuses to send while it is
     * null.
     */
    private ShelfBook mBook;
    private BitmapUtils bitmapUtils;
    public ShareToCircleFragment() {
    }

    /**
     * Stores both strings in the fragment arguments, so they are restored by onCreate when the
     * system recreates the fragment.
     */
    public static ShareToCircleFragment newInstance(String param1, String param2) {
        ShareToCircleFragment fragment = new ShareToCircleFragment();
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
        // Kept for toasts and for BitmapHelp, including inside the network callbacks.
        mContext = getActivity();
        // The book comes from the activity's intent, not from this fragment's arguments.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle.getParcelable(BOOK) != null) {
            mBook = bundle.getParcelable(BOOK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_share_to_circle, container, false);
        initView();
        // initData writes into the views looked up by initView and attaches its click listeners,
        // so it must run second.
        initData();
        return mView;
    }

    private void initView() {
        back = (ImageButton) mView.findViewById(R.id.back);
        bookAuthor = (TextView) mView.findViewById(R.id.book_author);
        bookName = (TextView) mView.findViewById(R.id.book_name);
        bookCover = (RoundImageView) mView.findViewById(R.id.book_cover);
        bookContent = (TextView) mView.findViewById(R.id.book_content);
        editText = (EditText) mView.findViewById(R.id.et_share);
        send = (Button) mView.findViewById(R.id.btn_send);
        rb = (RatingBar) mView.findViewById(R.id.ratingBar);

        bitmapUtils = BitmapHelp.getBitmapUtils(mContext);
    }

    /**
     * Each text or image is set only when its value is non-empty, so a missing field keeps
     * whatever the layout shows; the book description is trimmed first.
     */
    private void initData() {
        String name = mBook.getBookName();
        if (!TextUtils.isEmpty(name))
            bookName.setText(name);
        String author = mBook.getBookAuthor();
        if (!TextUtils.isEmpty(author))
            bookAuthor.setText(author);
        String content = mBook.getBookContent();
        if (!TextUtils.isEmpty(content))
            bookContent.setText(content.trim());
        String imgUrl = mBook.getBookCoverPath();
        if (!TextUtils.isEmpty(imgUrl))
            bitmapUtils.display(bookCover, imgUrl);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doShare();
            }
        });

    }

    /**
     * Checks the book and the note, builds the query URL and sends it; progress is shown when the
     * request starts and closed in the callbacks.
     */
    private void doShare() {
        if (mBook == null) {
            Util.showToast(mContext, "获取图书信息失败");
            return;
        }
        String content = editText.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Util.showToast(mContext, "想法不能为空哦");
            return;
        }
        String encodedContent;
        try {
            // Non-breaking spaces become ordinary spaces before UTF-8 URL encoding, so a note
            // typed as "good book" is sent as "good+book".
            encodedContent = URLEncoder.encode(content.replace("\u00A0", " "), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this checked exception is rethrown
            // unchecked instead of being handled.
            throw new IllegalStateException(e);
        }
        // Only the note is encoded; the account and book id are joined in as they are. The float
        // rating is written with its decimal, so 4 stars is sent as "4.0" and 3.5 stars as "3.5".
        String url = "http://203.0.113.10/api_public/20.addrecord.php?mainType=1&loginName=" + UserManager.getAccount
                (mContext) + "&bookId=" + mBook.getBookId() + "&star=" + rb.getRating() +
                "&cid=&type=share&title=title&DeviceOS=Android&content=" + encodedContent;
        // Any non-breaking space left in the joined parts is written as %20 in the final URL.
        url = url.replaceAll("\u00A0", "%20");
        HttpUtils http = new HttpUtils();
        // A cache expiry of zero makes HttpUtils send every share to the server instead of
        // answering a repeat URL from its cache.
        http.configCurrentHttpCacheExpiry(0);
        handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                showProgress("发送中");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (responseInfo.result != null) {
                    try {
                        // JsonParser.checkError is expected to return a JSONObject. The share
                        // counts as successful only when it has a non-empty "msg"; then a toast is
                        // shown and the screen goes back.
                        JSONObject json = (JSONObject) JsonParser.checkError(responseInfo.result);
                        if (json.has("msg")) {
                            String msg = json.getString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                Util.showToast(mContext, "分享成功");
                                getActivity().onBackPressed();
                            }
                        }
                        // The progress indicator is closed whether or not "msg" was present.
                        closeProgress();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        closeProgress();
                        Util.showToast(mContext, "分享失败");
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                closeProgress();
                Util.showToast(mContext, "分享失败");
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops a request still in flight from delivering its callback after the
        // view has been destroyed.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }

}
