package rmkj.android.ggebook.reading.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rmkj.lib.read.search.RMSearchSesultItem;

/**
 * Search hits of the open book, appended batch by batch as the searcher reports each chapter.
 * getItem returns the RMSearchSesultItem itself.
 */
public class DocumentSearchAdapter extends BaseAdapter {

	private Context context;
	private List<RMSearchSesultItem> items = new ArrayList<RMSearchSesultItem>();

	public DocumentSearchAdapter(Context context) {
		this.context = context;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Hits accumulate across calls until clear(). A null batch adds nothing but still refreshes
	 * the list.
	 */
	public void append(List<RMSearchSesultItem> array) {
		if (array != null) {
			items.addAll(array);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they don't stay with a hit across clear and append.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is. Both texts are set on every call, so an old hit never
		// shows through.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		RMSearchSesultItem item = items.get(position);
		TextView title = (TextView) convertView.findViewById(android.R.id.text1);
		TextView detail = (TextView) convertView.findViewById(android.R.id.text2);
		// The text around the hit, then where it is.
		title.setText(item.content);
		// Chapter and hit are shown one-based: the first hit of the first chapter reads "1 - 1".
		detail.setText("第" + (item.spineIndex + 1) + "章 - 第" + (item.indexInSpine + 1) + "处");
		return convertView;
	}
}
