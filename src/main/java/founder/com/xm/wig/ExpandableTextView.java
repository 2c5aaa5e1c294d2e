/*
 * setText and each tap on the switch set relayout and request a layout. Only the measure pass that
 * follows does the real work. It first measures with unlimited lines to get the full line count,
 * then clamps the text to COLLAPSED_LINES when collapsed, shows the switch, and measures again.
 * Every other measure pass goes straight to LinearLayout and keeps the previous line limit and
 * switch visibility. The collapsed state carries over to new text.
 */
package founder.com.xm.wig;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Long text shown in a few lines with a "展开"/"收起" switch under it; the switch shows only when
 * the text needs more lines. Uses the first TextView child of the layout (or makes one) for the
 * text and the next child (or makes one) as the switch.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private static final int COLLAPSED_LINES = 4;

    private TextView textView;
    private TextView toggleView;
    private boolean collapsed = true;
    private boolean relayout;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    /**
     * Runs from both onFinishInflate and setText; the early return makes it run only once. Only
     * TextView children count. For example, with children ImageView, TextView A and TextView B, A
     * holds the text and B becomes the switch.
     */
    private void findViews() {
        if (textView != null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (textView == null) {
                if (child instanceof TextView) {
                    textView = (TextView) child;
                }
            } else if (toggleView == null && child instanceof TextView) {
                toggleView = (TextView) child;
            }
        }
        if (textView == null) {
            textView = new TextView(getContext());
            addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (toggleView == null) {
            toggleView = new TextView(getContext());
            toggleView.setTextColor(Color.GRAY);
            toggleView.setGravity(Gravity.END);
            addView(toggleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        toggleView.setOnClickListener(this);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setText(CharSequence text) {
        findViews();
        relayout = true;
        textView.setText(text);
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        collapsed = !collapsed;
        relayout = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // textView is null only when neither inflation nor setText has run yet.
        if (!relayout || textView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        relayout = false;
        toggleView.setVisibility(GONE);
        // The limit is lifted before measuring so that getLineCount returns the full count. A
        // collapsed state left over from before would otherwise cap it at 4.
        textView.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For example, text of 4 lines shows in full with no switch. Text of 5 lines shows 4 lines
        // plus "展开" while collapsed, and all 5 lines plus "收起" when expanded.
        if (textView.getLineCount() <= COLLAPSED_LINES) {
            return;
        }
        if (collapsed) {
            textView.setMaxLines(COLLAPSED_LINES);
        }
        toggleView.setText(collapsed ? "展开" : "收起");
        toggleView.setVisibility(VISIBLE);
        // A second pass is needed because the line limit and the switch's visibility changed after
        // the first one.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
