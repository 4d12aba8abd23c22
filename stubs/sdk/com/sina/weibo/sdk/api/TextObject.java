/*
 * Stand-in for the old Weibo SDK's text part of a share (com.sina.weibo.sdk.api), which no package
 * registry serves in this API.
 */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
