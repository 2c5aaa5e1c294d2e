/*
 * A RelativeLayout toolbar that inflates one of two layouts holding copy, share, search, note and
 * delete buttons, and forwards each tap to a single RMEpubContentToolListener. Every constructor
 * calls setup(0), so the buttons exist before any show or hide call. Calling setup again switches
 * layouts and rebinds the buttons. The listener is read at tap time, so it may be set before or
 * after setup.
 */
package rmkj.android.ggebook.reading.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import founder.com.xm.R;

public class RMWebContentViewTool extends RelativeLayout implements
		View.OnClickListener {

	/**
	 * One callback per toolbar button; each is called only while a listener is set.
	 */
	public interface RMEpubContentToolListener {
		void onCopy();

		void onShare();

		void onSearch();

		void onNote();

		void onDelete();
	}

	public RMEpubContentToolListener getListener() {
		return listener;
	}

	public void setListener(RMEpubContentToolListener listener) {
		this.listener = listener;
	}

	private RMEpubContentToolListener listener;

	public RMWebContentViewTool(Context context) {
		super(context);
		setup(0);
	}

	public RMWebContentViewTool(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(0);
	}

	public RMWebContentViewTool(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setup(0);
	}

	/**
	 * Stores the listener before setup runs; the other constructors leave it null until
	 * setListener is called.
	 */
	public RMWebContentViewTool(Context context, RMEpubContentToolListener l) {
		super(context);
		this.listener = l;
		setup(0);
	}

	private TextView tvCopy;
	private TextView tvShare;
	private TextView tvSearch;
	private TextView tvNote;
	private TextView tvDelete;

	private View contentView;
	private LinearLayout layout;

	/**
	 * Type 0 inflates reading_content_tool and type 1 reading_content_tool_top; any other type
	 * inflates nothing and re-adds the view from the previous call.
	 */
	public void setup(int type) {
		// Clears the old layout so that repeated calls leave only one content view attached.
		removeAllViews();
		switch (type) {
		case 0:
			contentView = LayoutInflater.from(getContext()).inflate(
					R.layout.reading_content_tool, null);
			break;
		case 1:
			contentView = LayoutInflater.from(getContext()).inflate(
					R.layout.reading_content_tool_top, null);
			break;
		default:
			break;
		}
		// The layout was inflated without a parent, so its size is set here and it fills this
		// view.
		addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Button fields are rebound to the newly inflated layout on each call, so earlier
		// references no longer point at displayed views.
		tvCopy = (TextView) contentView
				.findViewById(R.id.tv_reading_tool_copy);
		tvShare = (TextView) contentView
				.findViewById(R.id.tv_reading_tool_share);
		tvNote = (TextView) contentView
				.findViewById(R.id.tv_reading_tool_note);
		tvSearch = (TextView) contentView
				.findViewById(R.id.tv_reading_tool_search);
		tvDelete = (TextView) contentView
				.findViewById(R.id.tv_reading_tool_delete);
		layout = (LinearLayout) contentView
				.findViewById(R.id.reading_tool_layout);

		tvCopy.setOnClickListener(this);
		tvShare.setOnClickListener(this);
		tvSearch.setOnClickListener(this);
		tvNote.setOnClickListener(this);
		tvDelete.setOnClickListener(this);
	}

	/**
	 * Acts on the delete button of the latest setup; a later setup brings back whatever visibility
	 * the new layout declares.
	 */
	public void showDeleteView() {
		tvDelete.setVisibility(View.VISIBLE);
	}
	
	/**
	 * GONE takes the button out of the layout, so it also stops using space.
	 */
	public void hideDeleteView() {
		tvDelete.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_reading_tool_copy:
			if (listener != null) {
				listener.onCopy();
			}
			break;
		case R.id.tv_reading_tool_note:
			if (listener != null) {
				listener.onNote();
			}
			break;
		case R.id.tv_reading_tool_delete:
			if (listener != null) {
				listener.onDelete();
			}
			break;
		case R.id.tv_reading_tool_search:
			if (listener != null) {
				listener.onSearch();
			}
			break;

		case R.id.tv_reading_tool_share:
			if (listener != null) {
				listener.onShare();
			}
			break;

		default:
			break;
		}
	}
}
