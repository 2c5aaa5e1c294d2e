/*
 * Sharing and sign-in stand-in written for this app (not the sharing vendor's code): the name of
 * the WeChat platform.
 */
package cn.sharesdk.wechat.friends;

/**
 * Unlike ShareSDK's Wechat, this is not a Platform, only the name.
 */
public class Wechat {
    public static final String NAME = "Wechat";
}
