/*
 * Stand-in for the old Weibo SDK's share result callback (com.sina.weibo.sdk.share), which no
 * package registry serves in this API. The app's share activities implement it.
 */
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareFail();

    void onWbShareCancel();
}
