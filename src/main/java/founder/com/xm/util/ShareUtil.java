/*
 * Wraps ShareSDK to show the one-key share dialog, build fixed share sentences and start
 * third-party login via Sina Weibo, QQ or Wechat. Each entry point calls ShareSDK.initSDK first.
 * The custom button in the first showShare calls the static listener, so setListener must run
 * before that button is pressed. The login methods cast the context to PlatformActionListener, so
 * the caller must implement it.
 */
package founder.com.xm.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import founder.com.xm.R;

public class ShareUtil {

	public static final int AUTH_SINA = 0;
	public static final int AUTH_QQ = 1;
	public static final int AUTH_WEIXIN = 2;
	/**
	 * This field is static, so the last listener passed to setListener serves every share dialog.
	 */
	private static ShareToFListener listener;

	public static void showShare(Context context, String shareText, String path, boolean isShareComment, String bookurl) {
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();

		// The custom button is added only when not sharing a comment.
		if (!isShareComment) {
			oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_share),
					BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_share), "吸墨书友圈",
					new View.OnClickListener() {
						public void onClick(View v) {
							listener.sharetoF();
						}
					});
		}

		// 关闭sso授权
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.setTitle("分享");
		oks.setTitleUrl("http://sharesdk.cn");
		// Text over 130 chars is cut: a 200-char text becomes its first 130 chars plus "...", 133
		// in all, while text of exactly 130 chars stays unchanged.
		oks.setText(shareText.length() > 130 ? (shareText.substring(0, 130) + "...") : shareText);
		// An empty or null book link falls back to a fixed default link.
		if (!TextUtils.isEmpty(bookurl)) {
			oks.setUrl(bookurl);
		} else {
			oks.setUrl("http://203.0.113.20/111/index.jhtml?app=1");
		}
		if (!TextUtils.isEmpty(path)) {
			oks.setImagePath(path);
		}
		oks.show(context);
	}

	/**
	 * Unlike the first overload, this one hides QQ from the platform list, adds no custom button
	 * and reports the outcome to ShareListener.
	 */
	public static void showShare(Context context, String shareText, String path, String bookurl) {
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		oks.addHiddenPlatform(QQ.NAME);
		// 关闭sso授权
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.setTitle("分享");
		oks.setText(shareText.length() > 130 ? (shareText.substring(0, 130) + "...") : shareText);
		if (!TextUtils.isEmpty(bookurl)) {
			oks.setUrl(bookurl);
		} else {
			oks.setUrl("http://203.0.113.20/111/index.jhtml?app=1");
		}
		if (!TextUtils.isEmpty(path)) {
			oks.setImagePath(path);
		}
		oks.setCallback(new ShareListener());
		oks.show(context);
	}

	public static String getShareContentForBookDetailBean(String bookName) {
		String shareContent = "我在#吸墨#看到一本很精彩的电子书《" + bookName + "》期待与您分享.";
		return shareContent;
	}

	public static String getShareContentForAllChipBean(String chipName) {
		String content = "我在#吸墨#发现了一个不错的众筹项目《" + chipName + "》期待您的参与.";
		return content;
	}

	public static String getShareContent(String bookName) {
		String shareContent = "我在 吸墨 看到一本很精彩的电子书《" + bookName + "》期待与您分享.";
		return shareContent;
	}

	/**
	 * Types other than the three AUTH constants leave platform null, so nothing happens. Any
	 * still-valid authorization is removed first, forcing a fresh login, and showUser(null) then
	 * fetches the user's own profile.
	 */
	public static void AuthLogin(Context context, int type) {
		ShareSDK.initSDK(context);
		Platform platform = null;
		switch (type) {
		case AUTH_SINA:
			platform = ShareSDK.getPlatform(SinaWeibo.NAME);
			break;
		case AUTH_QQ:
			platform = ShareSDK.getPlatform(QQ.NAME);
			break;
		case AUTH_WEIXIN:
			platform = ShareSDK.getPlatform(Wechat.NAME);
			break;
		}
		if (platform != null) {
			if (platform.isAuthValid()) {
				platform.removeAccount();
			}
			platform.setPlatformActionListener((PlatformActionListener) context);
			platform.SSOSetting(true);
			platform.showUser(null);

		}
	}

	/**
	 * Uses the same platform choice and reset as AuthLogin, but only authorizes, without
	 * requesting profile data.
	 */
	public static void Auth(Context context, int type) {
		ShareSDK.initSDK(context);
		Platform platform = null;
		switch (type) {
		case AUTH_SINA:
			platform = ShareSDK.getPlatform(SinaWeibo.NAME);
			break;
		case AUTH_QQ:
			platform = ShareSDK.getPlatform(QQ.NAME);
			break;
		case AUTH_WEIXIN:
			platform = ShareSDK.getPlatform(Wechat.NAME);
			break;
		}
		if (platform != null) {
			if (platform.isAuthValid()) {
				platform.removeAccount();
			}
			platform.setPlatformActionListener((PlatformActionListener) context);
			platform.authorize();
		}
	}
	
	public interface ShareToFListener {
		public void sharetoF();
	}
	
	public static void setListener(ShareToFListener mlistener) {
		listener = mlistener;
	}
}
