/*
 * Stand-in for the QQ Connect SDK's entry point (com.tencent.tauth.Tencent), which no package
 * registry serves. There is no QQ app to hand the user to, so sign-in and share are answered here:
 * - login makes the session on this device: the openid is made once per install and kept in the
 *   SharedPreferences file "qq_standin"; each login gets a new access token valid for 90 days. The
 *   listener gets the JSONObject the app parses (ret, openid, access_token, expires_in).
 * - shareToQQ records the share in the log and completes with {"ret":0}; nothing is sent.
 * Both answer asynchronously on the main thread, as the app would hear back after returning from
 * QQ. If the app's onActivityResult runs first, onActivityResultData hands the waiting result to
 * the listener it is given instead; either way it is delivered once. logout drops the session
 * and any undelivered result.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

public class Tencent {
    private static final String TAG = "Tencent";
    private static final String PREFS = "qq_standin";
    private static final String KEY_OPENID = "openid";
    /** Lifetime of an access token, in seconds (90 days). */
    private static final String EXPIRES_IN = "7776000";

    /** The result a return from QQ would carry, until it is handed to a listener. */
    private static Object pendingResponse;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return handOn(listener);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        String openId = installOpenId(activity);
        String accessToken = newHexId();
        token.setOpenId(openId);
        token.setAccessToken(accessToken, EXPIRES_IN);
        Log.i(TAG, "login " + scope + " openid " + openId);

        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", accessToken);
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        completeLater(listener, response);
    }

    public void logout(Context context) {
        token.setAccessToken(null, null);
        token.setOpenId(null);
        pendingResponse = null;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.i(TAG, "shareToQQ " + params.getString("title") + " " + params.getString("targetUrl"));
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        completeLater(listener, response);
    }

    private static void completeLater(final IUiListener listener, Object response) {
        pendingResponse = response;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handOn(listener);
            }
        });
    }

    private static boolean handOn(IUiListener listener) {
        Object response = pendingResponse;
        if (response == null || listener == null) {
            return false;
        }
        pendingResponse = null;
        listener.onComplete(response);
        return true;
    }

    /** The openid of this install: made on the first sign-in and kept from then on. */
    private static String installOpenId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String openId = prefs.getString(KEY_OPENID, null);
        if (openId == null) {
            openId = newHexId();
            prefs.edit().putString(KEY_OPENID, openId).commit();
        }
        return openId;
    }

    private static String newHexId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }
}
