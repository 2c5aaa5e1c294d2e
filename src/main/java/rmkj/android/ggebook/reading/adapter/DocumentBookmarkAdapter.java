/*
 * Lists the open book's bookmarks in a RecyclerView, one row per mark showing its content,
 * creation date and spine number. The list is taken once, at construction, from the read
 * controller's global database manager, and this adapter holds it. A row's delete button removes
 * the entry from that list and from storage, then redraws. A tap elsewhere on the row is passed to
 * a listener set through setOnClickListener, with the row's position and the whole list; if no
 * listener is set, the tap does nothing.
 */
package rmkj.android.ggebook.reading.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import founder.com.xm.R;
import founder.com.xm.util.UserManager;

import java.util.List;

import rmkj.lib.read.RMReadController;
import rmkj.lib.read.db.RMReadingManager;
import rmkj.lib.read.db.RMReadingMark;

public class DocumentBookmarkAdapter extends RecyclerView.Adapter<DocumentBookmarkAdapter.ViewHolder> {

	/**
	 * Callback for row taps. It receives the adapter's own list, so the receiver sees any
	 * deletions already made.
	 */
	public interface OnItemClickListener {
		public abstract void onClick(int position, List<RMReadingMark> markList);
	}

	private OnItemClickListener listener;

	public void setOnClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}


	RMReadingManager dbManager;
	Context context;
	List<RMReadingMark> markList = null;

	/**
	 * Deletion uses a manager built here for the given book key and the current user's id, while
	 * the marks are read from the manager in the read controller's global data.
	 * UserManager.currentUserInfo must be set before construction.
	 */
	public DocumentBookmarkAdapter(Context context, String bookKey) {
		super();
		this.context = context;
		this.dbManager = new RMReadingManager(context, bookKey,
				UserManager.currentUserInfo.getUserId());
		markList = RMReadController.GLOBAL_DATA.dbManager.getMarks();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.reading_menu_mark_item, viewGroup, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {

		final RMReadingMark mark = this.markList.get(position);


		holder.content.setText(mark.content);
		holder.date.setText(mark.createDate);
		// The page column shows the spine index, not a page inside the spine.
		holder.page.setText(String.valueOf(mark.spine));

		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The entry is removed from the in-memory list first, then from storage by mark
				// id. notifyDataSetChanged rebinds every row, so the remaining rows get click
				// handlers carrying their new positions.
				markList.remove(position);
				dbManager.deleteMark(mark.id);
				notifyDataSetChanged();

                Toast.makeText(context, "删除书签成功", Toast.LENGTH_SHORT).show();


			}
		});
		holder.mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(position, markList);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return markList.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		public View mView;

		public TextView content;
		public TextView page;
		public TextView date;
		public ImageButton delete;

		public ViewHolder(View itemView) {
			super(itemView);
			this.mView = itemView;
			content = (TextView) mView.findViewById(R.id.menu_mark_tv_content);
			date = (TextView) mView.findViewById(R.id.menu_mark_tv_createdate);
			delete = (ImageButton) mView.findViewById(R.id.remove);
			page = (TextView) mView.findViewById(R.id.page);

		}

	}
}
