/*
 * Runs a countdown that reschedules itself on the view's message queue. start saves the text and
 * disables the button, the tick runnable counts down once a second, and detaching cancels it and
 * restores the button.
 */
package founder.com.xm.wig;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The "get code" button: start() disables it for 60 seconds and counts down on its text, then
 * gives back its own text.
 */
public class TimeButton extends Button {

    private static final int SECONDS = 60;

    private CharSequence normalText;
    private int left;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Starting from 60, the 60th tick brings left to 0, so the saved text comes back about
            // 60 seconds after start.
            left--;
            if (left > 0) {
                setText(left + "秒后重新获取");
                postDelayed(this, 1000);
            } else {
                setText(normalText);
                setEnabled(true);
            }
        }
    };

    public TimeButton(Context context) {
        super(context);
    }

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        // A countdown that is already running is left alone, so repeated taps neither restart it
        // nor overwrite the saved text with countdown text.
        if (left > 0) {
            return;
        }
        normalText = getText();
        left = SECONDS;
        setEnabled(false);
        setText(left + "秒后重新获取");
        postDelayed(tick, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        if (left > 0) {
            left = 0;
            setText(normalText);
            setEnabled(true);
        }
        super.onDetachedFromWindow();
    }
}
