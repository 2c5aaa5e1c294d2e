/*
 * Shows a fixed list of five recharge tiers in a RecyclerView. Each row holds an icon, a coin
 * amount and a bonus line, all taken from the same index of three in-code arrays.
 * onCreateViewHolder inflates a row and caches its three views in the holder. onBindViewHolder
 * fills those views by position and wires the row click to the optional listener set through
 * setOnClickListener.
 */
package founder.com.xm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import founder.com.xm.R;

public class UserRechargeRecyclerViewAdapter extends RecyclerView.Adapter<UserRechargeRecyclerViewAdapter.ViewHolder> {

    private Context context;
    /**
     * Built once in the constructor from the given context and reused for every row that is
     * inflated.
     */
    private LayoutInflater mInflater;
    /**
     * The three arrays are parallel by position: entry i of coins, bonuses and imgs describe the
     * same tier, so all three must keep the same length and order, because the item count comes
     * from coins alone.
     */
    private String[] coins = {"500吸墨币", "1000吸墨币", "2000吸墨币", "3000吸墨币", "5000吸墨币"};
    private String[] bonuses = {"", "加送10吸墨币", "加送20吸墨币", "加送30吸墨币", "加送50吸墨币"};
    private int[] imgs = {R.mipmap.recharge_5, R.mipmap.recharge_10, R.mipmap.recharge_20,
            R.mipmap.recharge_30, R.mipmap.recharge_50};
    private OnItemClickListener listener;

    public void setOnClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onClick(ViewHolder holder, int position);
    }

    public UserRechargeRecyclerViewAdapter(Context context) {
        super();
        this.context = context;
        mInflater = LayoutInflater.from(this.context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with false gives the row layout params from the RecyclerView without
        // attaching it, because RecyclerView adds the view itself.
        View view = mInflater.inflate(R.layout.adapter_recharge_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.ivImg = (ImageView) view.findViewById(R.id.iv_icon);
        holder.tvPrice = (TextView) view.findViewById(R.id.tv_price);
        holder.tvGive = (TextView) view.findViewById(R.id.tv_give);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.ivImg.setBackgroundResource(imgs[position]);
        holder.tvPrice.setText(coins[position]);
        holder.tvGive.setText(bonuses[position]);

        // Each bind sets a fresh click handler that captures the position as it was bound. The
        // listener field is read only when the click happens, so a listener set later still
        // applies, and a null listener makes the click do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(holder, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows coins, so imgs or bonuses being shorter would throw during binding.
        return coins.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivImg;
        public TextView tvPrice;
        public TextView tvGive;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
