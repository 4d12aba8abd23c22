/*
 * Robolectric tests for the user tab of ManageFragment and the screens it opens, run against the
 * test's server object. Each test seeds or checks server.state() while holding the server's lock.
 * A typical test logs a phone number in, adds messages, rebates, favourites or footprints, starts
 * the app on the "user" tab, then taps views by their visible text and follows the activities they
 * start one intent at a time. Screens that load asynchronously are awaited with waitFor on their
 * text rather than asserted at once. Logged-out paths check that LoginActivity starts and that the
 * "afterLogin" preferences record which screen to reopen.
 */
package com.cyvolin.yalong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.cyvolin.yalong.server.Collects;
import com.cyvolin.yalong.server.Messages;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.ui.CaigouCenter;
import com.cyvolin.yalong.ui.DiscountCoupon;
import com.cyvolin.yalong.ui.GongYingCenter;
import com.cyvolin.yalong.ui.HelpCenter;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.LuckPage;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.MessageList;
import com.cyvolin.yalong.ui.MyCollect;
import com.cyvolin.yalong.ui.MyFoot;
import com.cyvolin.yalong.ui.OpinionFeedback;
import com.cyvolin.yalong.ui.ServiceCenter;
import com.cyvolin.yalong.ui.ShareFanLiSel;
import com.cyvolin.yalong.ui.StoreAddress;
import com.cyvolin.yalong.ui.UserInvite;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Account summary, favourites and goods bought, footprints, invite (H5), help
 * centre, bulk purchasing and supplier cooperation, feedback, customer service.
 */
public class UserCentreTest extends AppTest {
    /** Taps the view showing text, or the nearest view around it that takes clicks. */
    static void tap(Activity activity, String text, AppTest test) {
        // The view holding the text may be a label with no listener of its own, so the loop climbs
        // parents until one has an OnClickListener or the parent is no longer a View. If no view
        // on the way has a listener, performClick is called on the topmost view reached.
        View v = test.viewWithText(activity, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        test.settle();
    }

    /** The swipe menu's trash button of a SwipeMenuListView row. */
    static void tapTrash(ListView list, int position) {
        // A ListView's children are only the laid-out rows, so the adapter position is shifted by
        // the first visible position; position 1 with first visible 0 gives child 1. The row's
        // second child is taken as the swipe menu and that menu's first child as the trash button.
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
    }

    private void tap(Activity activity, String text) {
        tap(activity, text, this);
    }

    /**
     * Takes the next activity start recorded for from, failing with "no activity started" if there
     * is none. Each call consumes one intent, so every tap that starts an activity needs its own
     * call.
     */
    private Intent nextIntent(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    @Test
    public void userTabShowsTheSummaryFromTheServer() throws Exception {
        User u = login("13900000001");
        // The pickup message and the 12.5 rebate are stored before the app starts, so the first
        // summary fetch already includes them.
        synchronized (server) {
            Messages.of(server.state()).post(u, Messages.PICKUP, new org.json.JSONObject().put("status", 1).put("note", "請到店提貨"));
            com.cyvolin.yalong.server.Coupons.of(server.state()).addRebate(u, 12.5, "好友下單返利");
        }
        ManageFragment main = startApp("user");
        // Seeing "12.5" means the summary has arrived; the phone number is then checked on that
        // same text.
        waitFor("the counts", () -> screenText(main).contains("12.5"));
        String text = screenText(main);
        assertTrue(text, text.contains("13900000001"));
        // two official messages of the data file and the pickup notice are unread
        assertEquals("3", ((android.widget.TextView) ((View) viewWithText(main, "消息中心").getParent())
                .findViewById(R.id.userTag)).getText().toString());
        // The unread dot is expected to be shown along with the count of 3.
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_message_dian).getVisibility());
    }

