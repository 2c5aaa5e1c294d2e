package rmkj.lib.read.util;

import android.util.Log;

/**
 * Error log of the reading library; the tag is the simple class name of the object passed.
 */
public class LogUtil {
	public static boolean DEBUG = true;

	public static void e(Object tag, String msg) {
		Log.e(tagOf(tag), String.valueOf(msg));
	}

	/**
	 * A String is the tag itself and a Class gives its own name. Anonymous classes have an empty
	 * simple name and give their full name.
	 */
	private static String tagOf(Object tag) {
		if (tag == null) {
			return "rmkj";
		}
		if (tag instanceof String) {
			return (String) tag;
		}
		Class<?> c = tag instanceof Class ? (Class<?>) tag : tag.getClass();
		String name = c.getSimpleName();
		return name.length() == 0 ? c.getName() : name;
	}
}
