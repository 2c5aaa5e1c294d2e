/*
 * Shows a list of PeopleNearModel entries as rows with an avatar and a name, followed by a
 * load-more footer row when the list fills a page. getItemCount decides whether the footer exists
 * by comparing the list size with Urls.pageSize and records the answer in hasMore. getItemViewType
 * reads hasMore to tag the last position as Footer, and onCreateViewHolder inflates the matching
 * layout, which onBindViewHolder fills. Every row's click goes to the single OnItemClickListener,
 * which receives the holder so it can tell a person row from the footer.
 */
package founder.com.xm.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import founder.com.xm.R;
import founder.com.xm.entities.PeopleNearModel;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.List;

public class NearbyRecyclerViewAdapter
        extends RecyclerView.Adapter<NearbyRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied, so changes the caller makes to this list show up here after a
     * notify call.
     */
    private final List<PeopleNearModel> mValues;
    private Context context;
    /**
     * Set as a side effect of getItemCount, and true exactly when a footer row is counted.
     */
    private boolean hasMore;
    private boolean isOther;
    private String loginname;
    private BitmapUtils bitmapUtils;
    private FragmentManager fragmentManager;
    /**
     * The listener gets the whole holder, so it can read viewType and, for a person row, mItem.
     */
    public interface OnItemClickListener {
        void onClick(ViewHolder holder);
    }
    private OnItemClickListener listener;

    public void setOnClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public NearbyRecyclerViewAdapter(List<PeopleNearModel> items,Context context,boolean isOther,String loginname,FragmentManager fm) {
        mValues = items;
        this.context=context;
        this.isOther=isOther;
        this.loginname=loginname;
        this.fragmentManager=fm;
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        // getItemViewType returns only Normal or Footer, so one of these two branches runs for
        // every type this adapter produces.
        if(viewType==VIEW_TYPES.Normal) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.nearbyitem, parent, false);
            holder = new ViewHolder(view,VIEW_TYPES.Normal);
        }else if(viewType==VIEW_TYPES.Footer){
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.cube_views_load_more_default_footer, parent,false);
            holder = new ViewHolder(view,VIEW_TYPES.Footer);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The listener field is read at click time, so a listener set after binding still receives
        // clicks; footer rows forward their clicks the same way.
        holder.mView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.onClick(holder);
            }
        });
        if(holder.viewType==VIEW_TYPES.Normal) {
            final PeopleNearModel comment = mValues.get(position);
            holder.mItem=comment;
            // The avatar is downloaded when UserManager.getWifi is false or Wi-Fi is connected;
            // otherwise the local head placeholder is set, so a recycled view does not keep
            // another person's picture.
            if(!UserManager.getWifi(context) || Util.isWiFiConnected(context))
                bitmapUtils.display(holder.icon,comment.getIconUrl());
            else
                holder.icon.setImageResource(R.mipmap.head);
            // An empty or null user name falls back to the login name.
            if(TextUtils.isEmpty(comment.getUserName())){
                holder.nikename.setText(comment.getLoginName());
            }else{
                holder.nikename.setText(comment.getUserName());
            }

        }else if(holder.viewType==VIEW_TYPES.Footer){
            holder.footertxt.setText(context.getResources().getString(R.string.loadmore));

        }
    }

    @Override
    public int getItemCount() {
        // With pageSize P, a list of P-1 items gives P-1 rows and no footer, while a list of P
        // items gives P+1 rows, the last one being the footer.
        int size;
        // a full page of 20 items means more may follow, so a footer row is appended
        if(mValues.size()<Urls.pageSize) {
            hasMore=false;
            size= mValues.size();
        }else{
            hasMore=true;
            size=mValues.size()+1;
        }

        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // Calls getItemCount first, so hasMore is fresh; with P items plus a footer, position P
        // gives P+1 == P+1 and becomes the footer.
        return (hasMore && (position+1 == getItemCount()))?VIEW_TYPES.Footer:VIEW_TYPES.Normal;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public View mView;
        public PeopleNearModel mItem;
        /**
         * Decides which child views were looked up: icon and nikename for Normal, footertxt for
         * Footer.
         */
        public int viewType;

        public CircleImageView icon;

        public TextView nikename,footertxt;


        public ViewHolder(View view,int viewType) {
            super(view);
            this.viewType=viewType;
            mView = view;
            if(viewType==VIEW_TYPES.Normal){
                icon=(CircleImageView)view.findViewById(R.id.img_head);
                nikename=(TextView)view.findViewById(R.id.nikename);
            }else if(viewType==VIEW_TYPES.Footer){
                footertxt=(TextView)view.findViewById(R.id.cube_views_load_more_default_footer_text_view);
            }

        }
        /**
         * footertxt is only looked up for footer holders, so call this only on a footer holder.
         */
        public void refreshFooter(String txt){
            footertxt.setText(txt);
        }
    }

    /**
     * Constants compared with the viewType that RecyclerView passes to onCreateViewHolder.
     */
    public class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
    }

}
