/*
 * Shows a book in a WebView by loading a reading page for the book id taken from the host
 * activity's intent. initView wires the back button and shows a progress indicator while each page
 * loads. It also blocks long presses and picks the cache mode from network availability. It then
 * loads a URL built from the book id, the chapter id and the account details stored by
 * UserManager.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import founder.com.xm.R;
import founder.com.xm.entities.ShelfBook;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

/**
 * 阅读界面，使用Html显示
 */

public class ReadingHtmlFragment extends BaseFragment {
    private View mView;
    private ImageButton back;
    private WebView mWeb;
    private ShelfBook book;
    /**
     * Its only assignment in this class turns a null or empty value into an empty string, so the
     * chapter parameter is never sent as the text null.
     */
    private String chapterId;
    private String bookId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so it is ready when onCreateView builds the URL; a missing extra gives
        // null, which string concatenation writes into the URL as null.
        bookId = getActivity().getIntent().getStringExtra("bookId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_reading_html, container, false);
        initView();
        return mView;
    }

    private void initView() {
        back = (ImageButton) mView.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mWeb = (WebView) mView.findViewById(R.id.read_web);
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start shows progress and each finish closes it, including navigations
                // that happen inside the WebView.
                showProgress("加载中...");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                closeProgress();
            }
        });
        // Returning true consumes the long press before the WebView's own long-press handling
        // runs.
        mWeb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //屏蔽复制文字
                return true;
            }
        });
        if (!Util.isNetworkAvailable(getActivity())) {
            // Offline, cached copies are used even if expired, and the network is tried only when
            // no copy exists.
            mWeb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            Util.showToast(getActivity(), "网络不可用");
        } else {
            mWeb.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        mWeb.getSettings().setDomStorageEnabled(true);
        if (TextUtils.isEmpty(chapterId)) {
            chapterId = "";
        }
        String url = "http://www.reader.example/app_html5/book_read.php?book_id=" + bookId + "&chapter_id=" + chapterId + "&username=" + UserManager.getAccount(getActivity()) + "&password="+UserManager.getPassword(getActivity());
        mWeb.loadUrl(url);
    }

}
