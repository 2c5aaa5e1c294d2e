package founder.com.xm.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * @desc 常用工具：提示、网络状态、输入校验、时间与类型文字
 */
public class Util {

    /**
     * A "1" followed by exactly ten digits, 11 in all; a "+86" prefix, spaces or dashes make it
     * fail.
     */
    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
    private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final long EXIT_INTERVAL = 2000;
    /**
     * 0 means no first press is waiting.
     */
    private static long lastBackTime;

    /**
     * Shows a short toast; async callbacks may pass a null context after the screen has gone,
     * and then nothing is shown.
     */
    public static void showToast(Context context, String msg) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWiFiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 手机号：11位数字，以1开头
     */
    public static boolean mobileNumVerify(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /**
     * 邮箱地址格式
     */
    public static boolean mailAddressVerify(String mail) {
        return mail != null && MAIL.matcher(mail).matches();
    }

    /**
     * 密码：6-16个字符
     */
    public static boolean passWordVerify(String password) {
        // Counts UTF-16 chars, so any character is allowed and only the length is checked.
        return password != null && password.length() >= 6 && password.length() <= 16;
    }

    /**
     * Label shown after the author; callers style its last 4 characters, so every label has
     * exactly 4. Type "1" is the serial (image and text) book read as a web page.
     */
    public static String getBookTypeLabel(String bookType) {
        // null and any value other than "1" give the ebook label.
        if ("1".equals(bookType)) {
            return "图文连载";
        }
        return "电子书籍";
    }

    /**
     * Extension of a file path or URL with its dot (".epub"), or "" when it has none.
     */
    public static String getExt(String path) {
        if (path == null) {
            return "";
        }
        // The query is cut off first, so "a.epub?v=1.2" gives ".epub" and not ".2".
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int dot = path.lastIndexOf('.');
        // A dot in a folder name, as in "/dir.v2/file", is not taken as an extension.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot);
    }

    /**
     * Whole days from today to endTime ("yyyy-MM-dd", later characters ignored); "0" when the
     * date can't be read.
     */
    public static String getBetweenDay(String endTime) {
        if (endTime == null || endTime.length() < 10) {
            return "0";
        }
        // A new formatter on each call, since SimpleDateFormat keeps state and cannot be shared
        // across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            Date end = format.parse(endTime.substring(0, 10));
            // Today is formatted and parsed again so that it falls at midnight, like end; a date
            // two days ahead gives "2" and a past date a negative number.
            Date today = format.parse(format.format(new Date()));
            // Rounded, so that a daylight-saving hour does not cut a day off.
            long days = Math.round((end.getTime() - today.getTime()) / 86400000.0);
            return String.valueOf(days);
        } catch (ParseException e) {
            return "0";
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" for a time in milliseconds.
     */
    public static String timeFormatForS(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }

    /**
     * The current time as "yyyy-MM-dd HH:mm".
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    /**
     * The first back press asks for a second one; a second press within two seconds closes
     * every activity kept by SystemExit and this one.
     */
    public static void ExitApp(Activity activity) {
        long now = System.currentTimeMillis();
        // Presses 1.5 s apart exit; presses 2.5 s apart only show the toast again.
        if (lastBackTime == 0 || now - lastBackTime > EXIT_INTERVAL) {
            lastBackTime = now;
            showToast(activity, "再按一次退出程序");
        } else {
            // Reset so that, while the process lives on, the next back press asks again.
            lastBackTime = 0;
            SystemExit.exit();
            activity.finish();
        }
    }

    public static int dpToPx(Context context, int dp) {
        // At density 2.75, 10 dp is 27.5 px, rounded to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
