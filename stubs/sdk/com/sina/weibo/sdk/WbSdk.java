/*
 * Stand-in for the old (4.x-style) Weibo SDK entry point (com.sina.weibo.sdk.WbSdk): no package
 * registry serves that API (the one published today is the newer IWBAPI one, without WbSdk). It
 * keeps the app's AuthInfo so that WbShareHandler.registerApp can tell whether it was installed.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
    private static AuthInfo authInfo;

    private WbSdk() {
    }

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    public static AuthInfo getAuthInfo() {
        return authInfo;
    }
}
