/*
 * Shows a points screen whose position 0 is a header with the total points and a percentile
 * sentence built from the point and percent strings. Every later position shows one PointModel
 * with its date, charge and label. getItemViewType and getItemCount both assume that single
 * header, so adapter position n maps to list index n-1 and the count is the list size plus one. An
 * empty list still shows the header.
 */
package founder.com.xm.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import founder.com.xm.R;
import founder.com.xm.entities.PointModel;

import java.util.List;

public class PointAdapter extends RecyclerView.Adapter<PointAdapter.ViewHolder> {
    /**
     * getItemViewType yields Header for position 0 and Normal for every other position.
     */
    public class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
    }

    private Context mContext;
    private List<PointModel> list;
    private String percent;
    private String point;

    public PointAdapter(Context context, List<PointModel> list, String percent, String point) {
        this.mContext = context;
        this.list = list;
        this.percent = percent;
        this.point = point;
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        public int viewType;
        public TextView num, discribe, time, charge, label;
        public View mView;

        /**
         * Header holders look up num and discribe, and all others look up time, charge and label;
         * the other set of fields stays null.
         */
        public ViewHolder(View itemView, int type) {
            super(itemView);
            viewType = type;
            mView = itemView;
            if (viewType == VIEW_TYPES.Header) {
                num = (TextView) mView.findViewById(R.id.point);
                discribe = (TextView) mView.findViewById(R.id.discribe);
            } else {
                time = (TextView) mView.findViewById(R.id.date);
                charge = (TextView) mView.findViewById(R.id.charge);
                label = (TextView) mView.findViewById(R.id.label);
            }
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        if (viewType == VIEW_TYPES.Normal) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_point, parent, false);
            holder = new ViewHolder(view, viewType);
        } else if (viewType == VIEW_TYPES.Header) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_point_head, parent, false);
            holder = new ViewHolder(view, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.viewType == VIEW_TYPES.Header) {
            // An empty or null point string shows 0 rather than a blank.
            if (!TextUtils.isEmpty(point)) {
                holder.num.setText(point);
            } else {
                holder.num.setText("0");
            }
            // percent is inserted as given, so it should carry its own percent sign, e.g. "85%"; a
            // missing value falls back to the 0% sentence.
            if (!TextUtils.isEmpty(percent)) {
                holder.discribe.setText("您的积分已击败" + percent + "的书友");
            } else {
                holder.discribe.setText("您的积分已击败0%的书友");
            }

        } else {
            // position 0 is the header row
            PointModel model = list.get(position - 1);
            holder.time.setText(model.getDate());
            holder.charge.setText(model.getCharge());
            // Labels longer than three characters are drawn in red_light, and shorter or empty
            // ones in black_lighter, e.g. a four-character label is red_light and a two-character
            // one black_lighter. Both branches set a color so a recycled row never keeps the
            // previous row's color.
            if(!TextUtils.isEmpty(model.getLabel())&&model.getLabel().length()>3){
                holder.label.setTextColor(mContext.getResources().getColor(R.color.red_light));
            }else{
                holder.label.setTextColor(mContext.getResources().getColor(R.color.black_lighter));
            }
            holder.label.setText(model.getLabel());
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 records give 6 rows.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPES.Header : VIEW_TYPES.Normal;
    }

}
