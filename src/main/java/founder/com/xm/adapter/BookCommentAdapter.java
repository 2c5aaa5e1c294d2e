/*
 * Feeds a list view with book comments, one row per CommentEntity showing avatar, display name,
 * date, star rating, text and praise count. Tapping the avatar opens another user's page. Rows are
 * recycled through a ViewHolder stored as the view's tag, so getView looks up child views only
 * when it inflates a new row, then refills every field on each call.
 */
package founder.com.xm.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import founder.com.xm.R;
import founder.com.xm.activity.OtherUCActivity;
import founder.com.xm.entities.CommentEntity;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BookCommentAdapter extends BaseAdapter{
    /**
     * The constructor replaces this list with the caller's, keeping that reference, so later
     * changes the caller makes to it are what getCount and getView read.
     */
    private List<CommentEntity> list = new ArrayList<CommentEntity>();
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * When false, comment text is capped at three lines. The flag is fixed for the adapter's life,
     * so every recycled row already carries the same cap and nothing has to undo it.
     */
    private boolean isList;
    public class ViewHolder{
        public CircleImageView headicon;
        public TextView nick;
        public TextView time;
        public TextView content;
        public TextView praise;
        public RatingBar cratingBar;
    }
    private BitmapUtils bitmapUtils;

    public BookCommentAdapter(Context context,List<CommentEntity> list,boolean isList) {
        this.isList = isList;
        mContext = context;
        this.list = list;
        mInflater = LayoutInflater.from(mContext);
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.adapter_book_commit, parent, false);
            holder = new ViewHolder();
            holder.headicon = (CircleImageView) convertView.findViewById(R.id.img_head);
            holder.nick = (TextView) convertView.findViewById(R.id.tv_nick);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.praise = (TextView) convertView.findViewById(R.id.tv_praise);
            holder.cratingBar = (RatingBar) convertView.findViewById(R.id.cratingBar);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (!isList) {
            holder.content.setMaxLines(3);
        }
        final CommentEntity comment = list.get(position);
        // 获取头像
        if (!UserManager.getWifi(mContext) || Util.isWiFiConnected(mContext)) {
            // Avatars load only when the Wi-Fi-only setting is off or Wi-Fi is connected.
            // Otherwise the default head image is set, which also replaces a picture a recycled
            // row still holds.
            bitmapUtils.display(holder.headicon,  comment.getAvatar());
        } else {
            holder.headicon.setImageResource(R.mipmap.head);
        }
        // A null or empty nickname falls back to the login name.
        if(!TextUtils.isEmpty(comment.getUserNick())){
            holder.nick.setText(comment.getUserNick());
        } else {
            holder.nick.setText(comment.getLoginName());
        }
        String time = comment.getTime();
        // Only the first ten characters are kept, so a 19-character value shows its first ten.
        // Null, empty or values of ten characters or fewer pass through unchanged.
        if(!TextUtils.isEmpty(time) && time.length() > 10) {
            time = time.substring(0, 10);
        }
        holder.time.setText(time);
        // A missing star value shows zero stars; otherwise the string is parsed as a float.
        holder.cratingBar.setRating(TextUtils.isEmpty(comment.getStar()) ? 0 : Float.valueOf(comment.getStar()));
        holder.content.setText(comment.getContent());
        holder.praise.setText(comment.getSmileNum());
        holder.headicon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String loginName = comment.getLoginName();
                // The profile opens for an empty login name or any name other than the signed-in
                // account's, so tapping one's own avatar does nothing.
                if (TextUtils.isEmpty(loginName) || !loginName.equals(UserManager.getAccount(mContext))) {
                    Intent otherIntent = new Intent(mContext,OtherUCActivity.class);
                    otherIntent.putExtra("name", loginName);
                    mContext.startActivity(otherIntent);
                }
            }
        });
        return convertView;
    }

}
