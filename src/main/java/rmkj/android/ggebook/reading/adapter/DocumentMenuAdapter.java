/*
 * Binds MenuDirBean rows into RecyclerView rows built from the platform's one-line list layout,
 * moving each title right by a per-level step on top of the left padding the layout first gave it.
 * The holder keeps that first padding, so rebinding a recycled row does not stack indents. Clicks
 * reach whatever listener setOnClickListener last stored, which may be set after construction or
 * never.
 */
package rmkj.android.ggebook.reading.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import founder.com.xm.util.Util;

import java.util.List;

import rmkj.android.ggebook.reading.bean.MenuDirBean;

/**
 * Table of contents list of the reading menu: one row per MenuDirBean, indented by its level.
 * A tap reports the row's position together with the whole list.
 */
public class DocumentMenuAdapter extends RecyclerView.Adapter<DocumentMenuAdapter.ViewHolder> {

	public interface OnItemClickListener {
		void onClick(View view, int position, List<MenuDirBean> lists);
	}

	/**
	 * Indent step per level in dp; a level-2 row passes 32 to Util.dpToPx.
	 */
	private static final int INDENT_DP = 16;

	private Context context;
	private List<MenuDirBean> lists;
	private OnItemClickListener listener;

	public DocumentMenuAdapter(Context context, List<MenuDirBean> lists) {
		super();
		this.context = context;
		this.lists = lists;
	}

	public void setOnClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, viewGroup, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		MenuDirBean bean = lists.get(position);
		holder.title.setText(bean.getTitle());
		// Level 0 keeps the layout's own padding; each deeper level adds one indent step.
		int indent = Util.dpToPx(context, bean.getLevel() * INDENT_DP);
		// Starts from basePadding rather than getPaddingLeft, because a recycled holder still
		// carries the previous row's indent and adding to it would grow on every rebind.
		holder.title.setPadding(holder.basePadding + indent, holder.title.getPaddingTop(),
				holder.title.getPaddingRight(), holder.title.getPaddingBottom());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time, so a row moved since binding reports where it
				// is now; NO_POSITION, given while a row is pending removal, is dropped.
				int pos = holder.getAdapterPosition();
				if (listener != null && pos != RecyclerView.NO_POSITION) {
					listener.onClick(v, pos, lists);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty instead of failing.
		return lists == null ? 0 : lists.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		TextView title;
		int basePadding;

		public ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(android.R.id.text1);
			// Captured once at creation, before any indent is added.
			basePadding = title.getPaddingLeft();
		}
	}
}
