/*
 * Binds a recycler view of book reviews, where each row shows the reviewer, rating, review text
 * and the reviewed book, plus an optional load-more footer row. getItemCount decides whether the
 * footer exists and records that in hasMore, which getItemViewType then reads to give the last
 * position the footer type. onCreateViewHolder and the ViewHolder constructor look up only the
 * child views of the type they build, and onBindViewHolder fills those same fields. Tapping a
 * cover opens the book's detail screen, tapping an avatar opens the reviewer's page, and tapping
 * the like count fetches a fresh count over HTTP.
 */
package founder.com.xm.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import founder.com.xm.R;
import founder.com.xm.activity.KindsFragmentActivity;
import founder.com.xm.activity.OtherUCActivity;
import founder.com.xm.entities.CommentEntity;
import founder.com.xm.entities.ReplyEntity;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.RoundImageView;

import java.util.List;

public class BookReviewRecyclerViewAdapter extends RecyclerView.Adapter<BookReviewRecyclerViewAdapter.ViewHolder>{
    /**
     * The caller's list itself, not a copy, so the caller adds pages to it and then notifies the
     * adapter.
     */
    private final List<CommentEntity> mValues;
    private Context context;
    /**
     * Holds the result of the latest getItemCount call and is only meaningful after one.
     */
    private boolean hasMore;
    /**
     * Keeps only the most recent like request; each doLike call overwrites it.
     */
    private HttpHandler<String> handler;
    private OnItemClickListener listener;
    public void setOnClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    private BitmapUtils bitmapUtils;
    public BookReviewRecyclerViewAdapter(List<CommentEntity> items, Context context) {
        mValues = items;
        this.context = context;
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
    }

