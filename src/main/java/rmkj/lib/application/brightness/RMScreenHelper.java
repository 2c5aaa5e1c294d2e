/*
 * Reads and writes the system screen-off timeout, in milliseconds, through Settings.System.
 */
package rmkj.lib.application.brightness;

import android.content.Context;
import android.provider.Settings;

public class RMScreenHelper {
	public static int getScreenOffTime(Context context) {
		int screenOffTime = 0;
		try {
			screenOffTime = android.provider.Settings.System.getInt(
					context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returns 0 when the setting can't be read, because any exception is caught and printed.
		return screenOffTime;
	}

	public static void setScreenOffTime(Context context, int screenOffTime) {
		// Writing needs the WRITE_SETTINGS permission; any exception here reaches the caller.
		android.provider.Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, screenOffTime);
	}

}
