/*
 * Drives the account screens end to end against the test server. Each test creates server users
 * through account, starts a screen, and types and clicks as a user would. It then checks both the
 * screen (the error hint, toasts, the next started activity) and what is left in the server's
 * users and in the userInfo and qqInfo preferences. Server answers arrive after the click, so
 * checks on them go through waitFor. Hints checked with a plain assertEquals come from the
 * screen's own input checks, made before any request. A user stored under userInfo counts as
 * logged in, so tests blank it before logging in again.
 */
package com.cyvolin.yalong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.ui.BindPhone;
import com.cyvolin.yalong.ui.ForgetPassword;
import com.cyvolin.yalong.ui.Forget_success;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.LoginCommon;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.Register;
import com.cyvolin.yalong.ui.UserAgreement;
import com.cyvolin.yalong.utils.MD5Util;
import com.cyvolin.yalong.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * SMS login, password login, QQ login, WeChat login, bind a phone, register,
 * reset the password, the user agreement; each from the user tab's 登錄/注冊.
 */
public class AccountTest extends AppTest {
    /** A server account with this phone and password. */
    User account(String phone, String password) {
        // The new user is filled while the server's lock is held, so code that locks server to
        // read its state never sees the user half set.
        synchronized (server) {
            User u = server.state().newUser();
            u.phone = phone;
            // The server keeps MD5 hashes, which the later password asserts compare against.
            u.password = MD5Util.MD5(password);
            // substring(7) of an 11-digit phone is its last four digits: 13800000001 gives 用戶0001.
            u.nickname = "用戶" + phone.substring(7);
            return u;
        }
    }

    /** The user tab's 登錄/注冊, which opens LoginActivity with whichClass PersonageMessage. */
    LoginActivity openLogin() {
        ManageFragment main = startApp("user");
        click(main, "登錄/注冊");
        return next(main, LoginActivity.class);
    }

    static String hint(Activity a) {
        // The text counts only while the hint box is visible; otherwise the result is empty. An
        // expected empty hint therefore means none is shown.
        return a.findViewById(R.id.log_err_hint).getVisibility() == View.VISIBLE
                ? ((TextView) a.findViewById(R.id.err_con)).getText().toString() : "";
    }

    String code(String phone, String type) {
        // Codes are kept per phone and purpose (login, bind, register, resetpw), and one exists
        // only after the app's request has reached the server.
        waitFor("the SMS code", () -> server.lastCode(phone, type) != null);
        return server.lastCode(phone, type);
    }

    SharedPreferences userInfo() {
        return app().getSharedPreferences("userInfo", 0);
    }

    JSONObject storedUser() throws Exception {
        // Returns once a non-empty user string is stored, so tests that blank it first wait for
        // the new login.
        waitFor("a stored login", () -> !userInfo().getString("user", "").isEmpty());
        return new JSONObject(userInfo().getString("user", ""));
    }

    @Test
    public void logInWithSmsCode() throws Exception {
        User u = account("13800000001", "secret1");
        LoginActivity login = openLogin();
        // Ten digits fail the screen's own check, so no code is requested.
        type(login, R.id.log_phone, "1380000001");
        click(login, R.id.get_code);
        assertEquals("請輸入正確的手機號碼", hint(login));
        type(login, R.id.log_phone, "13800000001");
        click(login, R.id.get_code);
        // The countdown label shows that the code request was accepted.
        assertTrue(((TextView) login.findViewById(R.id.get_code)).getText().toString().endsWith("s後重新獲取"));
        type(login, R.id.log_code, code("13800000001", "login"));
        click(login, R.id.login_btn);

        assertEquals(u.id, storedUser().getInt("id"));
        assertEquals(u.token, userInfo().getString("token", ""));
        // whichClass PersonageMessage: the login screen closes and the user tab shows again.
        waitFor("the login screen closing", login::isFinishing);
        // The server user's registrationId is set by a later request after login, so it is waited
        // for rather than asserted.
        waitFor("the push registration", () -> u.registrationId != null);
    }

    @Test
    public void logInWithPassword() throws Exception {
        User u = account("13800000002", "secret2");
        LoginActivity sms = openLogin();
        click(sms, "賬號密碼登錄");
        LoginCommon login = next(sms, LoginCommon.class);
        type(login, R.id.log_phone, "13800000002");
        type(login, R.id.log_password, "secret");
        click(login, R.id.login_btn);
        waitFor("the wrong password hint", () -> hint(login).equals("手機號碼或密碼錯誤"));
        type(login, R.id.log_password, "secret2");
        click(login, R.id.login_btn);

        // Password login stores the account with its phoneNumber.
        assertEquals("13800000002", storedUser().getString("phoneNumber"));
        assertEquals(u.token, userInfo().getString("token", ""));
        waitFor("the login screen closing", login::isFinishing);
    }

