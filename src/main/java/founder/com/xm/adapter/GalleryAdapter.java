/*
 * Feeds a RecyclerView with Relative entries, each shown as a cover image and book name from the
 * book_detail_item layout. onCreateViewHolder inflates a row and caches its two views.
 * onBindViewHolder loads the cover through BitmapUtils under the user's Wi-Fi-only setting and
 * passes row clicks, with the bound position, to the optional OnItemClickLitener.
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
import founder.com.xm.entities.Relative;
import founder.com.xm.util.BitmapHelp;
import founder.com.xm.util.UserManager;
import founder.com.xm.util.Util;
import founder.com.xm.wig.RoundImageView;

import java.util.List;

public class GalleryAdapter extends
		RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
	private LayoutInflater mInflater;
	private OnItemClickLitener mOnItemClickLitener;

	public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
		this.mOnItemClickLitener = mOnItemClickLitener;
	}

	/**
	 * The caller's list; getItemCount reads its size on each call.
	 */
	private List<Relative> mDatas;

	public GalleryAdapter(Context context, List<Relative> datas) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		mDatas = datas;
		bitmapUtils = BitmapHelp.getBitmapUtils(context);
	}

	@Override
	public int getItemCount() {
		return mDatas.size();
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		Relative c = mDatas.get(position);
		// With the Wi-Fi-only setting on, covers load only on Wi-Fi; otherwise the ImageView gets
		// the layout's empty cover back.
		if (UserManager.getWifi(context)) {
			if (Util.isWiFiConnected(context)) {
				bitmapUtils.display(viewHolder.mImg, c.getBookCoverPath());
			} else {
				viewHolder.mImg.setImageResource(R.mipmap.general__book_cover_view__empty_cover);
			}
		} else {
			bitmapUtils.display(viewHolder.mImg, c.getBookCoverPath());
		}

		viewHolder.mTxt.setText(c.getBookName());
		// The click listener is attached only if one is registered at bind time, so registering
		// later affects a row only after it is rebound. The position passed is the one captured at
		// bind time.
		if (mOnItemClickLitener != null) {
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mOnItemClickLitener.onItemClick(viewHolder.itemView,
							position);
				}
			});

		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

		View view = mInflater.inflate(R.layout.book_detail_item, viewGroup,
				false);
		ViewHolder viewHolder = new ViewHolder(view);
		viewHolder.mImg = (RoundImageView) view
				.findViewById(R.id.cover);
		viewHolder.mTxt = (TextView) view.findViewById(R.id.bookname);
		return viewHolder;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		RoundImageView mImg;
		TextView mTxt;

		public ViewHolder(View view) {
			super(view);

		}

	}

	public interface OnItemClickLitener {
		public void onItemClick(View view, int position);
	}

	/**
	 * Declared after use but assigned in the constructor, before any binding happens.
	 */
	private Context context;
	private BitmapUtils bitmapUtils;
}
