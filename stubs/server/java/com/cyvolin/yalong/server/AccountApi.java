package com.cyvolin.yalong.server;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Accounts: SMS codes, registration, login by SMS code, password, QQ or WeChat, binding a phone
 * to a QQ or WeChat account, password reset and the user-centre counters. The result codes are
 * the ones each screen tells apart (LoginActivity, Register, BindPhone, ForgetPassword).
 */
final class AccountApi {
    private static final String PHONE = "1[0-9]{10}";

    private AccountApi() {
    }

    static void register(BackendServer s) {
        // The code is kept per phone and type (login, register, resetpw, bind) and written to the
        // log instead of being texted; tests read it with BackendServer.lastCode.
        s.on("POST", "/code", req -> {
            String phone = req.str("phoneNum");
            String type = req.str("type");
            if (phone == null || !phone.matches(PHONE) || type == null || type.isEmpty()) {
                return BackendServer.result(1, "手機號碼格式錯誤");
            }
            String code = req.state().newCode(phone, type);
            System.out.println("[backend] SMS code for " + phone + " (" + type + "): " + code);
            return BackendServer.result(0, "驗證碼已發送");
        });

        // LoginActivity: 1 unknown phone, 2 frozen, anything else "phone or code wrong".
        s.on("POST", "/login3", req -> {
            ShopState st = req.state();
            String phone = req.str("phoneNum");
            User u = st.userByPhone(phone);
            if (u == null) {
                return BackendServer.result(1, "手機號碼未註冊");
            }
            if (u.frozen) {
                return BackendServer.result(2, "該賬號已被凍結，24小時後自動解凍");
            }
            if (!st.takeCode(phone, "login", req.str("code"))) {
                return BackendServer.result(3, "手機號碼或驗證碼錯誤");
            }
            return loggedIn(st, u);
        });

        // Password login (phoneNum, password = MD5 hex of the password): 1 unknown phone,
        // 2 frozen, 3 wrong password.
        s.on("POST", "/login", req -> {
            ShopState st = req.state();
            User u = st.userByPhone(req.str("phoneNum"));
            if (u == null) {
                return BackendServer.result(1, "手機號碼未註冊");
            }
            if (u.frozen) {
                return BackendServer.result(2, "該賬號已被凍結，24小時後自動解凍");
            }
            String password = req.str("password");
            if (u.password == null || password == null || !u.password.equalsIgnoreCase(password)) {
                return BackendServer.result(3, "手機號碼或密碼錯誤");
            }
            return loggedIn(st, u);
        });

        // QQ login (openid) and WeChat login (type=wechat with the code WeChat handed the app;
        // standing in for WeChat's sign-in server, the same code always gives the same WeChat
        // openid). The app reads user and token before it looks at result, so every answer
        // carries both. A new openid makes an account without phone (the app then opens
        // BindPhone); 5 is a frozen account, 1 a failed login.
        s.on("POST", "/login2", req -> {
            ShopState st = req.state();
            boolean wechat = "wechat".equals(req.str("type"));
            String openid = req.str("openid");
            if (wechat) {
                String code = req.str("code");
                openid = code == null || code.isEmpty() ? null
                        : UUID.nameUUIDFromBytes(("wechat " + code).getBytes(StandardCharsets.UTF_8)).toString();
            }
            if (openid == null || openid.isEmpty()) {
                return BackendServer.result(1, "登錄失敗").put("user", new JSONObject()).put("token", "");
            }
            User u = wechat ? userByWechat(st, openid) : st.userByQq(openid);
            if (u == null) {
                u = st.newUser();
                u.qqOpenid = wechat ? null : openid;
                u.wechatOpenid = wechat ? openid : null;
                u.nickname = req.str("nickname") != null ? req.str("nickname") : (wechat ? "微信用戶" : "QQ用戶") + u.id;
                u.image = req.str("image") != null ? req.str("image") : "";
                u.gender = req.intParam("gender", 2);
            }
            if (u.frozen) {
                return BackendServer.result(5, "該賬號已被凍結，24小時後自動解凍").put("user", u.toJson()).put("token", "");
            }
            return loggedIn(st, u);
        });

        // BindPhone "已有账户": the QQ or WeChat account (userId) joins the existing phone account,
        // which is logged in. 1 failed, 2 phone not registered, 3 wrong code, 5 frozen.
        s.on("POST", "/user/bind1", req -> {
            ShopState st = req.state();
            User qq = req.userById();
            if (qq == null || qq.qqOpenid == null && qq.wechatOpenid == null) {
                return BackendServer.result(1, "綁定失敗");
            }
            String phone = req.str("phoneNum");
            User target = st.userByPhone(phone);
            if (target == null) {
                return BackendServer.result(2, "手機號碼未注冊");
            }
            if (target.frozen) {
                return BackendServer.result(5, "該賬戶已凍結");
            }
            if (!st.takeCode(phone, "bind", req.str("code"))) {
                return BackendServer.result(3, "驗證碼錯誤");
            }
            if (target != qq) {
                target.qqOpenid = qq.qqOpenid != null ? qq.qqOpenid : target.qqOpenid;
                target.wechatOpenid = qq.wechatOpenid != null ? qq.wechatOpenid : target.wechatOpenid;
                if (target.image.isEmpty()) {
                    target.image = qq.image;
                }
                if (qq.phone == null) {
                    st.removeUser(qq);
                }
            }
            return loggedIn(st, target);
        });

        // BindPhone "未注册": the QQ account gets the phone and a password and is logged in.
        // 1 failed, 2 phone already registered, 3 wrong code.
        s.on("POST", "/user/bind2", req -> {
            ShopState st = req.state();
            User qq = req.userById();
            String password = req.str("password");
            if (qq == null || qq.phone != null || password == null || password.isEmpty()) {
                return BackendServer.result(1, "綁定失敗");
            }
            String phone = req.str("phoneNum");
            if (st.userByPhone(phone) != null) {
                return BackendServer.result(2, "手機號碼已注冊");
            }
            if (phone == null || !phone.matches(PHONE) || !st.takeCode(phone, "bind", req.str("code"))) {
                return BackendServer.result(3, "驗證碼錯誤");
            }
            qq.phone = phone;
            qq.password = password.toLowerCase();
            return loggedIn(st, qq);
        });

        // Register: 2 phone registered, 3 wrong code, 4 bad phone, 1 shows msg.
        s.on("PUT", "/register", req -> {
            ShopState st = req.state();
            String phone = req.str("phoneNum");
            String password = req.str("password");
            if (phone == null || !phone.matches(PHONE)) {
                return BackendServer.result(4, "手機號碼格式錯誤");
            }
            if (st.userByPhone(phone) != null) {
                return BackendServer.result(2, "該手機號已注冊");
            }
            if (!st.takeCode(phone, "register", req.str("code"))) {
                return BackendServer.result(3, "驗證碼錯誤");
            }
            if (password == null || password.isEmpty()) {
                return BackendServer.result(1, "請設置密碼");
            }
            User u = st.newUser();
            u.phone = phone;
            u.password = password.toLowerCase();
            u.nickname = phone.substring(0, 3) + "****" + phone.substring(7);
            return loggedIn(st, u);
        });

        // ForgetPassword reads msg on every answer: 1 failed, 2 not registered, 3 wrong code,
        // 4 bad phone, 5 frozen.
        s.on("POST", "/resetpwd", req -> {
            ShopState st = req.state();
            String phone = req.str("phoneNum");
            String password = req.str("password");
            if (phone == null || !phone.matches(PHONE)) {
                return BackendServer.result(4, "手機號碼格式錯誤");
            }
            User u = st.userByPhone(phone);
            if (u == null) {
                return BackendServer.result(2, "該帳號未註冊");
            }
            if (u.frozen) {
                return BackendServer.result(5, "該賬戶已凍結");
            }
            if (!st.takeCode(phone, "resetpw", req.str("code"))) {
                return BackendServer.result(3, "驗證碼錯誤");
            }
            if (password == null || password.isEmpty()) {
                return BackendServer.result(1, "修改密碼失敗");
            }
            u.password = password.toLowerCase();
            return BackendServer.result(0, "密碼修改成功");
        });

        // UserFragment's counters. The order, message and other parts add theirs through
        // BackendServer.onUserData; until then they are 0.
        s.on("GET", "/user/data", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            JSONObject data = new JSONObject()
                    .put("nickname", u.nickname)
                    .put("image", u.image)
                    .put("toPickUpOrders", 0)
                    .put("toPay", 0)
                    .put("toShip", 0)
                    .put("toSign", 0)
                    .put("storeToPay", 0)
                    .put("toCommit", 0)
                    .put("msgCount", 0)
                    .put("rebateValue", u.rebateValue)
                    .put("newRebateCard", u.newRebateCard);
            s.fillUserData(u, data);
            return BackendServer.ok().put("data", data);
        });
    }

    private static User userByWechat(ShopState st, String openid) {
        for (User u : st.users()) {
            if (openid.equals(u.wechatOpenid)) {
                return u;
            }
        }
        return null;
    }

    /** A new session for u: {result 0, user, token}. */
    private static JSONObject loggedIn(ShopState st, User u) throws Exception {
        String token = st.login(u);
        return BackendServer.ok().put("user", u.toJson()).put("token", token);
    }
}