    @Test
    public void passwordLoginTellsItsMistakesApart() {
        account("13800000003", "secret3");
        // Started with no intent, unlike openLogin, so nothing about the screen shown after login
        // is checked here.
        LoginCommon login = start(LoginCommon.class, null);
        click(login, R.id.login_btn);
        assertEquals("請輸入手機號碼", hint(login));
        // Eleven digits starting with 2 still fail the local phone check.
        type(login, R.id.log_phone, "23800000003");
        click(login, R.id.login_btn);
        assertEquals("請輸入正確的手機號碼", hint(login));
        type(login, R.id.log_phone, "13800000003");
        click(login, R.id.login_btn);
        assertEquals("請輸入密碼", hint(login));
        // With both fields filled the request goes out, and the unknown-phone hint comes from the
        // server.
        type(login, R.id.log_phone, "13800000004");
        type(login, R.id.log_password, "secret3");
        click(login, R.id.login_btn);
        waitFor("unknown phone", () -> hint(login).equals("手機號碼未註冊"));
        // No account is made for 13800000009 here; the server answers that phone as frozen.
        type(login, R.id.log_phone, "13800000009");
        type(login, R.id.log_password, "123456");
        click(login, R.id.login_btn);
        waitFor("frozen", () -> hint(login).equals("該賬號已被凍結，24小時後自動解凍"));
        // None of these failed attempts stores a user.
        assertEquals("", userInfo().getString("user", ""));
    }

