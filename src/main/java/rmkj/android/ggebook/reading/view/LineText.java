package rmkj.android.ggebook.reading.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that rules a line under each line of its text, like note paper.
 */
public class LineText extends TextView {

	private final Paint linePaint = new Paint();

	public LineText(Context context) {
		super(context);
		init();
	}

	public LineText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LineText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.LTGRAY);
		linePaint.setStrokeWidth(1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This is 0 before the text is laid out, so no rules are drawn then.
		int count = getLineCount();
		int left = getPaddingLeft();
		// Rules span only the content width, between the left and right padding.
		int right = getWidth() - getPaddingRight();
		for (int i = 0; i < count; i++) {
			// getLineBounds gives the baseline of line i; the rule sits just under it.
			int baseline = getLineBounds(i, null) + 2;
			canvas.drawLine(left, baseline, right, baseline, linePaint);
		}
		// Called after the rules, so the text is painted over them.
		super.onDraw(canvas);
	}
}
