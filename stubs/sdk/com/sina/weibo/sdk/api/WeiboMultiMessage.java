/*
 * Stand-in for the old Weibo SDK's share message (com.sina.weibo.sdk.api), which no package
 * registry serves in this API. The app fills in its text and image parts.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
