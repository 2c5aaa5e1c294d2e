/*
 * addHeaderView and addFooterView wrap each view in a FullWidthLayout and keep it in order.
 * setAdapter wraps the given adapter in a HeaderFooterAdapter, which lays out grid positions as
 * header rows, then item rows padded out to whole rows, then footer rows. itemPosition maps a grid
 * position back to the wrapped adapter. getView hands out a header or footer at the first column
 * of its row and a RowFiller in every other non-item cell. columns() sets the row width for all of
 * this math. Adding a header or footer, or changing the column count, notifies the wrapper so the
 * grid counts its cells again.
 */
package founder.com.xm.wig;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header and footer views that span the whole width, above and below the items.
 * Add them before setAdapter. Each header or footer takes one row: the first cell holds it at
 * the grid's full width and the other cells of the row are empty; the last item row is filled
 * up with empty cells so the footers start on a row of their own.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private List<View> headers = new ArrayList<View>();
    private List<View> footers = new ArrayList<View>();
    private int requestedColumns;
    private HeaderFooterAdapter wrapper;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHeaderView(View v) {
        headers.add(wrapFullWidth(v));
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    public void addFooterView(View v) {
        footers.add(wrapFullWidth(v));
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    private View wrapFullWidth(View v) {
        FullWidthLayout container = new FullWidthLayout(getContext());
        // The view keeps its own height from its layout params, or wrap-content when it has none.
        // Its width always fills the container.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        container.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                lp != null ? lp.height : FrameLayout.LayoutParams.WRAP_CONTENT));
        return container;
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Also called from GridView's constructor, before this class's fields are set.
        requestedColumns = numColumns;
        // requestedColumns is stored before the super call because the grid's notify can run
        // columns() right after it.
        super.setNumColumns(numColumns);
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    /**
     * Values of zero or below, such as GridView's AUTO_FIT (-1), fall back to the number of
     * columns the grid has worked out. Before any layout that number can be 0, and then 1 is used.
     */
    private int columns() {
        if (requestedColumns > 0) {
            return requestedColumns;
        }
        return getNumColumns() > 0 ? getNumColumns() : 1;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter clears the wrapper, so later header and footer additions send no
        // notification.
        wrapper = adapter == null ? null : new HeaderFooterAdapter(adapter);
        super.setAdapter(wrapper);
    }

    /** A header or footer cell, measured at the grid's full inner width. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Before the grid has been measured, this width is 0 or below, and the spec the grid
            // passed is kept as it is.
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                    - GridViewWithHeaderAndFooter.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** An empty cell as tall as the cell before it in its row. */
    private static class RowFiller extends View {
        RowFiller(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Copies the height of the grid child just before it, which is the cell to its left,
            // so the empty cells match the row's height. If the filler is the grid's first child,
            // its height is 0.
            int height = 0;
            if (getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) getParent();
                int index = parent.indexOfChild(this);
                if (index > 0) {
                    height = parent.getChildAt(index - 1).getMeasuredHeight();
                }
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    private class HeaderFooterAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderFooterAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int itemCells() {
            int count = adapter.getCount();
            int cols = columns();
            // Rounds the item count up to whole rows. For example, 7 items in 3 columns give (7 +
            // 2) / 3 × 3 = 9 cells, two of them empty.
            return (count + cols - 1) / cols * cols;
        }

        @Override
        public int getCount() {
            // For example, 1 header, 1 footer, 3 columns and 7 items give 2 × 3 + 9 = 15 cells.
            return (headers.size() + footers.size()) * columns() + itemCells();
        }

        /** The position in the wrapped adapter, or -1 for a header, footer or filler cell. */
        private int itemPosition(int position) {
            // With 1 header in 3 columns, position 3 maps to item 0. Position 10 gives p = 7,
            // which is not below the 7 items, so it is a filler.
            int p = position - headers.size() * columns();
            return p >= 0 && p < adapter.getCount() ? p : -1;
        }

        @Override
        public Object getItem(int position) {
            int p = itemPosition(position);
            return p < 0 ? null : adapter.getItem(p);
        }

        @Override
        public long getItemId(int position) {
            int p = itemPosition(position);
            return p < 0 ? -1 : adapter.getItemId(p);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int p = itemPosition(position);
            // Header, footer and filler cells use IGNORE_ITEM_VIEW_TYPE. They are kept out of view
            // recycling and leave the wrapped adapter's view type count unchanged.
            return p < 0 ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(p);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Must be false because header, footer and filler cells are disabled through
            // isEnabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int p = itemPosition(position);
            return p >= 0 && adapter.isEnabled(p);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int p = itemPosition(position);
            if (p >= 0) {
                return adapter.getView(p, convertView, parent);
            }
            int cols = columns();
            int headerCells = headers.size() * cols;
            // Continuing the example of 1 header, 1 footer, 3 columns and 7 items: position 0 is
            // header 0. Positions 1, 2 and 10 to 14 are not items, so only position 12 (12 − 3 − 9
            // = 0) is at column 0 past the items, and it becomes footer 0. Positions 1, 2, 10, 11,
            // 13 and 14 become fillers.
            if (position % cols == 0) {
                if (position < headerCells) {
                    return headers.get(position / cols);
                }
                int footerCell = position - headerCells - itemCells();
                if (footerCell >= 0) {
                    return footers.get(footerCell / cols);
                }
            }
            // A new filler is made on every call, because ignored view types are never handed back
            // as convertView.
            return new RowFiller(parent.getContext());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // The observer is registered on both adapters, so the grid hears about changes in the
            // wrapped adapter as well as the wrapper's own notifications.
            super.registerDataSetObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
