/*
 * Shows the borrow records returned for a login name with Type=false, loaded page by page from a
 * remote endpoint, and lets the owner accept or refuse pending requests from each row's swipe
 * menu. newInstance stores the arguments, onCreate reads them, onCreateView builds the refresh
 * layout and recycler, and onActivityCreated installs that layout in the progress wrapper and
 * starts the first load. getBorrowList handles first load, pull-to-refresh and load-more by its
 * flag, sharing list, pageIndex, isLoadSuc and the footer text view ftv with the adapter, whose
 * footer click drives paging. resultBorrow replies to one record and then updates or removes it in
 * list.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tubb.smrv.SwipeMenuLayout;
import com.tubb.smrv.SwipeMenuRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import founder.com.xm.R;
import founder.com.xm.entities.HaveBuyModel;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BorrowoutFragment extends ProgressFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * When true, every row's swipe menu is disabled, so the accept and refuse buttons cannot be
     * reached.
     */
    private boolean isOther;
    private String loginname;
    private OnFragmentInteractionListener mListener;
    /**
     * Page sent for first load and load-more; a refresh always asks for page 0 and resets this to
     * 0 on success.
     */
    private int pageIndex = 0;
    // 数据
    private List<HaveBuyModel> list;
    private BorrowAdapter adapter;
    /**
     * Footer text view captured when the footer row is bound; getBorrowList writes load-more
     * progress and errors into it, so it is only set once a footer has been shown.
     */
    private TextView ftv;
    private BitmapUtils bitmapUtils;
    /**
     * True after any successful list load and false after a failed first load or load-more; the
     * footer click uses it to choose between moving to the next page and retrying the same one.
     */
    private boolean isLoadSuc;
    /**
     * Holds only the most recent request, from either getBorrowList or resultBorrow, for
     * cancelling in onDestroyView.
     */
    private HttpHandler<String> handler;
    /**
     * Kept because onCreateView returns the progress wrapper's view; this layout is attached later
     * through setContentView.
     */
    private View view;

    private SwipeRefreshLayout sfl;
    private SwipeMenuRecyclerView mRecyclerView;

    /**
     *  工厂方法创建
     *
     * @param isOther 是否为其它访问
     * @param loginname 用户的登录名
     * @return A new instance of fragment BorrowoutFragment.
     */
    public static BorrowoutFragment newInstance(boolean isOther, String loginname) {
        // The values travel in the arguments Bundle so onCreate can read them back when the
        // framework recreates the fragment.
        BorrowoutFragment fragment = new BorrowoutFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, isOther);
        args.putString(ARG_PARAM2, loginname);
        fragment.setArguments(args);
        return fragment;
    }

    public BorrowoutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments isOther stays false and loginname stays null.
        if (getArguments() != null) {
            isOther = getArguments().getBoolean(ARG_PARAM1);
            loginname = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        //界面
        view = inflater.inflate(R.layout.fragment_borrowin, container, false);
        sfl = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        sfl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh always requests page 0, whatever pageIndex currently holds.
                getBorrowList(1);
            }
        });
        mRecyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.listView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setOpenInterpolator(new BounceInterpolator());
        mRecyclerView.setCloseInterpolator(new BounceInterpolator());
        mRecyclerView.setSwipeDirection(1);
        // The superclass view is returned rather than the inflated layout, which onActivityCreated
        // installs as the content.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(view);
        // nodata is the text shown whenever setContentEmpty(true) is called later; content stays
        // hidden until the first request ends.
        setEmptyText(R.string.nodata);
        setContentShown(false);
        initData();
    }

    /**
     * The list must exist before the adapter is attached, because getItemCount reads it on the
     * first layout pass; the first load then runs with flag 0.
     */
    private void initData() {
        list = new ArrayList<>();
        bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
        adapter = new BorrowAdapter();
        mRecyclerView.setAdapter(adapter);
        getBorrowList(0);
    }

    /**
     * 以借出的请求：type为false
     * @param flag 0:首次加载，1:下拉刷新，2:加载下页
     */
    private void getBorrowList(final int flag) {
        // Offline handling mirrors onFailure: the spinner stops, the content area is revealed, and
        // a load-more shows its error in the footer.
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            if (flag != 1) {// a failed refresh leaves the list and its page index as they were
                isLoadSuc=false;
            }
            setContentShown(true);
            sfl.setRefreshing(false);
            if (flag == 2) {
                ftv.setText(getResources().getString(R.string.loadmore_error));
            }
        }else {
            // Flags 0 and 2 use pageIndex, which a footer click has already advanced; for example,
            // after a successful first load a footer click sets pageIndex to 1 and this requests
            // page 1.
            String url = "http://203.0.113.10/api_public/35.resultLendAndBorrow.php?loginName=" + loginname + "&pageIndex=" + (flag == 1 ? 0 : pageIndex) + "&Type=false";
            HttpUtils http = new HttpUtils();
            // A cache expiry of zero for this request means an earlier cached response is not
            // reused, so refresh sees current data.
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    List<HaveBuyModel> pageList = JsonParser.parseBorrowList(responseInfo.result);
                    // Any parsed response counts as success, even an empty page.
                    isLoadSuc=true;
                    switch (flag) {
                        // First load replaces the contents, attaches a fresh adapter and reveals
                        // the content area, or shows the empty text when the page is empty.
                        case 0:
                            list.clear();
                            if (pageList.size() == 0) {
                                setContentEmpty(true);
                            } else {
                                list.addAll(pageList);
                            }
                            adapter = new BorrowAdapter();
                            mRecyclerView.setAdapter(adapter);
                            setContentShown(true);

                            break;
                        case 1://下拉刷新
                            // Paging restarts, so the next footer click asks for page 1.
                            pageIndex = 0;
                            list.clear();
                            if (pageList.size() == 0) {
                                setContentEmpty(true);
                            } else {
                                // Clears an empty state left by an earlier empty result before the
                                // new rows are shown.
                                setContentEmpty(false);
                                list.addAll(pageList);
                            }
                            sfl.setRefreshing(false);
                            adapter.notifyDataSetChanged();
                            break;
                        case 2://加载下页
                            // Load-more appends; a page holding fewer than Urls.pageSize records
                            // is taken as the last one and the footer says everything is loaded.
                            if (pageList.size() > 0) {
                                list.addAll(pageList);
                                adapter.notifyDataSetChanged();
                            }
                            if (pageList.size()<Urls.pageSize) {
                                ftv.setText("全部数据加载完毕");
                            }
                            break;
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A failed refresh keeps isLoadSuc as it was, so a later footer click still
                    // advances from the page already shown.
                    if (flag != 1) {
                        isLoadSuc=false;
                    }
                    switch (flag) {
                        case 0:
                            setContentShown(true);
                            break;
                        case 1://下拉刷新
                            sfl.setRefreshing(false);
                            break;
                        case 2://加载下页
                            ftv.setText(getResources().getString(R.string.loadmore_error));
                            break;
                    }
                    // The data error toast follows every failure, whatever the flag.
                    Util.showToast(getActivity(), getResources().getString(R.string.data_error));
                }
            });
        }
    }

    /**
     * 回复借阅,如果同意此参数为true，不同意传参数为false
     * @param model 书信息
     * @param isAgree 是否同意借阅
     */
    private void resultBorrow(final HaveBuyModel model, final boolean isAgree) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            return;
        }
        // Only the record id and the accept flag vary; the reply and apply contents are constant
        // strings.
        String url = "http://203.0.113.10/api_public/36.resultAcceptAndRefuse.php?recordID=" + model.getRecordId() + "&isAccepted=" + isAgree +
                "&replyContent=ww&applyContent=pp";
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
                Util.showToast(getActivity(), "加载中...");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // checkError yields the response object, or null when the server reported an
                    // error, in which case JsonParser.errorMsg holds the text shown below.
                    JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
                    Log.e("tag", "tag:======" + responseInfo.result);
                    if (job != null) {
                        String msg = job.getString("msg");
                        // Only a msg equal to 借阅成功 counts as confirmed; an accepted record is then
                        // set to status 2 locally, so its row shows the days left and the agree
                        // button loses its highlight.
                        if (!TextUtils.isEmpty(msg)&&"借阅成功".equals(msg)){
                            if (isAgree){
                                Util.showToast(getActivity(), "同意借阅成功");
                                model.setStatus("2");
                            }else {
                                Util.showToast(getActivity(), "拒绝借阅成功");
                            }
                        }
                        // A refused record is removed whenever a response object came back,
                        // whether or not msg matched.
                        if (!isAgree){
                            list.remove(model);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        Util.showToast(getActivity(), JsonParser.errorMsg);
                    }
                    // Checked on both branches, so removing the last record switches to the empty
                    // text.
                    if (list.size() == 0) {
                        setContentEmpty(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Util.showToast(getActivity(), getResources().getString(R.string.data_error));
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Only the request stored last is held here, so that is the one cancelled before the view
        // goes away.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements the interface; otherwise it stays
        // null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * 自定义适配器
     */
    private class BorrowAdapter extends RecyclerView.Adapter<BorrowAdapter.ViewHolder> {

        /**
         * Set by getItemCount and read by getItemViewType to decide whether the last position is
         * the footer.
         */
        private boolean hasMore;

        /**
         * getItemViewType only produces Normal and Footer, and onCreateViewHolder only inflates
         * those two.
         */
        public class VIEW_TYPES {
            public static final int Header = 1;
            public static final int Normal = 2;
            public static final int Footer = 3;
        }

        /**
         * Normal rows inflate the swipe-menu item layout and footers the load-more layout; the
         * holder records its type so binding can branch on it.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            ViewHolder holder = null;
            if (viewType == VIEW_TYPES.Normal) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.borrowitemlist, parent, false);
                holder = new ViewHolder(view, viewType);
            } else if (viewType == VIEW_TYPES.Footer) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.cube_views_load_more_default_footer, parent, false);
                holder = new ViewHolder(view, viewType);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            if (holder.viewType == VIEW_TYPES.Normal) {
                // The adapter position equals the list index because the footer, when present, is
                // always after the last record.
                final HaveBuyModel clt = list.get(position);
                SwipeMenuLayout itemView= (SwipeMenuLayout) holder.mView;
                // Cover and avatar images are loaded only when UserManager.getWifi returns false.
                if (!UserManager.getWifi(getActivity())) {
                    bitmapUtils.display(holder.bookcover, clt.getBookCoverPath());
                    bitmapUtils.display(holder.iv, clt.getBookAvater());
                }
                holder.tv_name.setText(clt.getBookName());
                // Falls back to getBookBorrower when no borrower name is set.
                if (TextUtils.isEmpty(clt.getBorrowerName())) {
                    holder.tv_username.setText(clt.getBookBorrower());
                } else {
                    holder.tv_username.setText(clt.getBorrowerName());
                }
                String author = clt.getBookAuthor() + " / " + Util.getBookTypeLabel(clt.getBookType());
                SpannableString au = new SpannableString(author);
                // The combined text is "author / type label", and detail_author_text styles only
                // its final four characters.
                au.setSpan(new TextAppearanceSpan(getActivity(), R.style.detail_author_text), author.length() - 4, author.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tv_author.setText(au);
                holder.tv_kinds.setText(clt.getBookClass());
                // 0是默认状态，1、等待确认；2、还书日期；3、已拒绝；4、已完结
                holder.tv_time.setTextColor(getResources().getColor(R.color.white_deep));
                // getStatus must hold a decimal integer, since parseInt throws otherwise; for
                // example "2" shows 还有N天还书, with N from Util.getBetweenDay on the end time.
                int status = Integer.parseInt(clt.getStatus());
                switch (status) {
                    case 1:
                        holder.tv_time.setText("等待确定");
                        holder.tv_time.setTextColor(getResources().getColor(R.color.red_light));
                        break;
                    case 2:
                        String day = Util.getBetweenDay(clt.getEndTime());
                        holder.tv_time.setText("还有" + day + "天还书");
                        break;
                    case 3:
                        holder.tv_time.setText("借阅失败");
                        break;
                    case 4:
                        holder.tv_time.setText("借阅已完结");
                        break;
                }
                // Only pending records (status 1) get the highlighted agree background, matching
                // the status check in the click handlers below.
                if (status ==1){
                    holder.agree.setBackgroundResource(R.mipmap.b_reading_menu_segment_btn);
                }else {
                    holder.agree.setBackgroundResource(R.drawable.commentbookdbg);
                }
                holder.agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both buttons look the record up by position when tapped and only send a
                        // reply while its status is still "1", so a record already accepted and
                        // set to "2" ignores further taps.
                        HaveBuyModel model = list.get(position);
                        String status = model.getStatus();
                        if (!TextUtils.isEmpty(status)&&status.equals("1")) {
                            resultBorrow(model, true);
                        }
                    }
                });
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HaveBuyModel model = list.get(position);
                        String status = model.getStatus();
                        if (!TextUtils.isEmpty(status)&&status.equals("1")) {
                            resultBorrow(model,false);
                        }
                    }
                });

                // Viewing another user's list turns swipe off; otherwise the row uses the
                // recycler's bounce interpolators for opening and closing its menu.
                if (isOther){
                    itemView.setSwipeEnable(false);
                }else {
                    itemView.setSwipeEnable(true);
                    itemView.setOpenInterpolator(mRecyclerView.getOpenInterpolator());
                    itemView.setCloseInterpolator(mRecyclerView.getCloseInterpolator());
                }

            //---------------底部-----------
            } else if (holder.viewType == VIEW_TYPES.Footer) {
                // Each footer bind resets the footer text and hands its text view to getBorrowList
                // through ftv.
                ftv = holder.footertxt;
                holder.footertxt.setText(getResources().getString(R.string.loadmore));
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ftv.setText("加载中...");
                        // 加载下页
                        if (isLoadSuc)
                            pageIndex++;
                        getBorrowList(2);
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            int size;
            // The footer only appears once at least a full page is listed: with Urls.pageSize
            // equal to N, N records give N+1 rows and fewer than N give no footer.
            if (list.size() < Urls.pageSize) {
                hasMore = false;
                size = list.size();
            } else {
                hasMore = true;
                size = list.size() + 1;
            }
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            // With hasMore true, the last position is the footer and all others are records;
            // without it every position is a record.
            int type = VIEW_TYPES.Normal;
            if (hasMore) {
                if (position + 1 == getItemCount()) {
                    type = VIEW_TYPES.Footer;
                } else {
                    type = VIEW_TYPES.Normal;
                }
            }
            return type;
        }


        //自定义ViewHolder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View mView;
            public int viewType;

            //无限加载
            public TextView footertxt;

            //普通
            public CircleImageView iv;
            public RoundImageView bookcover;
            public TextView tv_name;//书名
            public TextView tv_kinds;//分类名
            public TextView tv_time;//时间
            public TextView tv_username;//申请借阅人的名字
            public TextView tv_author;//作者
            public ImageButton agree;
            public ImageButton delete;

            /**
             * Only the views for the holder's type are looked up, so record fields stay null in a
             * footer holder and footertxt stays null in a record holder.
             */
            public ViewHolder(View view, int viewType) {
               super(view);
                this.viewType = viewType;
                this.mView = view;
                if (viewType == VIEW_TYPES.Normal) {
                    bookcover = (RoundImageView) mView.findViewById(R.id.bookcover);
                    tv_name = (TextView) mView.findViewById(R.id.textview_bookname);
                    tv_kinds = (TextView) mView.findViewById(R.id.textview_kinds);
                    tv_time = (TextView) mView.findViewById(R.id.textview_time);
                    iv = (CircleImageView) mView.findViewById(R.id.headicon);
                    tv_username = (TextView) mView.findViewById(R.id.borrowusername);
                    tv_author = (TextView) mView.findViewById(R.id.author);
                        agree = (ImageButton) mView.findViewById(R.id.agree);
                        delete = (ImageButton) mView.findViewById(R.id.id_remove);
                } else if (viewType == VIEW_TYPES.Footer) {
                    footertxt = (TextView) view.findViewById(R.id.cube_views_load_more_default_footer_text_view);
                }
            }
        }
    }
}
