/*
 * Sharing and sign-in stand-in written for this app (not the sharing vendor's code): the name of
 * the QQ platform.
 */
package cn.sharesdk.tencent.qq;

/**
 * Unlike ShareSDK's QQ, this is not a Platform, only the name.
 */
public class QQ {
    public static final String NAME = "QQ";
}
