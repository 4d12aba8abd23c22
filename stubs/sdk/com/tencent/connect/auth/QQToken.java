/*
 * Stand-in for the QQ Connect SDK's session token (com.tencent.connect.auth), which no package
 * registry serves. It holds the openid, access token and expiry of one sign-in made by the
 * Tencent stand-in.
 */
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private String openId;
    private String accessToken;
    private long expiresAt;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** expiresIn is the lifetime in seconds, as a decimal string. */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        try {
            expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
        } catch (NumberFormatException e) {
            expiresAt = 0;
        }
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
    }
}
