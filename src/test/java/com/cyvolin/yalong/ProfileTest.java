/*
 * Robolectric UI tests that drive the profile, real-name, settings, update and company-page
 * screens against the in-process backend held in `server`. Each test logs a user in through the
 * AppTest helpers, starts each following screen from the intent the previous one fired, and checks
 * the result on screen and in the server's state, which is read or changed while holding the
 * server's lock. The "userInfo" preferences hold the stored login as JSON and are checked after
 * saving and after logging out. Small helpers wait for toasts and dialogs, press dialog buttons
 * and keep activity controllers so a screen can be paused and resumed.
 */
package com.cyvolin.yalong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvolin.yalong.server.BackendServer;
import com.cyvolin.yalong.server.Carts;
import com.cyvolin.yalong.server.Profiles;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.ui.GangYanIntroduce;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.PersonageMessage;
import com.cyvolin.yalong.ui.RealNameList;
import com.cyvolin.yalong.ui.RealNameTestify;
import com.cyvolin.yalong.ui.SetList;
import com.cyvolin.yalong.ui.Upadta;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Log in again after the server ended the login, the profile, real-name records,
 * settings and logging out, the app update, the company page.
 */
public class ProfileTest extends AppTest {
    /**
     * Mode 0 is private mode; the app keeps the logged-in user here as JSON under "user", and the
     * tests read it to confirm what was stored or cleared.
     */
    SharedPreferences userInfo() {
        return app().getSharedPreferences("userInfo", 0);
    }

    /** The user tab's name, which opens PersonageMessage for a logged-in user. */
    PersonageMessage openProfile(User u) {
        // The nickname on the user tab only leads to PersonageMessage when someone is logged in,
        // so callers must call login first.
        ManageFragment main = startApp("user");
        click(main, u.nickname);
        return next(main, PersonageMessage.class);
    }

