/*
 * Sharing and sign-in stand-in written for this app (not the sharing vendor's code): hands out
 * the platforms by name. The service itself is not there.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    static final String NOT_AVAILABLE = "sharing service not available";

    /**
     * Nothing to set up.
     */
    public static void initSDK(Context context) {
    }

    /**
     * The name is ignored here, unlike ShareSDK.
     */
    public static Platform getPlatform(String name) {
        return new Platform();
    }
}
