/*
 * Stores the last known latitude and longitude, and a third-party login token and name, as strings
 * in two private SharedPreferences files, user_location and other_login. Getters return a fresh
 * HashMap whose values are always Strings, and setters read the same keys back out of a map.
 */
package founder.com.xm.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class UserLocationManager {

	public static final String PREFERENCES_NAME = "user_location";
	public static final String PREFERENCES_LAT = "Latitude";
	public static final String PREFERENCES_LON = "Lontitude";
	public static final String OTHER_LOGIN = "other_login";
	public static final String LOGIN_NAME = "name";
	public static final String LOGIN_TOKEN = "token";



	public static Map<String, Object> getLocation(Context mContext) {
		Map<String, Object> localPoint = new HashMap<String, Object>();
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A key that was never saved comes back as an empty string, not null.
		localPoint.put(PREFERENCES_LAT, sp.getString(PREFERENCES_LAT, ""));
		localPoint.put(PREFERENCES_LON, sp.getString(PREFERENCES_LON, ""));
		return localPoint;
	}

	public static void setLocation(Context context, Map<String, Object> location) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The map must hold both keys with non-null values, since toString is called on each; each
		// key is written and committed separately.
		sp.edit().putString(PREFERENCES_LAT, location.get(PREFERENCES_LAT).toString()).commit();
		sp.edit().putString(PREFERENCES_LON, location.get(PREFERENCES_LON).toString()).commit();
	}

	public static Map<String, Object> getOtherInfo(Context mContext) {
		Map<String, Object> localPoint = new HashMap<String, Object>();
		SharedPreferences sp = mContext.getSharedPreferences(OTHER_LOGIN, Context.MODE_PRIVATE);
		localPoint.put(LOGIN_TOKEN, sp.getString(LOGIN_TOKEN, ""));
		localPoint.put(LOGIN_NAME, sp.getString(LOGIN_NAME, ""));
		return localPoint;
	}

	public static void setOtherInfo(Context context, Map<String, Object> info) {
		SharedPreferences sp = context.getSharedPreferences(OTHER_LOGIN, Context.MODE_PRIVATE);
		// Same rule as setLocation: both token and name must be present.
		sp.edit().putString(LOGIN_TOKEN, info.get(LOGIN_TOKEN).toString()).commit();
		sp.edit().putString(LOGIN_NAME, info.get(LOGIN_NAME).toString()).commit();
	}

	/**
	 * Clears only the user_location file; the other_login values stay.
	 */
	public static void clearinfo(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear(); // 清空数据
		editor.commit(); // 提交修改
	}

}
