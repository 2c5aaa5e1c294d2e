/*
 * Shows a paged list of borrow records for one login name, fetched over HTTP with xUtils into a
 * swipe-menu RecyclerView. All loading goes through getBorrowList, whose flag picks the mode (0
 * first load, 1 pull-to-refresh, 2 load more); its callbacks fill the shared list that the inner
 * adapter reads. The adapter adds a footer row once the list holds at least Urls.pageSize items,
 * and tapping it moves pageIndex on and asks for the next page. Swiping a row reveals a delete
 * control that calls cancelBorrow, which removes the row on success. Views are built in
 * onCreateView before onActivityCreated creates the list and adapter, and the pending request is
 * cancelled in onDestroyView.
 */
package founder.com.xm.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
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

/**
 * Use the {@link BorrowinFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BorrowinFragment extends ProgressFragment {

    /**
     * Set in initData and used while binding rows to load the cover and avatar images.
     */
    private BitmapUtils bitmapUtils;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * When true, rows are bound with swiping turned off, so the delete control cannot be reached.
     */
    private boolean isOther;
    /**
     * Concatenated as the loginName query value of the list request.
     */
    private String loginname;

    private OnFragmentInteractionListener mListener;
    private View view;
    /**
     * Text of the footer row, assigned only when a footer is bound; load-more mode (flag 2) is
     * started only from that footer's click, so it is set by the time that mode writes to it.
     */
    private TextView ftv;
    /**
     * Holds only the latest request; each send overwrites it, so onDestroyView cancels the most
     * recent call only.
     */
    private HttpHandler<String> handler;
    private BorrowInAdapter inAdapter;
    /**
     * Zero-based page sent for first load and load more. Example: after a first load pageIndex is
     * 0; a footer tap makes it 1 and requests page 1; if that fails, isLoadSuc is false, so the
     * next tap keeps 1 and retries page 1.
     */
    private int pageIndex = 0;
    /**
     * Shared by the HTTP callbacks and the adapter; created in initData, so nothing may read it
     * before onActivityCreated.
     */
    private List<HaveBuyModel> list;
    /**
     * Gates the footer click's pageIndex increment, so a page is only skipped past after it
     * loaded.
     */
    private boolean isLoadSuc;
    private SwipeRefreshLayout sfl;
    private SwipeMenuRecyclerView mRecyclerView;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BorrowinFragment.
     */
    public static BorrowinFragment newInstance(boolean isOther, String loginname) {
        // Values go into the arguments bundle so onCreate can read them back when the system
        // recreates the fragment.
        BorrowinFragment fragment = new BorrowinFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, isOther);
        args.putString(ARG_PARAM2, loginname);
        fragment.setArguments(args);
        return fragment;
    }

    public BorrowinFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the bare constructor has no arguments, leaving isOther false and
        // loginname null.
        if (getArguments() != null) {
            isOther = getArguments().getBoolean(ARG_PARAM1);
            loginname = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_borrowin, container, false);
        sfl = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        sfl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh mode always requests page 0, whatever pageIndex currently holds.
                getBorrowList(1);
            }
        });
        mRecyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.listView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setOpenInterpolator(new BounceInterpolator());
        mRecyclerView.setCloseInterpolator(new BounceInterpolator());
        mRecyclerView.setSwipeDirection(1);
        // The inflated layout is kept in view rather than returned; onActivityCreated hands it to
        // setContentView.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(view);
        setEmptyText(R.string.nodata);
        // Content stays hidden behind the progress display until the first load's callback shows
        // it.
        setContentShown(false);
        initData();
    }

    private void initData() {
        // The list must exist before the adapter is attached, because getItemCount reads it.
        list = new ArrayList<>();
        bitmapUtils = BitmapHelp.getBitmapUtils(getActivity());
        inAdapter = new BorrowInAdapter();
        mRecyclerView.setAdapter(inAdapter);
        getBorrowList(0);
    }

    /**
     * Loads one page; flag 0 replaces the list on first load, 1 replaces it from page 0 on
     * refresh, 2 appends the page at pageIndex.
     */
    private void getBorrowList(final int flag) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
            if (flag != 1) {// a failed refresh leaves the list and its page index as they were
                isLoadSuc = false;
            }
            // Offline, every mode still clears the progress display and the refresh spinner so the
            // screen is not left waiting.
            setContentShown(true);
            sfl.setRefreshing(false);
            // Only load more has a footer message to reset.
            if (flag == 2) {
                ftv.setText(getResources().getString(R.string.loadmore_error));
            }
        } else {
            // Refresh asks for page 0; first load and load more ask for pageIndex.
            String url = "http://203.0.113.10/api_public/35.resultLendAndBorrow.php?loginName=" + loginname + "&pageIndex=" + (flag == 1 ? 0 : pageIndex) + "&Type=true";
            HttpUtils http = new HttpUtils();
            // A zero cache expiry makes every call hit the server instead of reusing an earlier
            // response.
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                @Override

                public void onSuccess(ResponseInfo<String> responseInfo) {

                    List<HaveBuyModel> pageList = JsonParser.parseBorrowList(responseInfo.result);
                    // Any successful response allows the next footer tap to advance pageIndex.
                    isLoadSuc = true;
                    switch (flag) {
                        case 0://首次加载
                            list.clear();
                            if (pageList.size() == 0) {
                                setContentEmpty(true);
                            } else {
                                list.addAll(pageList);
                            }
                            // A fresh adapter makes the RecyclerView rebind every row from the
                            // newly filled list.
                            inAdapter = new BorrowInAdapter();
                            mRecyclerView.setAdapter(inAdapter);
                            setContentShown(true);
                            break;
                        case 1://下拉刷新
                            // Resetting to 0 means the next load-more tap advances to page 1,
                            // following the page just fetched.
                            pageIndex = 0;
                            list.clear();
                            if (pageList.size() == 0) {
                                setContentEmpty(true);
                            } else {
                                // Clears an empty state set by an earlier load that returned
                                // nothing.
                                setContentEmpty(false);
                                list.addAll(pageList);
                            }
                            sfl.setRefreshing(false);
                            inAdapter.notifyDataSetChanged();
                            break;
                        case 2://加载更多
                            if (pageList.size() > 0) {
                                list.addAll(pageList);
                                inAdapter.notifyDataSetChanged();
                            }
                            // A page shorter than Urls.pageSize means the server has no more rows,
                            // so the footer shows its final message.
                            if (pageList.size() < Urls.pageSize) {
                                ftv.setText("全部数据加载完毕");
                            }
                            break;
                        default:
                            break;
                    }

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A failed refresh leaves isLoadSuc as it was, so load-more paging continues
                    // as before.
                    if (flag != 1) {
                        isLoadSuc = false;
                    }
                    switch (flag) {
                        case 0:
                            setContentShown(true);
                            break;
                        case 1:
                            sfl.setRefreshing(false);
                            break;
                        case 2:
                            ftv.setText(getResources().getString(R.string.loadmore_error));
                            break;
                        default:
                            break;
                    }
                    // Every mode shows the same error toast after its own UI reset.
                    Util.showToast(getActivity(), getResources().getString(R.string.data_error));
                }
            });
        }
    }

    /**
     * position is the adapter index captured when the row was bound, and is removed from list on
     * success.
     */
    private void cancelBorrow(String recordId, final int position) {
        if (!Util.isNetworkAvailable(getActivity())) {
            Util.showToast(getActivity(), "网络不可用");
        } else {
            String url = "http://203.0.113.10/api_public/43.cancelBorrow.php?id=" + recordId;
            HttpUtils http = new HttpUtils();
            http.configCurrentHttpCacheExpiry(0);
            handler = http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                    // Gives feedback while the cancel request is in flight.
                    Util.showToast(getActivity(), "加载中...");
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {

                    try {
                        // When checkError returns null, msg stays null and no row is removed.
                        JSONObject job = (JSONObject) JsonParser.checkError(responseInfo.result);
                        String msg = null;
                        if (job != null) {
                            msg = job.getString("msg");
                            Util.showToast(getActivity(), msg);
                        }
                        // Only a msg that exactly matches the fixed success text removes the row.
                        if("取消成功。".equals(msg)){
                            list.remove(position);
                            inAdapter.notifyDataSetChanged();
                        }
                        // Runs after every parsed response, so an already empty list also shows
                        // the empty state.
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
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements it; otherwise it stays null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDestroyView() {
        // Stops a pending callback from touching views and resources after the view hierarchy is
        // gone.
        if (handler != null && !handler.isCancelled()) {
            handler.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Optional callback for the activity that hosts this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Binds list to rows plus an optional trailing load-more footer, choosing the row type from
     * hasMore.
     */
    private class BorrowInAdapter extends RecyclerView.Adapter<BorrowInAdapter.ViewHolder> {

        /**
         * Written by getItemCount and read by getItemViewType, so row types follow the count most
         * recently computed.
         */
        private boolean hasMore;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            ViewHolder vh = null;
            // getItemViewType yields only Normal or Footer, so these two branches cover every row
            // created.
            if (viewType == VIEW_TYPES.Normal) {
                // create a new view
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.borrow_item_in_list, parent, false);
                vh = new ViewHolder(view, viewType);
            } else if (viewType == VIEW_TYPES.Footer) {
                // create a new view
                final View view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.cube_views_load_more_default_footer, parent, false);
                vh = new ViewHolder(view, viewType);
            }
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            if (holder.viewType == VIEW_TYPES.Normal) {
                // Normal rows sit before the footer, so the adapter position indexes list
                // directly.
                final HaveBuyModel book = list.get(position);
                SwipeMenuLayout itemView = (SwipeMenuLayout) holder.mView;
                // Images are requested only when UserManager.getWifi returns false; otherwise the
                // image views keep whatever they showed before.
                if (!UserManager.getWifi(getActivity())) {
                    bitmapUtils.display(holder.bookcover, book.getBookCoverPath());
                    bitmapUtils.display(holder.iv, book.getBookAvater());
                }
                holder.tv_name.setText(book.getBookName());
                // Falls back to getBookBorrower when the borrower name is empty.
                if (TextUtils.isEmpty(book.getBorrowerName())) {
                    holder.tv_username.setText(book.getBookBorrower());
                } else {
                    holder.tv_username.setText(book.getBorrowerName());
                }
                holder.tv_kinds.setText(book.getBookClass());
                String author = book.getBookAuthor() + " / " + Util.getBookTypeLabel(book.getBookType());
                SpannableString authorText = new SpannableString(author);
                // The span styles the last four characters of the text. Example: author "A" and
                // label "ABCD" give "A / ABCD", length 8, so characters 4 to 8, "ABCD", get the
                // style.
                authorText.setSpan(new TextAppearanceSpan(getActivity(), R.style.detail_author_text), author.length() - 4, author.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tv_author.setText(authorText);
                // Holders are recycled, so the colour is reset before status 1 can turn it red.
                holder.tv_time.setTextColor(getResources().getColor(R.color.white_deep));
                // Status values other than 1 to 4 leave tv_time's text as the recycled holder last
                // had it.
                int status = Integer.parseInt(book.getStatus());
                switch (status) {
                    case 1:
                        holder.tv_time.setTextColor(getResources().getColor(R.color.red_light));
                        holder.tv_time.setText("等待书友确定");
                        break;
                    case 2:
                        // Day count up to the end time, shown inside the due-date text.
                        String day = Util.getBetweenDay(book.getEndTime());
                        holder.tv_time.setText("还有" + day + "天" + "还书");
                        break;
                    case 3:
                        holder.tv_time.setText("借阅失败");
                        break;
                    case 4:
                        holder.tv_time.setText("借阅已完结");
                        break;
                    default:
                        break;
                }
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the position this row had when bound, not its current one.
                        cancelBorrow(book.getRecordId(), position);
                    }
                });
                // Interpolators are copied from the RecyclerView only for rows that can swipe.
                if (isOther) {
                    itemView.setSwipeEnable(false);
                } else {
                    itemView.setSwipeEnable(true);
                    itemView.setOpenInterpolator(mRecyclerView.getOpenInterpolator());
                    itemView.setCloseInterpolator(mRecyclerView.getCloseInterpolator());
                }
            } else if (holder.viewType == VIEW_TYPES.Footer) {
                // ftv always points at the footer bound most recently, which is the one load more
                // updates.
                ftv = holder.footertxt;
                holder.footertxt.setText(getResources().getString(R.string.loadmore));
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ftv.setText("加载中...");
                        // Advance only after a successful load; after a failure the same page is
                        // requested again.
                        if (isLoadSuc) {
                            pageIndex++;
                        }
                        getBorrowList(2);
                    }
                });
            }
        }

        // Return the size of your data set (invoked by the layout manager);
        // a full page of 20 or more items gets an extra load-more footer row
        @Override
        public int getItemCount() {
            int num;
            // Below Urls.pageSize items no footer is added; at or above it the count is one more
            // than list.size().
            if (list.size() < Urls.pageSize) {
                hasMore = false;
                num = list.size();
            } else {
                hasMore = true;
                num = list.size() + 1;
            }
            return num;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with hasMore set and list.size() N, the count is N+1 and only position N is
            // the footer.
            return (hasMore && position + 1 == getItemCount()) ? VIEW_TYPES.Footer : VIEW_TYPES.Normal;
        }

        /**
         * Row type codes; Header is never returned by getItemViewType.
         */
        public class VIEW_TYPES {
            public static final int Header = 1;
            public static final int Normal = 2;
            public static final int Footer = 3;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public int viewType;
            //normal
            public View mView;
            public RoundImageView bookcover;
            public TextView tv_name;
            public TextView tv_kinds, tv_time, delete, tv_author;
            public CircleImageView iv;
            public TextView tv_username;

            //footer
            public TextView footertxt;

            /**
             * Looks up only the views for its own type; the other type's fields stay null.
             */
            public ViewHolder(View view, int viewType) {
                super(view);
                this.viewType = viewType;
                mView = view;
                if (viewType == VIEW_TYPES.Normal) {
                    bookcover = (RoundImageView) mView.findViewById(R.id.bookcover);
                    tv_name = (TextView) mView.findViewById(R.id.textview_bookname);
                    tv_kinds = (TextView) mView.findViewById(R.id.textview_kinds);
                    tv_time = (TextView) mView.findViewById(R.id.textview_time);
                    iv = (CircleImageView) mView.findViewById(R.id.headicon);
                    tv_username = (TextView) mView.findViewById(R.id.borrowusername);
                    delete = (TextView) mView.findViewById(R.id.id_remove);
                    tv_author = (TextView) mView.findViewById(R.id.author);
                } else if (viewType == VIEW_TYPES.Footer) {
                    footertxt = (TextView) view.findViewById(R.id.cube_views_load_more_default_footer_text_view);
                }
            }
        }

    }
}