    /** Like next, keeping the controller to bring the screen back later. */
    <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so a second call sees the following one; the
        // class check fails with a clear message if another screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, and settle then lets pending requests and posted
        // work finish.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return c;
    }

    void toast(String text) {
        // Polling is needed because the toast only appears after the server answers on another
        // thread; only the latest toast is compared.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    AlertDialog dialog() {
        // Both checks are needed: the latest dialog may be one an earlier step already dismissed.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(AlertDialog d, int which) {
        // which is one of the DialogInterface.BUTTON_* constants; settle lets the click handler
        // and any request it starts run.
        d.getButton(which).performClick();
        settle();
    }

    @Test
    public void logInAgainAfterTheServerEndedTheLogin() throws Exception {
        User u = login("13800000051");
        PersonageMessage profile = openProfile(u);
        // The app still holds the token from the first login, so the save below is refused and the
        // expired-login dialog appears.
        synchronized (server) {
            server.state().login(u); // logged in on another device
        }
        type(profile, R.id.person_nickname, "新名字");
        click(profile, "保存");
        AlertDialog d = dialog();
        assertEquals("当前账号在其他设备登录或登录失效，请重新登录！", shadowOf(d).getMessage().toString());
        // The stored user is already cleared while the dialog is still open, before any button is
        // pressed.
        assertEquals("", userInfo().getString("user", ""));
        press(d, DialogInterface.BUTTON_POSITIVE);

        // Confirming the dialog starts LoginActivity on top of the same profile screen.
        LoginActivity login = next(profile, LoginActivity.class);
        smsLogin(login, "13800000051");
        // whichClass buyCart: the login screen closes, back to the profile.
        waitFor("the login screen closing", login::isFinishing);
        // The same profile instance is reused after the new login; the field still holds the typed
        // name, so saving again sends it with the new token.
        click(profile, "保存");
        toast("保存成功");
        assertEquals("新名字", u.nickname);
    }

    @Test
    public void editTheNickname() throws Exception {
        User u = login("13800000021");
        PersonageMessage profile = openProfile(u);
        assertEquals("13800000021", ((TextView) profile.findViewById(R.id.person_phone)).getText().toString());
        // A single space counts as no nickname; this toast appears at once, so the latest toast is
        // read without waiting.
        type(profile, R.id.person_nickname, " ");
        click(profile, "保存");
        assertEquals("請輸入暱稱", ShadowToast.getTextOfLatestToast());
        type(profile, R.id.person_nickname, "小龍 Long");
        click(profile, "保存");
        toast("保存成功");
        assertEquals("小龍 Long", u.nickname);
        // A successful save updates both the server's user and the JSON kept in preferences.
        assertEquals("小龍 Long", new JSONObject(userInfo().getString("user", "")).getString("nickname"));
        // A freshly started user tab must show the new name, so it reads the updated stored user.
        viewWithText(startApp("user"), "小龍 Long");
    }

    /** Picks content as the gallery would hand it back. */
    void pickPicture(PersonageMessage profile, String uri, byte[] content) {
        // Clicking the avatar box must fire ACTION_PICK; the shadow content resolver is loaded
        // with the bytes before receiveResult, because the screen opens that URI as soon as the
        // result arrives in onActivityResult.
        click(profile, R.id.person_head_box);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(app().getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(content));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void aPickedPictureBecomesTheAvatarAndOtherFilesAreRefused() throws Exception {
        User u = login("13800000022");
        PersonageMessage profile = openProfile(u);
        pickPicture(profile, "content://media/external/images/1", "not a picture".getBytes(StandardCharsets.UTF_8));
        toast("圖片格式不正確");
        // Bytes that are not an image are refused on the device, so the server's image stays
        // empty.
        assertEquals("", u.image);

        byte[] png;
        // The server must later serve back exactly these bytes from the avatar URL.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("backend/img/red.png")) {
            png = in.readAllBytes();
        }
        pickPicture(profile, "content://media/external/images/2", png);
        toast("頭像已更新");
        // The message argument prints the actual URL if the prefix check fails.
        assertTrue(u.image, u.image.startsWith(BackendServer.BASE_URL + "/user/image/"));
        assertEquals(u.image, new JSONObject(userInfo().getString("user", "")).getString("image"));
        // Downloading from the returned URL proves the upload round trip byte for byte.
        try (InputStream in = new URL(u.image).openStream()) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    /** The row of RealNameList that shows this name. */
    View row(Activity list, String name) {
        // The text view sits two levels below the row view whose edit and delete controls and
        // click handler the tests use.
        return (View) viewWithText(list, name).getParent().getParent();
    }

    @Test
    public void addARealNameRecord() throws Exception {
        User u = login("13800000041");
        PersonageMessage profile = openProfile(u);
        click(profile, "實名認證");
        // open keeps the controller so the list can be paused and resumed below to reload its
        // rows.
        ActivityController<RealNameList> list = open(profile, RealNameList.class);
        viewWithText(list.get(), "暫無實名信息");
        click(list.get(), "添加實名信息");
        RealNameTestify form = next(list.get(), RealNameTestify.class);
        type(form, R.id.realname_name, "陳小明");
        // This 17-character number is refused with a toast at once; the same digits with a
        // trailing lowercase x are accepted below.
        type(form, R.id.realname_card, "11010519491231002");
        click(form, "保存");
        assertEquals("請輸入正確的身份證號碼", ShadowToast.getTextOfLatestToast());
        type(form, R.id.realname_card, "11010519491231002x");
        click(form, "保存");
        waitFor("the form closing", form::isFinishing);

        List<Profiles.RealName> records = Profiles.of(server.state()).realNames(u);
        assertEquals(1, records.size());
        // The lowercase x was stored as an uppercase X.
        assertEquals("11010519491231002X", records.get(0).idcard);
        assertTrue("the first record is the default", records.get(0).isDefault);
        // Resuming reloads the list; the masked number keeps the first four and last four
        // characters: "1101" plus ten stars plus "002X" is 18 characters.
        list.pause().resume();
        waitFor("the new row", () -> screenText(list.get()).contains("1101**********002X"));
        // screenText joins the row's texts with newlines: name, masked number, then the default
        // label.
        assertTrue(screenText(list.get()).contains("陳小明\n1101**********002X\n默認"));
    }

    @Test
    public void realNameRecordsAtCheckout() throws Exception {
        User u = login("13800000042");
        Profiles.RealName a;
        Profiles.RealName b;
        // Both records are added directly to the server state under its lock; b is added second,
        // so it is not the default.
        synchronized (server) {
            Profiles p = Profiles.of(server.state());
            a = p.addRealName(u);
            a.realname = "王一";
            a.idcard = "110105194912310021";
            b = p.addRealName(u);
            b.realname = "李二";
            b.idcard = "110105194912310030";
        }
        // Opened from ConfirmOrderPost: no isFromPersonMessage.
        ActivityController<RealNameList> checkout = Robolectric.buildActivity(RealNameList.class).setup();
        RealNameList list = checkout.get();
        waitFor("the rows", () -> screenText(list).contains("李二"));
        viewWithText(list, "選擇實名信息");

        // Editing b to a's number must be refused as a duplicate; b's unchanged number shows
        // nothing was saved.
        row(list, "李二").findViewById(R.id.realname_item_edit).performClick();
        settle();
        RealNameTestify form = next(list, RealNameTestify.class);
        viewWithText(form, "編輯實名信息");
        type(form, R.id.realname_card, a.idcard);
        click(form, "保存");
        toast("該身份證號碼已添加");
        assertEquals("110105194912310030", b.idcard);

        // In checkout mode a row click selects that record: the list finishes with result code 5
        // and the server makes b the default in place of a.
        row(list, "李二").performClick();
        waitFor("the list closing", list::isFinishing);
        assertEquals(5, shadowOf(list).getResultCode());
        assertTrue(b.isDefault);
        assertFalse(a.isDefault);
        JSONObject answer;
        // The default record is asked of the server directly; the query carries two token values,
        // "x" first and the user's token second.
        try (InputStream in = new URL(BackendServer.BASE_URL + "/user/auth/default?userId=" + u.id + "&token=x&token="
                + u.token).openStream()) {
            answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("李二", answer.getJSONObject("userIDcard").getString("realname"));
        assertEquals(b.id, answer.getJSONObject("userIDcard").getInt("id"));

        // A second list started with no intent, so it is again in checkout mode, and it loads its
        // rows from the server.
        RealNameList again = start(RealNameList.class, null);
        waitFor("the rows", () -> screenText(again).contains("李二"));
        // Deleting the default record b makes a the default, shown as its masked number with the
        // label.
        row(again, "李二").findViewById(R.id.realname_item_delete).performClick();
        waitFor("the row gone", () -> !screenText(again).contains("李二"));
        assertTrue("the other record becomes the default", a.isDefault);
        assertTrue(screenText(again).contains("王一\n1101**********0021\n默認"));
    }

    /**
     * Works logged in or out: the gear icon on the user tab opens the settings.
     */
    SetList openSettings() {
        ManageFragment main = startApp("user");
        click(main, R.id.setting_icon);
        return next(main, SetList.class);
    }

    @Test
    public void logOutInTheSettings() throws Exception {
        User u = login("13800000031");
        synchronized (server) {
            // One cart line with quantity 2 makes the cart tab show a badge, which logging out
            // must hide.
            Carts.of(server.state()).add(u, 1, 2).quantity = 2;
        }
        // The controller is kept so the main screen can be paused while settings are in front and
        // resumed after logging out.
        ActivityController<ManageFragment> controller = Robolectric.buildActivity(ManageFragment.class,
                new Intent(app(), ManageFragment.class).putExtra("tabTo", "cart")).setup();
        ManageFragment main = controller.get();
        waitFor("the badge", () -> main.findViewById(R.id.cart_num).isShown());
        click(main, R.id.tab_user);
        click(main, R.id.setting_icon);
        SetList set = next(main, SetList.class);
        controller.pause();
        click(set, "退出登錄");
        // The negative button cancels, so the stored user must remain.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(userInfo().getString("user", "").isEmpty());
        click(set, "退出登錄");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("", userInfo().getString("user", ""));
        // The token and userId keys are removed, not just emptied.
        assertFalse(userInfo().contains("token"));
        assertFalse(userInfo().contains("userId"));
        assertTrue(set.isFinishing());
        // Resuming the main screen refreshes it: the badge disappears and the login prompt shows.
        controller.resume();
        settle();
        assertFalse("the badge is gone", main.findViewById(R.id.cart_num).isShown());
        viewWithText(main, "登錄/注冊");
        click(main, R.id.setting_icon);
        SetList loggedOut = next(main, SetList.class);
        // Settings opened while logged out offer no log-out entry.
        assertFalse(screenText(loggedOut).contains("退出登錄"));
        // Logging out happens only on the device; the server's user still holds a token.
        assertNotNull(u.token);
    }

    @Test
    public void checkForAnUpdateAndDownloadIt() {
        SetList set = openSettings();
        click(set, "關於雅龙");
        Upadta about = next(set, Upadta.class);
        // The about screen loads the version text and a three-entry list of notes from the server.
        waitFor("the version", () -> screenText(about).contains("已有最新版本:雅龙2.3.0"));
        assertEquals(3, ((android.widget.ListView) about.findViewById(R.id.updata_text_list)).getAdapter().getCount());
        click(about, "立即更新");
        // The served file is no app package, so the package check refuses and deletes it.
        toast("安裝包校驗失敗!");
        // The download reaches 100% before the check fails, and the download dialog is then
        // hidden.
        assertEquals("已下載100%", ((TextView) about.findViewById(R.id.progress_text)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.download_alert).getVisibility());
        // No file stays in the "local" folder; list returns null when the folder does not exist,
        // counted as empty.
        String[] left = new File(Environment.getExternalStorageDirectory(), "local").list();
        assertEquals(0, left == null ? 0 : left.length);
        // Nothing is started, so no install screen opens.
        assertTrue(shadowOf(about).peekNextStartedActivity() == null);
    }

    @Test
    public void readTheCompanyPage() throws Exception {
        SetList set = openSettings();
        click(set, "雅龙簡介");
        GangYanIntroduce page = next(set, GangYanIntroduce.class);
        viewWithText(page, "雅龙簡介");
        WebView web = page.findViewById(R.id.introduce_web);
        // The page is loaded from the bundled asset, which must not be empty.
        assertEquals("file:///android_asset/introduce.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(new String(app().getAssets().open("introduce.html").readAllBytes(), "UTF-8").isEmpty());
    }
}