    @Test
    public void loggedOutTabAsksToLogInForItsEntries() {
        ManageFragment main = startApp("user");
        // With no login, the tab shows the login prompt and the dot stays gone.
        assertTrue(screenText(main).contains("登錄/注冊"));
        assertEquals(View.GONE, main.findViewById(R.id.user_message_dian).getVisibility());
        tap(main, "收藏夾");
        assertEquals(LoginActivity.class.getName(), nextIntent(main).getComponent().getClassName());
        // The screen that was asked for is remembered as "MyCollect" under whichClass in the
        // "afterLogin" preferences.
        assertEquals("MyCollect", app().getSharedPreferences("afterLogin", 0).getString("whichClass", ""));
    }

    @Test
    public void everyGridItemOpensItsScreen() throws Exception {
        login("13900000002");
        ManageFragment main = startApp("user");
        // Each pair maps a grid label to the activity class it opens. The label is also the
        // assertion message, so a failure names the entry.
        Object[][] items = {{"抽獎", LuckPage.class}, {"優惠券", DiscountCoupon.class}, {"收藏夾", MyCollect.class},
            {"足跡", MyFoot.class}, {"邀請好友", UserInvite.class}, {"提貨地址", StoreAddress.class},
            {"客服中心", ServiceCenter.class}, {"幫助中心", HelpCenter.class}, {"消息中心", MessageList.class},
            {"企業大宗採購", CaigouCenter.class}, {"供應商合作", GongYingCenter.class}};
        for (Object[] item : items) {
            tap(main, (String) item[0]);
            // Tap and nextIntent alternate, so each intent is checked against its own label and
            // not against an earlier tap.
            assertEquals((String) item[0], ((Class<?>) item[1]).getName(), nextIntent(main).getComponent().getClassName());
        }
    }

    @Test
    public void favouritesAreListedAndOneIsRemoved() throws Exception {
        User u = login("13900000003");
        synchronized (server) {
            Collects c = Collects.of(server.state());
            // Goods 1 is added before goods 3, which makes goods 3 the newer favourite.
            c.put(c.favourites, u, 1);
            c.put(c.favourites, u, 3);
        }
        ManageFragment main = startApp("user");
        tap(main, "收藏夾");
        MyCollect collect = next(main, MyCollect.class);
        waitFor("the favourites", () -> screenText(collect).contains("艾蕾氨基酸潔面乳"));
        assertTrue(screenText(collect).contains("花語玫瑰保濕面霜 50ml"));
        // newest first: goods 3 is the first row
        tapTrash((ListView) collect.findViewById(R.id.collect_list), 0);
        waitFor("the row removed", () -> !screenText(collect).contains("艾蕾氨基酸潔面乳"));
        synchronized (server) {
            // After row 0 is deleted, only goods 1 should remain on the server.
            assertEquals(1, Collects.of(server.state()).favourites.size());
            assertEquals(1, Collects.of(server.state()).favourites.get(0).goodsId);
        }
        // no paid orders: nothing bought yet
        tap(collect, "已購買");
        waitFor("the bought tab", () -> screenText(collect).contains("啊哦~還沒購買過商品呢"));
    }

