package founder.com.xm.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * @desc 记录打开的Activity，退出程序时全部关闭
 */
public class SystemExit {
    // Weak references, so a closed screen is not kept alive by the list.
    private static final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    /**
     * Each call adds a new entry, even for an activity that is already listed; entries are removed
     * only by exit().
     */
    public static void addActivity(Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }

    /**
     * Finishes every activity added and still open (called by Util.ExitApp).
     */
    public static void exit() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared so that a later exit does not walk entries whose activities are already
        // finished.
        activities.clear();
    }
}