    @Override
    public BookReviewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        // getItemViewType returns only Normal or Footer, so one of these two branches always
        // builds the holder.
        if (viewType == VIEW_TYPES.Normal) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false);
            holder = new ViewHolder(view, viewType);
        } else if (viewType == VIEW_TYPES.Footer) {
            View view = LayoutInflater.from(context).inflate(R.layout.cube_views_load_more_default_footer, parent, false);
            holder = new ViewHolder(view, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,int position) {
       // The row click is set on every bind for both row types. Footer holders never get an mItem,
       // so a listener receives null there.
       holder.mView.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                {
                    listener.onClick(holder);
                }
            }
        });
        if (holder.viewType == VIEW_TYPES.Normal) {
            final CommentEntity comment =  mValues.get(position);
            holder.mItem = comment;
            // Covers and avatars are skipped under the Wi-Fi-only setting; recycled rows then get
            // the layout's default images back.
            if (!UserManager.getWifi(context) || Util.isWiFiConnected(context)) {
                // An empty or missing avatar leaves whatever the display call does with it; this
                // branch does not reset the old image first.
                bitmapUtils.display(holder.headicon, comment.getAvatar());
                bitmapUtils.display(holder.bookcover, comment.getBookCoverPath());
            } else {
                holder.headicon.setImageResource(R.mipmap.head);
                holder.bookcover.setImageResource(R.mipmap.general__book_cover_view__empty_cover);
            }
            // Shows the login name when the nickname is null or empty, the nickname otherwise.
            if(TextUtils.isEmpty(comment.getUserNick())) {
                holder.name.setText(comment.getLoginName());
            } else{
                holder.name.setText(comment.getUserNick());
            }
            holder.commentnum.setText(comment.getSmileNum());
            String time = comment.getTime();
            // Keeps the first ten characters; shorter, null or empty times are shown as they are.
            if(!TextUtils.isEmpty(time) && time.length() > 10) {
                time = time.substring(0, 10);
            }
            holder.time.setText(time);
            // A missing star value shows zero stars; otherwise the string is parsed as a float.
            holder.ratingBar.setRating(TextUtils.isEmpty(comment.getStar()) ? 0 : Float.valueOf(comment.getStar()));
            holder.comment1.setText(comment.getContent());
            // Opens the generic fragment host with the book detail fragment and this review's book
            // id.
            holder.bookcover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, KindsFragmentActivity.class);
                    intent.putExtra("fragment", "BookDetailFragment");
                    intent.putExtra("bookid", comment.getBookId());
                    context.startActivity(intent);
                }
            });
            holder.bookname.setText(comment.getBookName());
            // The span styles the final four characters. For example, author "Ann" with a
            // four-character type label gives a 10-character string, and the span covers positions
            // 6 to 10, exactly the label.
            String author  = comment.getBookAuthor() + " / " + Util.getBookTypeLabel(comment.getBookType());
            SpannableString au = new SpannableString(author);
            au.setSpan(new TextAppearanceSpan(context, R.style.detail_author_text),  author.length() - 4, author.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.bookauthor.setText(au);
            holder.bookdesc.setText(comment.getBookContent());
            // Reads holder.mItem when tapped rather than the captured comment, so it uses whatever
            // item the holder is bound to at that moment.
            holder.commentnum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped text view is passed along so the response can write the new count
                    // straight into it.
                    doLike(holder.commentnum,holder.mItem.getRecordId());
                }
            });
            // Unlike the comment list adapter, this passes the user name and does not skip the
            // signed-in user.
            holder.headicon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent otherIntent = new Intent(context,OtherUCActivity.class);
                    otherIntent.putExtra("name", holder.mItem.getUserName());
                    context.startActivity(otherIntent);
                }
            });
        } else if (holder.viewType == VIEW_TYPES.Footer) {
            // Resets the footer text on each bind, undoing any change made through refreshFooter.
            holder.footertxt.setText(context.getResources().getString(R.string.loadmore));
        }
    }
    public class VIEW_TYPES {
        /**
         * getItemViewType never returns Header, so no header row is created by this adapter.
         */
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public CommentEntity mItem;
        public int viewType;
        public CircleImageView headicon;
        public TextView bookname;
        public TextView name;
        public TextView bookauthor;
        public TextView time;
        public TextView comment1;
        public TextView bookdesc;
        public TextView commentnum;
        public TextView footertxt;
        public RoundImageView bookcover;
        public RatingBar ratingBar;


        public ViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            mView = view;
            if (viewType == VIEW_TYPES.Normal) {
                headicon = (CircleImageView) view.findViewById(R.id.img_head);
                name = (TextView) view.findViewById(R.id.name);
                time = (TextView) view.findViewById(R.id.time);
                commentnum = (TextView) view.findViewById(R.id.commentnum);
                comment1 = (TextView) view.findViewById(R.id.comment1);
                bookname = (TextView) view.findViewById(R.id.bookname);
                bookauthor = (TextView) view.findViewById(R.id.bookauthor);
                bookdesc = (TextView) view.findViewById(R.id.bookdesc);
                ratingBar = (RatingBar) view.findViewById(R.id.cratingBar);
                bookcover = (RoundImageView)view.findViewById(R.id.bookcover);

            } else if (viewType == VIEW_TYPES.Footer) {
                footertxt = (TextView) view.findViewById(R.id.cube_views_load_more_default_footer_text_view);
            }
        }
        /**
         * Only valid on a footer holder; normal holders leave footertxt null.
         */
        public void refreshFooter(String txt){
            footertxt.setText(txt);
        }
    }

    public static interface OnItemClickListener{
        void onClick(ViewHolder holder);
    }
    /**
     * 书评点赞
     */
    private void doLike(final TextView v, String recordId) {
        // Without a network, a toast says so and no request is sent.
        if(!Util.isNetworkAvailable(context)) {
            Util.showToast(context, "网络不可用");
            return;
        }
        // The record id is appended unencoded as the only query parameter.
        String url = "http://203.0.113.10/api_public/21.replysmilelist.php?recordId=" + recordId;
        HttpUtils http = new HttpUtils();
        // A cache expiry of zero makes each tap fetch a fresh list instead of a cached response.
        http.configCurrentHttpCacheExpiry(0);

        handler = http.send(HttpRequest.HttpMethod.GET,
                url,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The shown count becomes the number of entries in the returned list; a
                        // null parse leaves the old text in place.
                        List<ReplyEntity> pageList = JsonParser.parserSmile(responseInfo.result);
                        if (pageList != null) {
                            v.setText(""+pageList.size());
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Any failure only shows a data-loading-error toast; the count text is
                        // left as it was.
                        Util.showToast(context, "数据加载错误");
                    }
                });
    }
    @Override
    public int getItemCount() {
        int count = 0;
        // Fewer than 20 items means no footer. At 20 or more one extra row is added, e.g. 25 items
        // give 26 rows. hasMore is set here as a side effect and follows the list's current size.
        if(mValues.size() < Urls.pageSize) {
            hasMore = false;
            count = mValues.size();
        } else {
            hasMore = true;
            count = mValues.size() + 1;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // hasMore is read before this line's own getItemCount call runs, so it uses the value left
        // by an earlier call. With 25 items the count is 26, and only position 25 becomes the
        // footer.
        if (hasMore&& position + 1 == getItemCount()) {
            return VIEW_TYPES.Footer;
        }
        return VIEW_TYPES.Normal;
    }
}
