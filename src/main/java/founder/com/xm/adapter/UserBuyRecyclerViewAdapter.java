/*
 * Lists HaveBuyModel book entries with cover, title, author with book type, star rating and
 * description. When the list belongs to another user, each row also shows a borrow button that
 * requests that book. Each bind wires the row click to the shared OnItemClickListener and, in the
 * isOther case, the button to borrowBook. borrowBook runs a GET request with xUtils HttpUtils and
 * reports the server's message as a toast. getItemCount returns the plain list size, and
 * getItemViewType reports Normal for every position, so each row is inflated from userbuyitemlist.
 */
package founder.com.xm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import founder.com.xm.R;
import founder.com.xm.entities.HaveBuyModel;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.RoundImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBuyRecyclerViewAdapter
        extends RecyclerView.Adapter<UserBuyRecyclerViewAdapter.ViewHolder> {

    /**
     * The same list object the caller passed, read at bind time.
     */
    private final List<HaveBuyModel> mValues;
    private Context context;
    private boolean hasMore;
    /**
     * True when the books belong to another user; only then is the borrow button shown.
     */
    private boolean isOther;
    /**
     * Owner of the listed books, sent as bookOwnerName when borrowing.
     */
    private String loginname;
    private BitmapUtils bitmapUtils;
    public interface OnItemClickListener {
        void onClick(ViewHolder holder);
    }
    private OnItemClickListener listener;

    public void setOnClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public UserBuyRecyclerViewAdapter(List<HaveBuyModel> items, Context context, boolean isOther, String loginname) {
        mValues = items;
        this.context=context;
        this.isOther=isOther;
        this.loginname=loginname;
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        if(viewType==VIEW_TYPES.Normal) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.userbuyitemlist, parent, false);
            holder = new ViewHolder(view,viewType);
        }else if(viewType==VIEW_TYPES.Footer){
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.cube_views_load_more_default_footer, parent, false);
            holder = new ViewHolder(view,viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The listener field is read at click time and receives the holder, so it can use mItem.
        holder.mView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.onClick(holder);
            }
        });
        if(holder.viewType==VIEW_TYPES.Normal) {
            final HaveBuyModel comment = mValues.get(position);
            holder.mItem=mValues.get(position);
            // The cover loads only when UserManager.getWifi is false or Wi-Fi is connected;
            // otherwise the image view is left as it is.
            if(!UserManager.getWifi(context) || Util.isWiFiConnected(context))
                bitmapUtils.display(holder.bookcover,comment.getBookCoverPath());
            holder.bookname.setText(comment.getBookName());
            // Builds the text "author / type label" from the book's author and the label Util
            // derives from its type.
            String author=comment.getBookAuthor()+" / "+ Util.getBookTypeLabel(comment.getBookType());
            SpannableString au=new SpannableString(author);
            // style the trailing book type text
            au.setSpan(new TextAppearanceSpan(context,R.style.detail_author_text),author.length()-4,author.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.bookauthor.setText(au);
            // An empty star string rates 0, and otherwise the string must parse as a float, e.g.
            // "3.5" sets rating 3.5.
            holder.ratingBar.setRating(TextUtils.isEmpty(comment.getStar())?0:Float.valueOf(comment.getStar()));
            holder.desc.setText(comment.getBookContent());
            // isOther is fixed for the adapter, so every row either shows the button or hides it.
            // The click captures this row's comment, so the request carries that book's id.
            if(isOther){
                holder.borrow.setVisibility(View.VISIBLE);
                holder.borrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        borrowBook(comment.getBookId());
                    }
                });
            }else{
                holder.borrow.setVisibility(View.GONE);
            }

        }else if(holder.viewType==VIEW_TYPES.Footer){
            holder.footertxt.setText(context.getResources().getString(R.string.loadmore));

        }
    }

    private void borrowBook(String bookId){
        // Without a network, no request is sent and a toast is shown instead.
        if (!Util.isNetworkAvailable(context)) {
            Util.showToast(context, "网络不可用");
            return;
        }
        // The current user's account is sent as loginName (the borrower), the adapter's loginname
        // as bookOwnerName, and the row's bookId.
        String url = "http://203.0.113.150/api_public/33.addBorrowRead.php?loginName=" + UserManager.currentUserInfo.getUserAccount() + "&bookOwnerName="+loginname+"&bookId="+bookId;
        HttpUtils http = new HttpUtils();
        // A cache expiry of zero keeps a repeated borrow GET from being answered from the xUtils
        // cache.
        http.configCurrentHttpCacheExpiry(0L);
        http.send(HttpRequest.HttpMethod.GET, url,new RequestCallBack<String>(){
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // checkError returns the parsed object, or null with the reason left in
                    // JsonParser.errorMsg, which the else branch shows.
                    JSONObject job=(JSONObject) JsonParser.checkError(responseInfo.result);
                    if(job!=null){
                        // getString throws JSONException when msg is absent; that is only printed,
                        // so the user then sees no toast.
                        String msg=job.getString("msg");
                        if(!TextUtils.isEmpty(msg))
                            Util.showToast(context, msg);
                    }else{
                        Util.showToast(context,JsonParser.errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Transport failures show a generic request-error toast without the error details.
                Util.showToast(context, "请求数据错误");
            }
        });
    }

    @Override
    public int getItemCount() {
        // No footer row is counted, so the count equals the number of books.
        return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPES.Normal;
    }

    /**
     * Normal holders look up the book views, and footertxt is only found for a Footer holder, so
     * refreshFooter works only on a footer holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public View mView;
        public HaveBuyModel mItem;
        public int viewType;

        public RoundImageView bookcover;

        public TextView bookname,bookauthor,footertxt,desc;
        public RatingBar ratingBar;
        public Button borrow;

        public ViewHolder(View view,int viewType) {
            super(view);
            this.viewType=viewType;
            mView = view;
            if(viewType==VIEW_TYPES.Normal){
                bookcover=(RoundImageView)view.findViewById(R.id.bookcover);
                bookname=(TextView)view.findViewById(R.id.textview_bookname);
                bookauthor=(TextView)view.findViewById(R.id.textview_author);
                desc=(TextView)view.findViewById(R.id.textview_desc);
                borrow=(Button)view.findViewById(R.id.btn_borrow);
                ratingBar=(RatingBar)view.findViewById(R.id.ratingBar) ;
            }else if(viewType==VIEW_TYPES.Footer){
                footertxt=(TextView)view.findViewById(R.id.cube_views_load_more_default_footer_text_view);
            }

        }
        public void refreshFooter(String txt){
            footertxt.setText(txt);
        }
    }

    public class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
    }
}
