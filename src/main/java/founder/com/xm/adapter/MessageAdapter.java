/*
 * Feeds a RecyclerView with MessageModel rows (nickname, time, content, avatar) and, once the list
 * reaches a full page, one extra load-more footer row. getItemCount sets hasMore by comparing the
 * list size with Urls.pageSize and adds one row for the footer. getItemViewType uses hasMore to
 * mark the last position as Footer, and onCreateViewHolder and the ViewHolder constructor inflate
 * and look up the views for each type. Clicks on any row, the footer included, go to the optional
 * OnItemClickListener with the holder, whose viewType tells the two apart.
 */
package founder.com.xm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import founder.com.xm.R;
import founder.com.xm.entities.MessageModel;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.Urls;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder>  {
    private OnItemClickListener listener;
    private List<MessageModel> list;
    private Context context;
    /**
     * Written only by getItemCount, so it is stale until getItemCount runs after a list change.
     */
    private boolean hasMore;
    private BitmapUtils bitmapUtils;
    public void setOnClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public MessageAdapter(Context context, List<MessageModel> list) {
        this.list = list;
        this.context = context;
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
    }



    /**
     * Returns null for any viewType other than Normal or Footer. getItemViewType never yields
     * Header, so only the two handled types arrive from it.
     */
    public MessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;

        if (viewType == VIEW_TYPES.Normal) {
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_message, parent, false);
            viewHolder = new MessageAdapter.ViewHolder(view, viewType);
        } else if (viewType == VIEW_TYPES.Footer) {
            View view = LayoutInflater.from(context).inflate(R.layout.cube_views_load_more_default_footer, parent, false);
            viewHolder = new MessageAdapter.ViewHolder(view, viewType);
        }
        return viewHolder;
    }

    public void onBindViewHolder(final MessageAdapter.ViewHolder holder, int position) {
        // A new listener is set on every bind, and it reads the listener field at click time, so
        // setOnClickListener also affects rows already shown.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(holder);
                }
            }
        });
        // Footer holders never read the list, since the footer position equals list.size() and
        // would be out of range.
        if (holder.viewType == VIEW_TYPES.Normal) {
            MessageModel messageModel = list.get(position);

            holder.nick.setText(messageModel.getUserNick());
            holder.time.setText(messageModel.getTime());
            holder.content.setText(messageModel.getContent());
            bitmapUtils.display(holder.icon, messageModel.getAvatar());
        } else if (holder.viewType == VIEW_TYPES.Footer) {
            holder.footertxt.setText(context.getResources().getString(R.string.loadmore));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // hasMore is set by getItemCount from the list's current size, so the last position is a
        // footer only while the list holds 20 items or more.
        if (hasMore) {
            if (position + 1 == getItemCount()) {
                return VIEW_TYPES.Footer;
            } else {
                return VIEW_TYPES.Normal;
            }
        }
        return VIEW_TYPES.Normal;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Example with pageSize 10: a list of 10 items sets hasMore and returns 11, with positions
        // 0 to 9 as messages and position 10 as the footer. A list of 9 returns 9 with no footer,
        // and an empty list returns 0.
        if (list.size() < Urls.pageSize) {
            hasMore = false;
            count = list.size();
        } else {
            hasMore = true;
            count = list.size() + 1;
        }
        return count;
    }

    /**
     * Integer view-type codes shared by getItemViewType, onCreateViewHolder and the ViewHolder
     * constructor.
     */
    public class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View mView;
        public int viewType;

        //normal
        public TextView nick;
        public TextView time;
        public TextView content;
        public CircleImageView icon;
        //footer
        public TextView footertxt;


        public ViewHolder(View view, int viewType) {
            super(view);
            this.mView = view;
            this.viewType = viewType;
            // Only the views of the holder's own type are looked up, and the others stay null. A
            // footer holder therefore has no nick, time, content or icon, and a normal holder has
            // no footertxt.
            if (viewType == VIEW_TYPES.Normal) {
                this.nick = (TextView) mView.findViewById(R.id.tv_nick);
                this.time = (TextView) mView.findViewById(R.id.tv_time);
                this.content = (TextView) mView.findViewById(R.id.tv_content);
                this.icon = (CircleImageView) mView.findViewById(R.id.img_head);
            } else if (viewType == VIEW_TYPES.Footer) {
                this.footertxt = (TextView) mView.findViewById(R.id.cube_views_load_more_default_footer_text_view);
            }
        }

        /**
         * Lets the owner change the footer text. It works only on a Footer holder, since footertxt
         * is null on a normal one.
         */
        public void refreshFooter(String txt) {
            this.footertxt.setText(txt);
        }
    }

    public interface OnItemClickListener {
        void onClick(MessageAdapter.ViewHolder holder);
    }
}
