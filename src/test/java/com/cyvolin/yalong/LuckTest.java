/*
 * Exercises the lucky-draw screens and the server's Draws model. Chances, entries and draw times
 * are set up under synchronized(server), then LuckPage, LuckDetail, LuckListOld and LuckReceiveNum
 * are opened and their text, toasts and hints checked. Several tests end the running draw by
 * moving draw 1's endTime into the past instead of waiting. One calls settle directly to check how
 * prizes are spread. Users are logged in either with the login helper or by writing the userInfo
 * preferences through loginAs.
 */
package com.cyvolin.yalong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.server.Draws;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.ui.LuckDetail;
import com.cyvolin.yalong.ui.LuckListOld;
import com.cyvolin.yalong.ui.LuckPage;
import com.cyvolin.yalong.ui.LuckReceiveNum;
import com.cyvolin.yalong.ui.ManageFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Current draws, my draws, a chance for a store receipt, join a draw, the
 * claim code, past draws; then the draw's rules and refusals. Draw 1 of luck.json runs, 2 has
 * not started, 3 was drawn. A phone-sized screen, so that a list shows more than one row.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LuckTest extends AppTest {
    /**
     * Title of draw 1, the running draw.
     */
    private static final String MAY = "五月會員抽獎：贏取護膚禮盒";

    /**
     * Every use in this file holds the server lock around it.
     */
    private Draws draws() {
        return Draws.of(server.state());
    }

    /** u joins draw 1 (the running one) with a chance given for an order number. */
    private Draws.Entry joined(User u) {
        synchronized (server) {
            long now = System.currentTimeMillis();
            // The order number T<id>-<count> differs for each chance because chances.size() grows
            // with every chance added. For example, user 7 with 3 chances already present gets
            // T7-3. The chance is joined at the same now, which spends it.
            Draws.Chance c = draws().addChance(u.id, "T" + u.id + "-" + draws().chances.size(), now);
            return draws().join(c, now);
        }
    }

    private void endDraw1() {
        synchronized (server) {
            // A second in the past ends draw 1 at once, without waiting for its real end.
            draws().draws.get(1).endTime = System.currentTimeMillis() - 1000;
        }
    }

    /** The user tab → 抽獎 (the item's box takes the tap) → LuckPage. */
    private LuckPage openLuck() {
        ManageFragment main = startApp("user");
        waitFor("the 抽獎 item", () -> screenText(main).contains("抽獎"));
        ((View) viewWithText(main, "抽獎").getParent()).performClick();
        settle();
        return next(main, LuckPage.class);
    }

    /** Taps the draw row showing title and opens the LuckDetail it starts. */
    private LuckDetail openRow(Activity a, String title) {
        waitFor(title, () -> screenText(a).contains(title));
        View v = viewWithText(a, title);
        // Climbs from the title's TextView up to the row's luck_item_box, the view that takes the
        // click.
        while (v.getId() != R.id.luck_item_box) {
            v = (View) v.getParent();
        }
        v.performClick();
        LuckDetail detail = next(a, LuckDetail.class);
        waitFor("the draw", () -> screenText(detail).contains(title));
        return detail;
    }

    private void loginAs(User u) throws Exception {
        // Writes the user JSON, token and userId as the app keeps them, switching the session to u
        // without the login screen.
        app().getSharedPreferences("userInfo", 0).edit().putString("user", u.toJson().toString())
                .putString("token", u.token).putString("userId", u.id + "").commit();
    }

    @Test
    public void currentDrawsFromTheUserTab() throws Exception {
        User u = login("13800000101");
        ManageFragment main = startApp("user");
        waitFor("the new bubble", () -> screenText(main).contains("new"));
        ((View) viewWithText(main, "抽獎").getParent()).performClick();
        settle();
        LuckPage page = next(main, LuckPage.class);
        waitFor("the draws", () -> screenText(page).contains(MAY));
        String text = screenText(page);
        assertTrue(text, text.contains("進行中"));
        assertTrue(text, text.contains("六月會員抽獎：贏取母嬰好禮"));
        assertTrue(text, text.contains("未開始"));
        assertFalse(text, text.contains("四月會員抽獎"));
        // The visit was told to the server, so the bubble stays off until a newer draw comes.
        waitFor("the visit told", () -> {
            synchronized (server) {
                // The visit is stored in readTimes under the key of the user id joined with 4 by a
                // bar.
                return draws().readTimes.containsKey(u.id + "|4");
            }
        });
        // Reads the showornoluckicon answer over HTTP from the app's base URL, to see what the
        // server reports after the visit.
        URL icon = new URL(app().getString(R.string.baseurl) + "/luckdraw/showornoluckicon?userId=" + u.id);
        try (InputStream in = icon.openStream()) {
            assertEquals(1, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("result"));
        }
    }

    @Test
    public void myDrawsListTheJoinedOnes() throws Exception {
        // One joined entry makes 全部抽獎(1); since no draw has ended, the record tab has no wins.
        joined(login("13800000102"));
        LuckPage page = openLuck();
        click(page, R.id.luck_tab_mine);
        waitFor("my draws", () -> screenText(page).contains("全部抽獎(1)"));
        assertTrue(screenText(page).contains(MAY));
        click(page, R.id.luck_mine_record);
        waitFor("no wins", () -> screenText(page).contains("您還沒有中獎哦~"));
        assertTrue(screenText(page).contains("中獎紀錄(0)"));
    }

    @Test
    public void bothListsStartAgainFromPageOneOnReturn() throws Exception {
        User u = login("13800000111");
        // 16 more running draws (copies of draw 1), each joined: both lists take two pages
        Constructor<Draws.Draw> make = Draws.Draw.class.getDeclaredConstructor(JSONObject.class, long.class);
        make.setAccessible(true);
        for (int i = 1; i <= 16; i++) {
            synchronized (server) {
                Draws.Draw d = make.newInstance(new JSONObject(draws().draws.get(1).data.toString()).put("id", 100 + i), 0L);
                d.startTime = draws().draws.get(1).startTime;
                d.endTime = draws().draws.get(1).endTime - i * 1000; // the next chance goes to it
                draws().draws.put(d.id, d);
            }
            joined(u);
        }
        ManageFragment main = startApp("user");
        waitFor("the 抽獎 item", () -> screenText(main).contains("抽獎"));
        ((View) viewWithText(main, "抽獎").getParent()).performClick();
        // The LuckPage is built through a controller kept in c, so it can be paused and resumed
        // below.
        ActivityController<LuckPage> c = Robolectric.buildActivity(LuckPage.class, shadowOf(main).getNextStartedActivity()).setup();
        LuckPage page = c.get();
        // 0 marks the default tab, which needs no click.
        for (int tab : new int[] {0, R.id.luck_tab_mine}) {
            if (tab != 0) {
                click(page, tab);
            }
            ListView list = (ListView) page.findViewById(R.id.luckDraw_list);
            // A page holds 15 rows; both lists have more than 15 here, so loading more brings a
            // second page.
            waitFor("page 1", () -> list.getAdapter() != null && list.getAdapter().getCount() == 15);
            loadMore(page, list);
            waitFor("page 2", () -> list.getAdapter().getCount() > 15);
            // A pause and resume must cut each list back to its first 15 rows.
            c.pause().resume();
            waitFor("page 1 again", () -> list.getAdapter().getCount() == 15);
        }
    }

    @Test
    public void receiptNumberGivesAChance() throws Exception {
        User u = login("13800000103");
        LuckPage page = openLuck();
        click(page, R.id.luck_tab_invite);
        // 12345 is refused with a toast, while XS20240501001 is accepted and answered by a dialog.
        type(page, R.id.luck_num_inter, "12345");
        click(page, "確定");
        assertEquals("請填寫正確的銷售單號", ShadowToast.getTextOfLatestToast());
        type(page, R.id.luck_num_inter, "XS20240501001");
        click(page, "確定");
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("恭喜您獲得一次抽獎機會", shadowOf(dialog).getMessage().toString());
        // The dialog's positive button opens the running draw's detail, which now shows the one
        // chance.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        LuckDetail detail = next(page, LuckDetail.class);
        waitFor("the chance", () -> screenText(detail).contains("- 本期您還有1次抽獎機會  -"));
        synchronized (server) {
            assertEquals(1, draws().chancesLeft(u.id, 1).size());
        }
    }

    @Test
    public void joinADrawSpendsTheChance() throws Exception {
        User u = login("13800000104");
        synchronized (server) {
            draws().addChance(u.id, "XS-ORDER-1", System.currentTimeMillis());
        }
        LuckDetail detail = openRow(openLuck(), MAY);
        assertTrue(screenText(detail).contains("- 本期您還有1次抽獎機會  -"));
        click(detail, "立即抽獎");
        waitFor("joined", () -> screenText(detail).contains("參與成功"));
        // After joining, the detail reloads with one entry, no chance left and one participant.
        waitFor("the reload", () -> screenText(detail).contains("已參與1次"));
        assertTrue(screenText(detail).contains("- 本期您還有0次抽獎機會  -"));
        assertTrue(screenText(detail).contains("已有1人參與"));
        // A second tap with no chance left only shows a message; the server still holds a single
        // entry.
        click(detail, "立即抽獎");
        assertTrue(screenText(detail).contains("對不起，您抽獎機會用光了"));
        synchronized (server) {
            assertEquals(1, draws().entries(1, u.id).size());
        }
    }

    @Test
    public void wonDrawShowsTheClaimCode() throws Exception {
        Draws.Entry e = joined(login("13800000105"));
        // No settle call is made here; once the draw has ended, the screens report this user's
        // first prize.
        endDraw1();
        LuckPage page = openLuck();
        click(page, R.id.luck_tab_mine);
        click(page, R.id.luck_mine_record);
        waitFor("the win", () -> screenText(page).contains("中獎紀錄(1)"));
        LuckDetail detail = openRow(page, MAY);
        String text = screenText(detail);
        assertTrue(text, text.contains("恭喜您獲得一等獎！"));
        assertTrue(text, text.contains("獎品待領取"));
        click(detail, "查看領獎碼");
        LuckReceiveNum code = next(detail, LuckReceiveNum.class);
        waitFor("the code", () -> screenText(code).contains("獎品：花語護膚禮盒"));
        // The code shown is the entry's own receiveCode.
        assertEquals(e.receiveCode, ((TextView) code.findViewById(R.id.luck_receive_code)).getText().toString());
    }

    @Test
    public void pastDrawsShowTheDrawnOnes() throws Exception {
        login("13800000106");
        LuckPage page = openLuck();
        waitFor("the list", () -> screenText(page).contains("往期抽獎"));
        click(page, "往期抽獎");
        LuckListOld old = next(page, LuckListOld.class);
        LuckDetail detail = openRow(old, "四月會員抽獎：贏取進口零食");
        String text = screenText(detail);
        // The past list holds the drawn draw 3 and not the running draw 1.
        assertFalse(screenText(old).contains(MAY));
        assertTrue(text, text.contains("已開獎"));
        assertTrue(text, text.contains("您未參與本期抽獎"));
        assertTrue(text, text.contains("感謝0人參與"));
    }

    @Test
    public void drawGivesOnePrizePerUserAndListsTheWinners() throws Exception {
        List<User> users = new ArrayList<User>();
        // Four users join once and user 0 a second time: five entries for four people.
        for (int i = 0; i < 4; i++) {
            users.add(login("1380000020" + i));
            joined(users.get(i));
        }
        joined(users.get(0));
        endDraw1();
        User loser = null;
        synchronized (server) {
            // Settling at the current time draws the ended draw 1; an entry with prizeId above 0
            // has won.
            draws().settle(System.currentTimeMillis());
            List<Integer> winners = new ArrayList<Integer>();
            for (Draws.Entry e : draws().entries(1, -1)) {
                if (e.prizeId > 0) {
                    assertFalse("one prize a user", winners.contains(e.userId));
                    winners.add(e.userId);
                }
            }
            // Three prizes to three distinct users leave exactly one of the four users as the
            // loser.
            assertEquals(3, winners.size());
            for (User u : users) {
                if (!winners.contains(u.id)) {
                    loser = u;
                }
            }
        }
        loginAs(loser);
        Intent intent = new Intent().putExtra("luckId", "1");
        LuckDetail detail = start(LuckDetail.class, intent);
        waitFor("the result", () -> screenText(detail).contains("很遺憾，您未中獎"));
        String text = screenText(detail);
        assertTrue(text, text.contains("感謝4人參與"));
        assertTrue(text, text.contains("一等獎"));
        assertTrue(text, text.contains("138****020"));
        LinearLayout winners = (LinearLayout) detail.findViewById(R.id.luck_in_list);
        // Two winner rows show at first and the third after 展開更多, whose label then turns to 收起.
        assertEquals(2, winners.getChildCount());
        assertTrue(screenText(detail).contains("展開更多"));
        click(detail, R.id.luck_more_in);
        assertEquals(3, winners.getChildCount());
        assertTrue(screenText(detail).contains("收起"));
    }

    @Test
    public void receiptRefusals() throws Exception {
        login("13800000107");
        LuckPage page = openLuck();
        click(page, R.id.luck_tab_invite);
        // Refusals on this tab appear in the err_con hint, not as toasts.
        TextView hint = (TextView) page.findViewById(R.id.err_con);
        type(page, R.id.luck_num_inter, "XS99999999999");
        click(page, "確定");
        waitFor("unknown", () -> hint.getText().toString().equals("銷售單號不存在"));
        synchronized (server) {
            // Marking the number used in advance makes the next attempt hit the already-used
            // refusal.
            draws().usedNumbers.add("XS20240501002");
        }
        type(page, R.id.luck_num_inter, "XS20240501002");
        click(page, "確定");
        waitFor("used", () -> hint.getText().toString().equals("該銷售單號已使用"));
        // With draw 1 ended, no draw runs, and the refused number must not be recorded as used.
        endDraw1();
        type(page, R.id.luck_num_inter, "XS20240501003");
        click(page, "確定");
        waitFor("none running", () -> hint.getText().toString().equals("暫無進行中的抽獎活動"));
        synchronized (server) {
            assertFalse(draws().usedNumbers.contains("XS20240501003"));
        }
    }

    @Test
    public void joiningAfterTheEndIsRefused() throws Exception {
        User u = login("13800000108");
        synchronized (server) {
            draws().addChance(u.id, "XS-ORDER-2", System.currentTimeMillis());
        }
        LuckDetail detail = openRow(openLuck(), MAY);
        // The draw ends after its detail has opened, so the screen still offers the draw and the
        // refusal comes only on the tap.
        endDraw1();
        click(detail, "立即抽獎");
        waitFor("refused", () -> screenText(detail).contains("本期抽獎已結束"));
        synchronized (server) {
            assertTrue(draws().entries(1, u.id).isEmpty());
        }
    }

    @Test
    public void expiredPrizeGivesNoCode() throws Exception {
        User u = login("13800000109");
        joined(u);
        endDraw1();
        synchronized (server) {
            // A lastObtainTime a second in the past puts the prize past its claim deadline.
            draws().draws.get(1).lastObtainTime = System.currentTimeMillis() - 1000;
        }
        LuckDetail detail = start(LuckDetail.class, new Intent().putExtra("luckId", "1"));
        waitFor("the win", () -> screenText(detail).contains("過期未領取"));
        click(detail, "查看領獎碼");
        LuckReceiveNum code = next(detail, LuckReceiveNum.class);
        waitFor("the refusal", () -> "獎品已過期，無法領取".equals(ShadowToast.getTextOfLatestToast()));
        // The code view stays empty when the claim is refused.
        assertEquals("", ((TextView) code.findViewById(R.id.luck_receive_code)).getText().toString());
    }
}
