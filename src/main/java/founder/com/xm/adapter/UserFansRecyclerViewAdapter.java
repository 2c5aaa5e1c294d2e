/*
 * Shows a fans list or a follow list, chosen by isfans, as rows with an avatar and a nickname,
 * plus a load-more footer when the list fills a page. In the signed-in user's own follow list, a
 * long press reveals a delete icon that unfollows the person. A long press sets the item's
 * isDelete flag and the shared editMode field, and the next tap on a row clears that row's flag
 * instead of opening it. Confirming in AlertDeleteFragment runs toggleFocus, which sends the
 * relation change, removes the row, lowers the current user's attention count, and drops the
 * footer once the list falls below a page.
 */
package founder.com.xm.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import founder.com.xm.R;
import founder.com.xm.entities.OtherUserInfo;
import founder.com.xm.fragment.AlertDeleteFragment;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.JsonParser;
import founder.com.xm.util.Urls;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFansRecyclerViewAdapter
        extends RecyclerView.Adapter<UserFansRecyclerViewAdapter.ViewHolder> {

    /**
     * Shared with the caller; toggleFocus removes entries from it directly.
     */
    private final List<OtherUserInfo> mValues;
    private Context context;
    /**
     * Written by getItemCount; toggleFocus reads it to know whether a footer row is showing.
     */
    private boolean hasMore;
    private boolean isOther;
    private String loginname;
    private BitmapUtils bitmapUtils;
    /**
     * Used to show the delete confirmation dialog.
     */
    private FragmentManager fragmentManager;
    private boolean isfans;//true,粉丝列表，false,关注列表；

    public interface OnItemClickListener {
        void onClick(ViewHolder holder);
    }
    private OnItemClickListener listener;

    public void setOnClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    public UserFansRecyclerViewAdapter(List<OtherUserInfo> items, Context context, boolean isOther, String loginname, boolean isFans,FragmentManager fm) {
        mValues = items;
        this.context=context;
        this.isOther=isOther;
        this.loginname=loginname;
        this.isfans=isFans;
        this.fragmentManager=fm;
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        if(viewType==VIEW_TYPES.Normal) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fansandfoucusitem, parent, false);
            holder = new ViewHolder(view,viewType);
        }else if(viewType==VIEW_TYPES.Footer){
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.cube_views_load_more_default_footer, parent, false);
            holder = new ViewHolder(view,viewType);
        }
        return holder;
    }
    /**
     * One flag for the whole adapter, not one per row: any long press sets it, and the next tap on
     * any normal row clears it.
     */
    private boolean editMode;
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        if(holder.viewType==VIEW_TYPES.Normal) {
            final OtherUserInfo otherUserInfo = mValues.get(position);
            holder.mItem=otherUserInfo;
            // In edit mode a tap only clears the tapped item's flag and rebinds that item at its
            // current adapter position; the listener gets the tap only outside edit mode.
            holder.mView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if(editMode){
                        otherUserInfo.setIsDelete(false);
                        notifyItemChanged(holder.getAdapterPosition());
                        editMode=false;
                    }else{
                        if(listener!=null)
                            listener.onClick(holder);
                    }
                }
            });
            // Avatars load only when UserManager.getWifi is false or Wi-Fi is connected; otherwise
            // the head placeholder replaces any picture left from a recycled row.
            if(!UserManager.getWifi(context) || Util.isWiFiConnected(context))
                bitmapUtils.display(holder.icon,otherUserInfo.getAvatar());
            else
                holder.icon.setImageResource(R.mipmap.head);
            // The nickname is shown first, and the user name is used when the nickname is empty.
            if(TextUtils.isEmpty(otherUserInfo.getUserNick())){
                holder.nikename.setText(otherUserInfo.getUserName());
            }else
                holder.nikename.setText(otherUserInfo.getUserNick());
            // isDelete lives on the model, so the delete icon survives scrolling and rebinding
            // until the flag is cleared.
            if(otherUserInfo.isDelete()) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDeleteFragment df = new AlertDeleteFragment();
                        df.setDelegate(new AlertDeleteFragment.ClickDelegate() {
                            @Override
                            public void sure(){
                                // The position is read when the user confirms, not when the row
                                // was bound, so earlier removals do not point it at the wrong row.
                                toggleFocus(otherUserInfo,holder.getAdapterPosition());
                            }

                            @Override
                            public void cancel() {

                            }
                        });
                        df.show(fragmentManager,null);
                    }
                });
            }else{
                holder.delete.setVisibility(View.GONE);
            }
            // The long press is wired only for one's own follow list, not for another user's list
            // or a fans list. isOther and isfans are fixed per adapter, so recycled rows stay
            // consistent.
            if(!isOther && !isfans){
                holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        otherUserInfo.setIsDelete(true);
                        notifyItemChanged(holder.getAdapterPosition());
                        editMode=true;
                        return true;
                    }
                });
            }

        }else if(holder.viewType==VIEW_TYPES.Footer){
            // The footer forwards taps to the same listener, which can check viewType to load the
            // next page.
            holder.footertxt.setText(context.getResources().getString(R.string.loadmore));
            holder.mView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if(listener!=null)
                        listener.onClick(holder);
                }
            });

        }
    }

    private void toggleFocus(final OtherUserInfo ou, final int pos){
        // Without a network, nothing is sent and a toast is shown.
        if (!Util.isNetworkAvailable(context)) {
            Util.showToast(context, "网络不可用");
            return;
        }
        // clickUser is the adapter's loginname and mainUser is the listed person's user name.
        String url= "http://203.0.113.150/api_public/19.modifyrelation.php?&clickUser="+loginname+"&mainUser="+ou.getUserName();
        HttpUtils http = new HttpUtils();
        // A cache expiry of zero keeps a repeated GET from being answered from the xUtils cache.
        http.configCurrentHttpCacheExpiry(0L);
        http.send(HttpRequest.HttpMethod.GET, url,new RequestCallBack<String>(){
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject job=(JSONObject)JsonParser.checkError(responseInfo.result);
                    // A null result means the server reported an error; the toast shows
                    // JsonParser.errorMsg and the row stays in the list.
                    if(job==null){
                        Util.showToast(context,JsonParser.errorMsg);
                        return;
                    }
                    if(job.has("msg")){
                        Util.showToast(context,job.getString("msg"));
                    }
                    // The entry is removed by object and then notified at pos; the list and the
                    // notification must agree, or RecyclerView's idea of the rows goes out of
                    // step.
                    mValues.remove(ou);
                    notifyItemRemoved(pos);
                    //更新用户信息
                    int i=Integer.parseInt(UserManager.currentUserInfo.getAttention());
                    if(i>0)
                        UserManager.currentUserInfo.setAttention(String.valueOf(i-1));
                    // This drops the footer too. With pageSize P, a full page of P rows plus a
                    // footer at P becomes P-1 rows, and the footer then sits at P-1, which is
                    // mValues.size().
                    if(hasMore && mValues.size()<Urls.pageSize)
                        notifyItemRemoved(mValues.size());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Request failures show the data_error string and leave the list unchanged.
                Util.showToast(context, context.getResources().getString(R.string.data_error));
            }
        });

    }

    @Override
    public int getItemCount() {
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
        // Calls getItemCount first, so hasMore matches the current list before the last position
        // is tagged.
        return (hasMore && (position+1 == getItemCount()))?VIEW_TYPES.Footer:VIEW_TYPES.Normal;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public View mView;
        public OtherUserInfo mItem;
        public int viewType;

        public CircleImageView icon;
        public ImageView delete;

        public TextView nikename,footertxt;


        /**
         * Normal holders find icon, delete and nikename, while footer holders find only footertxt,
         * so refreshFooter works only on a footer holder.
         */
        public ViewHolder(View view,int viewType) {
            super(view);
            this.viewType=viewType;
            mView = view;
            if(viewType==VIEW_TYPES.Normal){
                icon=(CircleImageView)view.findViewById(R.id.img_head);
                delete=(ImageView) view.findViewById(R.id.deleteview);
                nikename=(TextView)view.findViewById(R.id.nikename);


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
