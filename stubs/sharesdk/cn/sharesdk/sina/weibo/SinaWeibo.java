/*
 * Sharing and sign-in stand-in written for this app (not the sharing vendor's code): the name of
 * the Sina Weibo platform.
 */
package cn.sharesdk.sina.weibo;

/**
 * Unlike ShareSDK's SinaWeibo, this is not a Platform, only the name.
 */
public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
