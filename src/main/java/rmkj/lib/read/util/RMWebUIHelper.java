/*
 * Reads the screen height in pixels from the context's display metrics.
 */
package rmkj.lib.read.util;

import android.content.Context;

public class RMWebUIHelper {

	/** Screen height in pixels. */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
