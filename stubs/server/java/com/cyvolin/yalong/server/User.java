package com.cyvolin.yalong.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An account of the backend replacement. Accounts made by QQ or WeChat login have no phone until
 * they are bound (/user/bind1 merges them into the phone account, /user/bind2 gives them a phone
 * and a password). Other state kept per user (carts, orders, ...) lives in the classes that need it,
 * keyed by id.
 */
public class User {
    public final int id;
    public String phone;
    /** Lower-case hex MD5 of the password, as the app sends it; null when none was set. */
    public String password;
    public String nickname;
    public String image = "";
    /** 0 female, 1 male, 2 unknown, as /login2 sends it. */
    public int gender = 2;
    public String qqOpenid;
    /** The WeChat identity /login2 derives from WeChat's code. */
    public String wechatOpenid;
    /** A frozen account is refused at every login. */
    public boolean frozen;
    /** The token of the latest login; a request with any other token answers 400. */
    public String token;
    public String registrationId;
    public double rebateValue;
    public int newRebateCard;

    public User(int id) {
        this.id = id;
    }

    /** The user object the login answers carry and the app stores as userInfo.user. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("sysUsername", phone != null ? phone : "qq" + id);
        o.put("phoneNumber", phone != null ? phone : JSONObject.NULL);
        o.put("nickname", nickname != null ? nickname : "");
        o.put("image", image != null ? image : "");
        o.put("gender", gender);
        return o;
    }
}
