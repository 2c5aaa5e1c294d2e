/*
 * Sharing and sign-in stand-in written for this app (not the sharing vendor's code): the callback
 * a Platform or the share dialog reports to.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