    @Test
    public void staleSessionOnFavouritesAsksToLogInAgain() throws Exception {
        User u = login("13900000004");
        synchronized (server) {
            // The test relies on a second server-side login of u to make the app's session stale.
            // The favourites screen must then show the re-login dialog and clear the stored user.
            server.state().login(u);
        }
        ManageFragment main = startApp("user");
        tap(main, "收藏夾");
        next(main, MyCollect.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("当前账号在其他设备登录或登录失效，请重新登录！", shadowOf(dialog).getMessage().toString());
        // The default "x" tells a cleared value ("") apart from a missing key.
        assertEquals("", app().getSharedPreferences("userInfo", 0).getString("user", "x"));
    }

    @Test
    public void footprintsAreRemovedOneByOneAndCleared() throws Exception {
        User u = login("13900000005");
        synchronized (server) {
            Collects c = Collects.of(server.state());
            // Fifteen footprints fill the first page; goods 4 and 6 are added last, so goods 6 is
            // the newest.
            for (int id : new int[] {1, 2, 3, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 4, 6}) {
                c.put(c.footprints, u, id);
            }
        }
        ManageFragment main = startApp("user");
        tap(main, "足跡");
        MyFoot foot = next(main, MyFoot.class);
        waitFor("the footprints", () -> screenText(foot).contains("貝樂嬰兒紙尿褲 M碼"));
        // a refresh whose request fails stops and says so
        SmartRefreshLayout refresh = foot.findViewById(R.id.refreshLayout);
        // The refresh runs inside offline so that its request fails; the layout must stop
        // refreshing and show the network toast.
        offline(() -> refresh.autoRefresh());
        assertFalse(refresh.isRefreshing());
        assertEquals("網絡連接失敗，請稍後再試", ShadowToast.getTextOfLatestToast());
        // a full first page: the next one is asked for (and is empty), then a delete reloads page 1
        ListView list = (ListView) foot.findViewById(R.id.collect_list);
        // The first page is full, so page 2 is requested; it comes back empty.
        loadMore(foot, list);
        // Scrolling back to the top lays rows 0 and 1 out again as children, which tapTrash needs.
        list.setSelection(0);
        settle();
        // row 0 is the day's title, row 1 the newest footprint (goods 6)
        tapTrash(list, 1);
        waitFor("the row removed", () -> !screenText(foot).contains("貝樂嬰兒紙尿褲 M碼"));
        assertTrue(screenText(foot).contains("艾蕾絲絨啞光口紅"));
        tap(foot, "清空");
        assertTrue(screenText(foot).contains("確定清空我的足跡嗎"));
        tap(foot, "取消");
        synchronized (server) {
            // Cancelling the clear keeps everything: 15 added minus the one deleted gives 14.
            assertEquals(14, Collects.of(server.state()).footprints.size());
        }
        tap(foot, "清空");
        tap(foot, "確定");
        waitFor("the empty list", () -> foot.findViewById(R.id.no_collect_box_all).isShown());
        synchronized (server) {
            // Confirming the clear empties the server list and shows the empty-list box.
            assertEquals(0, Collects.of(server.state()).footprints.size());
        }
    }

    @Test
    public void favouritesAndFootprintsOpenedLoggedOutOpenAgainAfterLogin() throws Exception {
        synchronized (server) {
            // This user exists on the server but is never logged in; the phone number lets
            // smsLogin match the account.
            server.state().newUser().phone = "13900000007";
        }
        for (Class<? extends Activity> screen : Arrays.asList(MyCollect.class, MyFoot.class)) {
            app().getSharedPreferences("userInfo", 0).edit().putString("user", "").commit();
            Activity first = start(screen, null);
            // Opened directly while logged out, the screen finishes at once and hands over to
            // LoginActivity.
            assertTrue(first.isFinishing());
            LoginActivity login = next(first, LoginActivity.class);
            smsLogin(login, "13900000007");
            // After the SMS login, the same screen is expected to open again.
            next(login, screen);
        }
    }

    @Test
    public void inviteLoadsThePageOfTheAppsServer() throws Exception {
        User u = login("13900000006");
        ManageFragment main = startApp("user");
        tap(main, "邀請好友");
        UserInvite invite = next(main, UserInvite.class);
        WebView web = (WebView) invite.findViewById(R.id.invite_web);
        // The invite page URL carries the logged-in user's id as the userId query parameter.
        assertEquals("http://www.app.example/gy/inviteRegister.html?userId=" + u.id, shadowOf(web).getLastLoadedUrl());
        String page = new String(fetch(shadowOf(web).getLastLoadedUrl()), StandardCharsets.UTF_8);
        // The page is fetched to check its text and its call to js.inviteFriends.
        assertTrue(page, page.contains("13900000006 邀請你加入雅龙") && page.contains("js.inviteFriends()"));
        ((UserInvite.WebHost) shadowOf(web).getJavascriptInterface("js")).inviteFriends();
        Intent share = nextIntent(invite);
        assertEquals(ShareFanLiSel.class.getName(), share.getComponent().getClassName());
        assertEquals("invite", share.getStringExtra("shareType"));
    }

    @Test
    public void helpCentreShowsItsPageAndThePageClosesIt() throws Exception {
        ManageFragment main = startApp("user");
        tap(main, "幫助中心");
        HelpCenter help = next(main, HelpCenter.class);
        WebView web = (WebView) help.findViewById(R.id.help_center_web);
        assertEquals("http://www.app.example/gy/index.html", shadowOf(web).getLastLoadedUrl());
        String page = new String(fetch(shadowOf(web).getLastLoadedUrl()), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("憑提取碼到門店提貨") && page.contains("javascript:js.acllJs()"));
        ((HelpCenter.WebHost) shadowOf(web).getJavascriptInterface("js")).acllJs();
        assertTrue(help.isFinishing());
    }

    @Test
    public void bulkPurchasingCallsWhenAllowed() {
        // With CALL_PHONE granted, confirming the dial starts ACTION_CALL on the hotline. Without
        // the permission, the supplier test expects a toast and the app-details settings screen
        // instead.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CALL_PHONE);
        ManageFragment main = startApp("user");
        tap(main, "企業大宗採購");
        CaigouCenter caigou = next(main, CaigouCenter.class);
        tap(caigou, "電話聯繫");
        tap(caigou, "撥打");
        Intent call = nextIntent(caigou);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0000-00000000", call.getDataString());
    }

    @Test
    public void supplierCooperationWithoutCallPermissionOpensTheSettings() {
        ManageFragment main = startApp("user");
        tap(main, "供應商合作");
        GongYingCenter gongying = next(main, GongYingCenter.class);
        tap(gongying, "電話聯繫");
        tap(gongying, "撥打");
        assertEquals("请在权限中开启打电话权限，否则应用将无法使用", ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", nextIntent(gongying).getAction());
        // logged out, feedback asks for login first
        tap(gongying, "意見反饋");
        assertEquals(LoginActivity.class.getName(), nextIntent(gongying).getComponent().getClassName());
        assertEquals("OpinionFeedback", app().getSharedPreferences("afterLogin", 0).getString("whichClass", ""));
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneIsRefused() throws Exception {
        User u = login("13900000007");
        ManageFragment main = startApp("user");
        tap(main, "企業大宗採購");
        CaigouCenter caigou = next(main, CaigouCenter.class);
        tap(caigou, "意見反饋");
        OpinionFeedback feedback = next(caigou, OpinionFeedback.class);
        // Content of spaces only is refused with a toast, and the screen stays open for a second
        // try.
        type(feedback, R.id.feedback_content, "   ");
        tap(feedback, "提交");
        assertEquals("請輸入反饋內容", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.feedback_content, "希望增加更多母嬰品牌 & 門店");
        tap(feedback, "提交");
        // The screen finishing marks the server's answer; the first stored feedback is then
        // checked for the user id and the exact text.
        waitFor("the answer", feedback::isFinishing);
        assertEquals("提交成功，感謝您的反饋", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            org.json.JSONObject sent = Messages.of(server.state()).feedback.get(0);
            assertEquals(u.id, sent.getInt("userId"));
            assertEquals("希望增加更多母嬰品牌 & 門店", sent.getString("content"));
        }
    }

    @Test
    public void serviceCentreDialsTheHotlineAndOpensHelp() {
        ManageFragment main = startApp("user");
        tap(main, "客服中心");
        ServiceCenter service = next(main, ServiceCenter.class);
        // The hotline row starts ACTION_DIAL, which needs no permission, and opening help leaves
        // ServiceCenter running.
        tap(service, "客服熱線 0000-00000000");
        Intent dial = nextIntent(service);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0000-00000000", dial.getDataString());
        tap(service, "幫助中心");
        assertEquals(HelpCenter.class.getName(), nextIntent(service).getComponent().getClassName());
        assertFalse(service.isFinishing());
    }
}
