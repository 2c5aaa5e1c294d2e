/*
 * Shows the reviews of one book in a ListView, taking the book id from the host activity's intent
 * extra "bookid". When the view is built it binds an adapter to the shared list. If the network is
 * up and a user is logged in, it fetches the full comment list over HTTP with caching disabled and
 * appends the parsed entries. commentlist lets a caller add entries from a JSON array, showing a
 * "暂无评论" footer when that array parses to nothing. The comment button opens a CommentFragment with
 * this fragment as its delegate, so upData later puts the newly posted comment at the top of the
 * same list.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.adapter.BookCommentAdapter;
import founder.com.xm.entities.CommentEntity;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 书评列表
 */

public class CommentListFragment extends BaseFragment implements View.OnClickListener, CommentFragment.AddBookCommentDelegate {
    /**
     * mView is the inflated root that initView searches. fv holds the footer that commentlist adds
     * when it gets no entries.
     */
    private View mView, fv;
    private KindsFragmentActivity kf;
    private Context mContext;
    private Button btnComment;
    private ImageButton btnBack;
    private ListView listView;
    private TextView emptyView;
    /**
     * Backing list shared with the adapter. Every change must be followed by notifyDataSetChanged
     * before the ListView shows it.
     */
    private List<CommentEntity> list = new ArrayList<>();
    private BookCommentAdapter adapter;
    private String bookid;
    private HttpHandler<String> handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // The intent key is "bookid" in lower case. If the extra is absent, bookid is null and
        // string concatenation puts the text "null" into the request URL.
        bookid = getActivity().getIntent().getStringExtra("bookid");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires the host to be a KindsFragmentActivity; any other host makes this cast throw
        // ClassCastException.
        kf = (KindsFragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_comment_list, container, false);
        // initView must run before initData, because initData sets the adapter on the listView
        // that initView looks up.
        initView();
        initData();
        return mView;
    }

    private void initView() {
        btnBack = (ImageButton) mView.findViewById(R.id.back);
        btnBack.setOnClickListener(this);
        btnComment = (Button) mView.findViewById(R.id.btn_comment);
        btnComment.setOnClickListener(this);
        listView = (ListView) mView.findViewById(R.id.listView);
        emptyView = (TextView) mView.findViewById(R.id.tv_empty);
        // The TextView shows whenever the adapter has zero items, including while the first
        // request is still pending.
        listView.setEmptyView(emptyView);

    }

    private void initData() {
        // The adapter wraps this same list instance, so later additions appear after a notify
        // call.
        adapter = new BookCommentAdapter(mContext, list, true);
        listView.setAdapter(adapter);
        initNet();
    }

    //从服务器取数据
    private void initNet() {
        // When offline, only a toast is shown, the list stays empty and the empty view remains
        // visible.
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(mContext, "网络不可用");
        } else {
            String url;
            // When no user is logged in, no request is made and no message is shown.
            if (UserManager.isLogin()) {
                url = "http://203.0.113.1/api_public/49.commentlist.php?bookId=" + bookid;

                HttpUtils http = new HttpUtils();
                // An expiry of 0 stops xUtils from serving this GET from its HTTP cache, so each
                // load fetches fresh data.
                http.configCurrentHttpCacheExpiry(0);
                handler = http.send(HttpRequest.HttpMethod.GET, url,
                        new RequestCallBack<String>() {

                            @Override
                            public void onStart() {
                                super.onStart();
                                // onStart runs before the request goes out; the progress it opens
                                // is closed in both onSuccess and onFailure.
                                showProgress("加载中");
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                if (responseInfo.result != null) {
                                    // A null or empty parse result leaves the list unchanged, but
                                    // the adapter is still notified.
                                    List<CommentEntity> pageList = JsonParser.parserAllComment(responseInfo.result);
                                    if (pageList != null && pageList.size() > 0)
                                        list.addAll(pageList);
                                    adapter.notifyDataSetChanged();
                                }
                                // Runs outside the null check, so the progress closes even when
                                // the response body is null.
                                closeProgress();
                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                closeProgress();
                                Util.showToast(getActivity(), getResources().getString(R.string.data_error));
                            }
                        });
            }
        }

    }

    /**
     * Adds entries parsed from a JSON array supplied by another component; a null array is ignored
     * entirely.
     */
    public void commentlist(JSONArray jsonArray) {
        if (jsonArray != null) {
            // size() is called directly on the result, so parserBookdetailComment must return a
            // non-null list.
            List<CommentEntity> commentlist = JsonParser.parserBookdetailComment(jsonArray);
            if (commentlist.size() > 0) {
                list.addAll(commentlist);
                adapter.notifyDataSetChanged();
            } else {
                fv = LayoutInflater.from(getActivity()).inflate(
                        R.layout.cube_views_load_more_default_footer, null);
                ((TextView) fv.
                        findViewById(R.id.cube_views_load_more_default_footer_text_view))
                        .setText("暂无评论");
                listView.addFooterView(fv);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Uses the kf field set in onAttach.
                kf.onBackPressed();
                break;
            case R.id.btn_comment:
                if (getActivity() != null
                        && getActivity() instanceof KindsFragmentActivity) {
                    // This local kf shadows the field and is cast only after the instanceof check
                    // on the current activity.
                    KindsFragmentActivity kf = (KindsFragmentActivity) getActivity();
                    CommentFragment bcf = new CommentFragment();
                    // Registering this fragment as the delegate is what lets CommentFragment call
                    // upData after a comment is posted.
                    bcf.setAddCommentDelegate(this);
                    Bundle bundle = new Bundle();
                    // This argument key is "bookId", with a capital I, unlike the intent extra
                    // read in onCreate.
                    bundle.putString("bookId", bookid);
                    bcf.setArguments(bundle);
                    kf.switchContent(bcf);
                }
                break;
        }
    }

    @Override
    public void upData(CommentEntity reply) {
        // Inserting at index 0 puts the new reply first. For example, with 3 existing entries the
        // reply becomes position 0 and the old ones shift to positions 1 to 3.
        list.add(0, reply);
        adapter.notifyDataSetChanged();
    }


}
