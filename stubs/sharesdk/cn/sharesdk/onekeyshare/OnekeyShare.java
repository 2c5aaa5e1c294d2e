/*
 * Sharing and sign-in stand-in written for this app (not the sharing vendor's code). show()
 * opens an AlertDialog listing the platforms (less the hidden ones) and the app's own entry set
 * with setCustomerLogo; choosing that entry calls its OnClickListener. The sharing service is not
 * there: choosing a platform sends nothing and reports onError to the callback, if one was set.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class OnekeyShare {
    private static final String[] PLATFORMS = {SinaWeibo.NAME, Wechat.NAME, QQ.NAME};
    private static final String[] LABELS = {"新浪微博", "微信", "QQ"};

    private final Set<String> hidden = new HashSet<String>();
    private String customerLabel;
    private View.OnClickListener customerListener;
    private PlatformActionListener callback;
    /** The dialog's title. */
    private String title;

    /**
     * The app's own entry, listed after the platforms; the logos are not shown in this list.
     */
    public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label,
                                View.OnClickListener listener) {
        customerLabel = label;
        customerListener = listener;
    }

    public void addHiddenPlatform(String platform) {
        hidden.add(platform);
    }

    /**
     * The list is always a dialog here.
     */
    public void setDialogMode() {
    }

    /**
     * There is no single sign-on here.
     */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The share content (this one, the text, the link and the image) is not kept: nothing is sent.
     */
    public void setTitleUrl(String titleUrl) {
    }

    public void setText(String text) {
    }

    public void setUrl(String url) {
    }

    public void setImagePath(String imagePath) {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        final List<String> names = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < PLATFORMS.length; i++) {
            if (!hidden.contains(PLATFORMS[i])) {
                names.add(PLATFORMS[i]);
                labels.add(LABELS[i]);
            }
        }
        if (customerListener != null) {
            labels.add(customerLabel);
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= names.size()) {
                            customerListener.onClick(((AlertDialog) dialog).getListView());
                        } else if (callback != null) {
                            Platform platform = ShareSDK.getPlatform(names.get(which));
                            callback.onError(platform, Platform.ACTION_SHARE,
                                    new Throwable("sharing service not available"));
                        }
                    }
                })
                .show();
    }
}
