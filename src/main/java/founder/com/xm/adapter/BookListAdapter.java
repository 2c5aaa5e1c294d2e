/*
 * Binds a list of CommentEntity book rows to RecyclerView rows built from the bought-books row
 * layout, and loads each cover through the BitmapUtils from BitmapHelp. The adapter keeps the
 * caller's list itself, so changes to that list show after the usual notify calls. Taps go to the
 * listener, if one is set.
 */
package founder.com.xm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;

import founder.com.xm.R;
import founder.com.xm.entities.CommentEntity;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.RoundImageView;

import java.util.List;

/**
 * List of related books: cover, name, author and description; a tap reports the row.
 * Uses the book row of the bought-books list without its borrow button and rating.
 */
public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.ViewHolder> {
    private Context context;
    private List<CommentEntity> mDatas;
    private BitmapUtils bitmapUtils;
    /**
     * May stay null; a tap on a row then does nothing.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    public BookListAdapter(Context context, List<CommentEntity> datas) {
        this.context = context;
        this.mDatas = datas;
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
    }

    public void setOnItemClickLitener(OnItemClickLitener listener) {
        this.mOnItemClickLitener = listener;
    }

    @Override
    public int getItemCount() {
        // The list must not be null, because its size is read directly.
        return mDatas.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with false gives the row the RecyclerView's layout params, while
        // leaving the adding of the row to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.userbuyitemlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CommentEntity book = mDatas.get(position);
        // With the Wi-Fi-only setting on, covers load only on Wi-Fi.
        if (!UserManager.getWifi(context) || Util.isWiFiConnected(context)) {
            bitmapUtils.display(holder.bookcover, book.getBookCoverPath());
        }
        holder.bookname.setText(book.getBookName());
        holder.bookauthor.setText(book.getBookAuthor());
        holder.desc.setText(book.getBookContent());
        // A new listener is set on each bind and replaces the one a recycled holder had.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickLitener != null) {
                    // The position is read at tap time, so a row that moved since binding reports
                    // where it is now.
                    mOnItemClickLitener.onItemClick(holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RoundImageView bookcover;
        TextView bookname, bookauthor, desc;

        public ViewHolder(View view) {
            super(view);
            bookcover = (RoundImageView) view.findViewById(R.id.bookcover);
            bookname = (TextView) view.findViewById(R.id.textview_bookname);
            bookauthor = (TextView) view.findViewById(R.id.textview_author);
            desc = (TextView) view.findViewById(R.id.textview_desc);
            // Both controls are hidden once, when the holder is made, because no row of this list
            // shows them.
            view.findViewById(R.id.btn_borrow).setVisibility(View.GONE);
            view.findViewById(R.id.ratingBar).setVisibility(View.GONE);
        }
    }
}
