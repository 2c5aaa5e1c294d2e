/*
 * Sharing and sign-in stand-in written for this app (not the sharing vendor's code). The sharing
 * and sign-in service is not rebuilt: a platform is never authorised, and asking it to authorise
 * or to fetch the user reaches no network and reports onError to the listener (on the main
 * looper).
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;

    Platform() {
    }

    /**
     * Always false: nothing signs in here.
     */
    public boolean isAuthValid() {
        return false;
    }

    /**
     * No account is kept, so there is nothing to remove.
     */
    public void removeAccount() {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Kept for the callers; there is no single sign-on to switch.
     */
    public void SSOSetting(boolean disable) {
    }

    public void authorize() {
        reportNotAvailable(ACTION_AUTHORIZING);
    }

    public void showUser(String account) {
        reportNotAvailable(ACTION_USER_INFOR);
    }

    private void reportNotAvailable(final int action) {
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onError(Platform.this, action, new Throwable(ShareSDK.NOT_AVAILABLE));
            }
        });
    }
}
