/*
 * Shows the time in 24-hour form, formatted at construction, on attach, and, while attached, on
 * each minute tick, clock change or time-zone change. The registered flag pairs every register
 * with one unregister across repeated attach and detach cycles.
 */
package rmkj.android.ggebook.reading.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Clock shown in the reader's header: the current time as "HH:mm", refreshed on every system
 * minute tick while the view is attached to a window.
 */
public class RMDigitalClock extends TextView {

	private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};
	private boolean registered = false;

	public RMDigitalClock(Context context) {
		super(context);
		updateTime();
	}

	public RMDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateTime();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!registered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
			getContext().registerReceiver(tickReceiver, filter);
			registered = true;
		}
		// Reformats on attach, since ticks missed while detached left the text stale.
		updateTime();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (registered) {
			// Without this the receiver stays registered with the context after the view leaves
			// the window.
			getContext().unregisterReceiver(tickReceiver);
			registered = false;
		}
	}

	private void updateTime() {
		setText(DateFormat.format("HH:mm", Calendar.getInstance()));
	}
}