    @Test
    public void smsLoginTellsWrongCodeUnknownAndFrozenApart() {
        account("13800000005", "secret5");
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.log_phone, "13800000005");
        click(login, R.id.login_btn);
        assertEquals("請輸入驗證碼", hint(login));
        click(login, R.id.get_code);
        String right = code("13800000005", "login");
        // Picks a code that surely differs from the one sent.
        type(login, R.id.log_code, right.equals("0000") ? "1111" : "0000");
        click(login, R.id.login_btn);
        waitFor("wrong code", () -> hint(login).equals("手機號碼或驗證碼錯誤"));
        type(login, R.id.log_phone, "13800000006");
        click(login, R.id.login_btn);
        waitFor("unknown phone", () -> hint(login).equals("手機號碼未註冊"));
        type(login, R.id.log_phone, "13800000009");
        click(login, R.id.login_btn);
        waitFor("frozen", () -> hint(login).equals("該賬號已被凍結，24小時後自動解凍"));
        // A failed attempt leaves the sent code in place for the right one.
        assertEquals("the wrong code is not used up", right, server.lastCode("13800000005", "login"));
    }

    /** QQ sign-in through the stand-in: a new QQ account has no phone, so BindPhone opens. */
    BindPhone qqLogin(LoginActivity login) {
        click(login, R.id.QQ);
        // The QQ answer and the server reply come after the click, so BindPhone is waited for.
        waitFor("BindPhone", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, BindPhone.class);
    }

    @Test
    public void logInWithQq() throws Exception {
        LoginActivity login = openLogin();
        qqLogin(login);
        assertEquals("授權成功！", ShadowToast.getTextOfLatestToast());
        JSONObject qqUser = new JSONObject(app().getSharedPreferences("qqInfo", 0).getString("user", ""));
        User u = server.state().user(qqUser.getInt("id"));
        assertNotNull(u.qqOpenid);
        assertNull(u.phone);
        assertTrue(u.nickname.startsWith("QQ用戶"));
        assertEquals("not logged in before a phone is bound", "", userInfo().getString("user", ""));
    }

    @Test
    public void weChatLoginAnswerOpensBindPhoneThenLogsStraightIn() throws Exception {
        User phoneUser = account("13800000014", "secret14");
        LoginActivity login = openLogin();
        click(login, R.id.weixin);
        // With no WeChat app installed the login screen only shows this hint, so WeChat's answer
        // is handed to WXEntryActivity directly below.
        assertEquals("未安裝微信客戶端，請先下載", hint(login));
        assertNull(shadowOf(login).peekNextStartedActivity());

        // WeChat's answer to a login it granted, with its code: a new account without phone
        SendAuth.Resp granted = new SendAuth.Resp();
        granted.code = "wxcode14";
        WXEntryActivity entry = wechatAnswers(WXEntryActivity.class, granted);
        waitFor("BindPhone", () -> shadowOf(entry).peekNextStartedActivity() != null);
        BindPhone bind = next(entry, BindPhone.class);
        // WXEntryActivity closes itself after starting BindPhone.
        assertTrue(entry.isFinishing());
        SharedPreferences qqInfo = app().getSharedPreferences("qqInfo", 0);
        assertEquals("wechat", qqInfo.getString("loginWay", ""));
        // The id in the stored qqInfo user finds the WeChat account that the server has just
        // created.
        User u = server.state().user(new JSONObject(qqInfo.getString("user", "")).getInt("id"));
        assertNotNull(u.wechatOpenid);
        assertNull(u.phone);
        assertEquals("not logged in before a phone is bound", "", userInfo().getString("user", ""));

        // bound to the phone account, the same answer logs straight in
        click(bind, R.id.have_account);
        type(bind, R.id.have_phone_num, "13800000014");
        click(bind, R.id.have_get_code);
        type(bind, R.id.bind_have_code, code("13800000014", "bind"));
        click(bind, R.id.have_submit);
        // Binding moves the WeChat openid onto the phone account.
        assertEquals(u.wechatOpenid, phoneUser.wechatOpenid);
        // Blanking the stored user makes storedUser wait for the login below.
        userInfo().edit().putString("user", "").commit();
        // The same code again: this time the account has a phone, so the answer logs straight in.
        wechatAnswers(WXEntryActivity.class, granted);
        assertEquals(phoneUser.id, storedUser().getInt("id"));
    }

    @Test
    public void bindPhoneToExistingAccount() throws Exception {
        User phoneUser = account("13800000007", "secret7");
        BindPhone bind = qqLogin(openLogin());
        int qqId = new JSONObject(app().getSharedPreferences("qqInfo", 0).getString("user", "")).getInt("id");
        // have_account picks the path for an existing phone account; the no_ fields used in the
        // next test make a new one.
        click(bind, R.id.have_account);
        type(bind, R.id.have_phone_num, "13800000007");
        click(bind, R.id.have_get_code);
        // A two-digit code fails the screen's own format check, which is shown as a toast.
        type(bind, R.id.bind_have_code, "12");
        click(bind, R.id.have_submit);
        assertEquals("手機號碼或驗證碼格式錯誤~", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.bind_have_code, code("13800000007", "bind"));
        click(bind, R.id.have_submit);

        assertEquals(phoneUser.id, storedUser().getInt("id"));
        assertNotNull(phoneUser.qqOpenid);
        // Binding to the existing phone account removes the phone-less QQ account from the server.
        assertNull("the phone-less QQ account is merged away", server.state().user(qqId));
        waitFor("BindPhone closing", bind::isFinishing);
    }

    @Test
    public void bindPhoneWithoutAccountMakesOneThenQqLogsStraightIn() throws Exception {
        account("13800000008", "secret8");
        BindPhone bind = qqLogin(start(LoginActivity.class, null));
        type(bind, R.id.no_phone_num, "13800000008");
        click(bind, R.id.no_get_code);
        type(bind, R.id.bind_no_code, code("13800000008", "bind"));
        type(bind, R.id.bind_no_pwd, "newpass");
        click(bind, R.id.no_submit);
        // A phone that already has an account is refused on the no-account path with a toast.
        waitFor("registered phone", () -> "手機號碼已注冊，請走已有星河賬號通道~".equals(ShadowToast.getTextOfLatestToast()));
        type(bind, R.id.no_phone_num, "13800000010");
        // Sixty seconds of main-looper time let the countdown from the first code request run out,
        // so the code button works again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        click(bind, R.id.no_get_code);
        type(bind, R.id.bind_no_code, code("13800000010", "bind"));
        click(bind, R.id.no_submit);

        User u = server.state().user(storedUser().getInt("id"));
        assertEquals("13800000010", u.phone);
        assertEquals(MD5Util.MD5("newpass"), u.password);
        assertNotNull(u.qqOpenid);

        // Now bound, the next QQ sign-in logs straight in.
        userInfo().edit().putString("user", "").commit();
        LoginActivity again = start(LoginActivity.class, null);
        click(again, R.id.QQ);
        // QQ sign-in now finds the bound account, so userInfo is written without BindPhone.
        assertEquals(u.id, storedUser().getInt("id"));
    }

    /** Register's steps up to a successful answer (whichClass PersonageMessage closes the screen). */
    Register register(Register reg, String phone, String password) {
        type(reg, R.id.register_phone, phone);
        click(reg, R.id.register_getCode);
        // Waiting for this toast makes sure the code exists before code reads it.
        waitFor("the code sent", () -> "已發送，請查收！".equals(ShadowToast.getTextOfLatestToast()));
        type(reg, R.id.register_code, code(phone, "register"));
        type(reg, R.id.register_passwold, password);
        click(reg, R.id.register_btn);
        return reg;
    }

    @Test
    public void registerANewAccount() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.page_next);
        Register reg = next(login, Register.class);
        type(reg, R.id.register_phone, "13800000011");
        type(reg, R.id.register_code, "1234");
        type(reg, R.id.register_passwold, "12345");
        click(reg, R.id.register_btn);
        // Five characters fail the local 6 to 16 length check before anything is sent.
        assertEquals("請輸入6-16位密碼", hint(reg));
        register(reg, "13800000011", "secret11");

        assertEquals("13800000011", storedUser().getString("phoneNumber"));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.register_su_box).getVisibility());
        assertEquals(MD5Util.MD5("secret11"), server.state().userByPhone("13800000011").password);
        waitFor("Register closing", reg::isFinishing);
    }

    @Test
    public void aRegisteredAccountLogsInWithPasswordAndWithCode() throws Exception {
        register(start(Register.class, null), "13800000012", "secret12");
        int id = storedUser().getInt("id");
        userInfo().edit().putString("user", "").commit();
        // The same phone again after the first account exists; the server answers with the taken
        // hint.
        Register again = register(start(Register.class, null), "13800000012", "secret12");
        waitFor("phone taken", () -> hint(again).equals("該手機號已注冊"));

        LoginCommon common = start(LoginCommon.class, null);
        type(common, R.id.log_phone, "13800000012");
        type(common, R.id.log_password, "secret12");
        click(common, R.id.login_btn);
        // Password login reaches the id stored at registration, and the SMS login below reaches
        // the same id.
        assertEquals(id, storedUser().getInt("id"));

        userInfo().edit().putString("user", "").commit();
        LoginActivity sms = start(LoginActivity.class, null);
        type(sms, R.id.log_phone, "13800000012");
        click(sms, R.id.get_code);
        type(sms, R.id.log_code, code("13800000012", "login"));
        click(sms, R.id.login_btn);
        assertEquals(id, storedUser().getInt("id"));
    }

    @Test
    public void resetPasswordThenLogInToTheUserTab() throws Exception {
        User u = account("13800000013", "oldpass");
        LoginActivity login = openLogin();
        click(login, R.id.quick_find_pwd);
        ForgetPassword forget = next(login, ForgetPassword.class);
        type(forget, R.id.forget_phone, "13800000013");
        click(forget, R.id.forget_getCode);
        type(forget, R.id.forget_code, code("13800000013", "resetpw"));
        type(forget, R.id.newPassword, "newpass1");
        type(forget, R.id.repeatPassword, "newpass2");
        click(forget, R.id.forget_btn);
        // Mismatched repeats are caught on the screen, so the password stays the old one.
        assertEquals("兩次密碼輸入不一致", hint(forget));
        type(forget, R.id.repeatPassword, "newpass1");
        click(forget, R.id.forget_btn);
        waitFor("Forget_success", () -> shadowOf(forget).peekNextStartedActivity() != null);
        // The server changes this same User object, so the new hash shows here directly.
        assertEquals(MD5Util.MD5("newpass1"), u.password);

        // getNextStartedActivity takes the intent off the queue, unlike peek, and the intent is
        // reused for both runs of Forget_success.
        Intent success = shadowOf(forget).getNextStartedActivity();
        // left with the back key within its 5 s, the page opens nothing afterwards
        ActivityController<Forget_success> left = Robolectric.buildActivity(Forget_success.class, success).setup();
        // Back is pressed and the screen destroyed before its 5 s wait ends, so idling 6 s
        // afterwards must start nothing.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        // Left alone, the page opens LoginActivity once 6 s of main-looper time have passed.
        Forget_success done = start(Forget_success.class, success);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        LoginActivity again = next(done, LoginActivity.class);
        click(again, "賬號密碼登錄");
        LoginCommon common = next(again, LoginCommon.class);
        type(common, R.id.log_phone, "13800000013");
        type(common, R.id.log_password, "newpass1");
        click(common, R.id.login_btn);
        // whichClass UserFragment (written by Forget_success): the user tab.
        waitFor("the user tab", () -> shadowOf(common).peekNextStartedActivity() != null);
        Intent intent = shadowOf(common).getNextStartedActivity();
        // The tab screen opens with tabTo set to user.
        assertEquals(ManageFragment.class.getName(), intent.getComponent().getClassName());
        assertEquals("user", intent.getStringExtra("tabTo"));
        assertEquals(u.id, storedUser().getInt("id"));
    }

    @Test
    public void readTheUserAgreement() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.page_next);
        Register reg = next(login, Register.class);
        click(reg, R.id.go_user_agreement);
        UserAgreement agreement = next(reg, UserAgreement.class);
        viewWithText(agreement, "雅龙用户协议与隐私政策");
        WebView web = agreement.findViewById(R.id.agreement_web);
        // The agreement text is loaded from a bundled asset, which must not be empty.
        assertEquals("file:///android_asset/protocol.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(new String(app().getAssets().open("protocol.html").readAllBytes(), "UTF-8").isEmpty());
    }
}
