/*
 * Paints a red badge over the normal image after ImageView has drawn. A flag taken from a View
 * visibility constant decides whether the badge appears.
 */
package founder.com.xm.wig;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView with a red dot at its top right corner, shown by setRedVisibility(0) and hidden
 * by any other value (hidden at first).
 */
public class RedTipImagView extends ImageView {

    private boolean showRed;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RedTipImagView(Context context) {
        super(context);
    }

    public RedTipImagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedTipImagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRedVisibility(int visibility) {
        // Only View.VISIBLE shows the dot; INVISIBLE and GONE both hide it, and invalidate makes
        // onDraw run again.
        showRed = visibility == View.VISIBLE;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showRed) {
            // The dot scales with the shorter side: a 96x64 view gets radius 8, and centring it
            // one radius in from the right and top keeps it touching both edges.
            float radius = Math.min(getWidth(), getHeight()) / 8f;
            paint.setColor(Color.RED);
            canvas.drawCircle(getWidth() - radius, radius, radius, paint);
        }
    }
}
