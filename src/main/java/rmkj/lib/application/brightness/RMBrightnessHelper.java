package rmkj.lib.application.brightness;

import android.content.Context;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class RMBrightnessHelper {

	/**
	 * The system screen brightness, 0 to 255 (255 when the setting can't be read).
	 */
	public static int getScreenBrightness(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
	}

	/**
	 * Sets the brightness of this window only (0 to 255); the system setting is left as it is.
	 */
	public static void setScreenBrightness(int brightness, Window window) {
		if (window == null) {
			return;
		}
		WindowManager.LayoutParams lp = window.getAttributes();
		// The window takes 0 to 1. Input is clamped to 1..255 first, so the window is never set to
		// 0, the darkest. 128 gives about 0.502; 0 or less gives 1/255; 300 gives 1.0.
		lp.screenBrightness = Math.max(1, Math.min(brightness, 255)) / 255f;
		window.setAttributes(lp);
	}
}
