/*
 * Stand-in for the QQ Connect SDK's user-info request (com.tencent.connect.UserInfo), which no
 * package registry serves. The sign-in is made on this device (see Tencent), so the profile is
 * made here too, from the session's openid: nickname "QQ用戶" plus the last four characters of
 * the openid, an avatar URL on a reserved example host (http://qq-avatar.example/{openid}/100; no
 * image is served there unless a test backend answers it) and an empty gender (the stand-in knows
 * none). Without a valid session the listener gets an error. Answers come asynchronously on the
 * main thread.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject response;
        if (token != null && token.isSessionValid()) {
            String openId = token.getOpenId();
            response = new JSONObject();
            try {
                response.put("ret", 0);
                response.put("nickname", "QQ用戶" + openId.substring(Math.max(0, openId.length() - 4)));
                response.put("gender", "");
                response.put("figureurl_qq_2", "http://qq-avatar.example/" + openId + "/100");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } else {
            response = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    listener.onComplete(response);
                } else {
                    listener.onError(new UiError(-1, "no valid QQ session", null));
                }
            }
        });
    }
}
