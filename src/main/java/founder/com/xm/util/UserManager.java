/*
 * Keeps the signed-in user's in-memory profile in the static currentUserInfo and persists login
 * details, third-party login fields and app settings in the default SharedPreferences file. Each
 * setter commits a single key right away, and each getter reads it back with its own default: null
 * for the string login fields, true for shelf mode, false for the Wi-Fi flag. isLogin looks only
 * at the in-memory user id, never at the stored one. saveLogin ties the two sides together by
 * copying from or clearing persisted fields.
 */
package founder.com.xm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import founder.com.xm.entities.UserInfo;

public class UserManager {

	/**
	 * One instance is shared by the whole app, and saveLogin(true) reads from it.
	 */
	public static UserInfo currentUserInfo = new UserInfo();

	private static final String KEY_USERNAME = "account";
	private static final String KEY_PASSWORD = "password";
	private static final String USER_ID = "userid";
	private static final String OTHER_TOKEN = "token";
	private static final String OTHER_LOGINNAME = "loginname";
	private static final String OTHER_NICK = "nick";
	private static final String OTHER_ICONURL = "iconurl";

	private static final String IS_WIFI = "iswifi";

	private static final String ACTIVITY = "guide";
	private static final String MESSAGE = "message";

	private static final String SHELFBOOKMODE = "shelfmode";

	/**
	 * Logged in means a non-empty user id; null and "" both count as logged out.
	 */
	public static boolean isLogin() {
		return !TextUtils.isEmpty(currentUserInfo.getUserId());
	}

	/**
	 * Falls back to the account name when the nickname is null or empty.
	 */
	public static String getNickName() {
		if (!TextUtils.isEmpty(currentUserInfo.getUserNick())) {
			return currentUserInfo.getUserNick();
		}
		return currentUserInfo.getUserAccount();
	}

	public static void saveMode(Context context, boolean mode) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SHELFBOOKMODE, mode).commit();
	}

	public static boolean getMode(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when shelf mode has never been saved.
		return sp.getBoolean(SHELFBOOKMODE, true);
	}

	/**
	 * Guided class names are kept as one string joined by '|'. Example: stored "|Main|Shelf"
	 * splits into "", "Main" and "Shelf", so "shelf" matches case-insensitively and returns true.
	 * The leading empty piece never matches because empty names are rejected up front.
	 */
	public static boolean activityIsGuided(Context context, String classNamestr) {
		boolean result = false;
		if (context == null || classNamestr == null || "".equalsIgnoreCase(classNamestr)) {
			return result;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String acti = sharedPreferences.getString(ACTIVITY, "");
		String[] activities = acti.split("\\|");
		for (String classNameisguide : activities) {
			if (classNamestr.equalsIgnoreCase(classNameisguide))
				return true;
		}
		return result;
	}

	/**
	 * Appends "|" and the name on every call without checking for it, so the string can repeat a
	 * name, and lookups still work. Example: "" then "Main" gives "|Main".
	 */
	public static void setIsGuided(Context context, String classNamestr) {
		if (context == null || classNamestr == null || "".equalsIgnoreCase(classNamestr)) {
			return;
		}
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String acti = sharedPreferences.getString(ACTIVITY, "");
		StringBuilder activity = new StringBuilder(acti);
		activity.append("|").append(classNamestr);

		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ACTIVITY, activity.toString())
				.commit();
	}

	public static void saveUserID(Context context, String userID) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(USER_ID, userID).commit();
	}

	public static String getUserID(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Null means never saved; after saveLogin(false) it is "" instead.
		String value = sp.getString(USER_ID, null);
		return value;
	}

	public static void saveAccount(Context context, String username) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(KEY_USERNAME, username).commit();
	}

	public static String getAccount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String value = sp.getString(KEY_USERNAME, null);
		return value;
	}

	public static void savePassword(Context context, String password) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(KEY_PASSWORD, password).commit();
	}

	public static String getPassword(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String value = sp.getString(KEY_PASSWORD, null);
		return value;
	}

	/**
	 * With true, copies account, password and user id from currentUserInfo to storage. With false,
	 * writes "" to those three and to the four third-party fields rather than removing keys, and
	 * blanks the in-memory icon URL; other in-memory fields are left as they are.
	 */
	public static void saveLogin(Context context, boolean save) {
		if (save) {
			saveAccount(context, currentUserInfo.getUserAccount());
			savePassword(context, currentUserInfo.getUserPassWord());
			saveUserID(context, currentUserInfo.getUserId());
		} else {
			saveAccount(context, "");
			savePassword(context, "");
			saveUserID(context, "");
			currentUserInfo.setIconUrl("");
			setOtherIconUrl(context, "");
			setOtherLoginName(context, "");
			setOtherNick(context, "");
			setOtherToken(context, "");
		}
	}

	/**
	 * The third-party login fields share the default file with the account keys, under their own
	 * key names.
	 */
	public static void setOtherToken(Context context, String token) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(OTHER_TOKEN, token).commit();
	}

	public static String getOtherToken(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String value = sp.getString(OTHER_TOKEN, null);
		return value;
	}

	public static void setOtherLoginName(Context context, String loginname) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(OTHER_LOGINNAME, loginname).commit();
	}

	public static String getOtherLoginName(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String value = sp.getString(OTHER_LOGINNAME, null);
		return value;
	}

	public static void setOtherNick(Context context, String nick) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(OTHER_NICK, nick).commit();
	}

	public static String getOtherNick(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String value = sp.getString(OTHER_NICK, null);
		return value;
	}

	public static void setOtherIconUrl(Context context, String iconurl) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putString(OTHER_ICONURL, iconurl).commit();
	}

	public static String getOtherIconUrl(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String value = sp.getString(OTHER_ICONURL, null);
		return value;
	}

	public static void setWifi(Context context, boolean iswifi) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(IS_WIFI, iswifi).commit();
	}

	public static boolean getWifi(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false when never set.
		return sp.getBoolean(IS_WIFI, false);
	}

	public static void setMessage(Context context, String message) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// 以传入的键写入0
		sp.edit().putString(message, "0").commit();
	}

	/**
	 * Reads the fixed key "message", defaulting to "0"; setMessage writes under whatever key it is
	 * given, so the two meet only when that key is "message".
	 */
	public static String getMessage(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(MESSAGE, "0");
	}
}
