/*
 * Drives the coupon, rebate, discount-card and message screens against the shared server object.
 * Each test seeds that object's state under synchronized(server) for its own freshly logged-in
 * phone number, then starts a screen. It checks the result through screen text, toasts, alert
 * dialogs and the intents the screen starts. The private helpers read list rows by building each
 * adapter view directly, so rows outside the visible area count too. The last test calls the
 * Coupons model with no screen at all, to fix which coupons checkout may apply for each way and
 * set of goods.
 */
package com.cyvolin.yalong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cyvolin.yalong.server.Coupons;
import com.cyvolin.yalong.server.Messages;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.ui.CouponCardCenter;
import com.cyvolin.yalong.ui.CouponCenter;
import com.cyvolin.yalong.ui.CouponPointCenter;
import com.cyvolin.yalong.ui.CouponPromotionSel;
import com.cyvolin.yalong.ui.DiscountCoupon;
import com.cyvolin.yalong.ui.ExpressDetail;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.MessageList;
import com.cyvolin.yalong.ui.MessageOfficial;
import com.cyvolin.yalong.ui.OfficilaDetail;
import com.cyvolin.yalong.ui.OrderDetail;
import com.cyvolin.yalong.ui.OrderStoreDetail;
import com.cyvolin.yalong.ui.OrderStoreMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Coupons, coupon codes, rebate value and discount cards, a new card, claiming
 * coupons, messages, copying a waybill number; then the coupon rules checkout uses.
 */
public class CouponMessageTest extends AppTest {
    /**
     * Delegates to the static tap of UserCentreTest, handing it this test instance.
     */
    private void tap(Activity activity, String text) {
        UserCentreTest.tap(activity, text, this);
    }

    /** Taps the row of a list (its item click) that shows text, scrolled to or not. */
    private void tapRow(Activity activity, int listId, String text) {
        // Walks every adapter position, not only the laid-out children, and clicks the first row
        // whose collected text contains the given text.
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for position i, whether or
            // not the list has laid it out yet.
            View row = list.getAdapter().getView(i, null, list);
            if (rowText(row).contains(text)) {
                // Fires the list's item-click listener with the position passed both as position
                // and as row id, then lets the app finish reacting before returning.
                list.performItemClick(row, i, i);
                settle();
                return;
            }
        }
        // Failing loudly keeps a mistyped label from passing as a tap that did nothing.
        throw new AssertionError("no row shows " + text);
    }

    /** The text of every row of a list, scrolled to or not. */
    private static String listText(Activity activity, int listId) {
        ListView list = (ListView) activity.findViewById(listId);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are joined with no separator beyond the newline each TextView adds, so a
            // contains check can match inside one row.
            sb.append(rowText(list.getAdapter().getView(i, null, list)));
        }
        return sb.toString();
    }

    /**
     * Collects TextView text depth-first, one line per TextView. A view that is not VISIBLE
     * returns empty and so hides its whole subtree, because the recursion stops there.
     */
    private static String rowText(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof android.widget.TextView) {
            return ((android.widget.TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is neither text nor group
        // runs zero iterations and yields an empty string.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            sb.append(rowText(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Opens the message centre from the main screen's 消息中心 entry and returns the MessageList it
     * starts.
     */
    private MessageList messageCentre(ManageFragment main) {
        tap(main, "消息中心");
        return next(main, MessageList.class);
    }

    @Test
    public void couponsAreListedByStateAndACodeAddsOne() throws Exception {
        User u = login("13700000001");
        // Templates 1 and 2 are given and the template-2 coupon is marked used. So 未使用 should show
        // only template 1, 已使用 only template 2, and 已過期 its empty text.
        synchronized (server) {
            Coupons c = Coupons.of(server.state());
            c.give(u, c.templates.get(1));
            c.give(u, c.templates.get(2));
            // find takes the template number; markUsed needs the coupon's own id, hence the .id.
            c.markUsed(u, c.find(u, 2).id);
        }
        ManageFragment main = startApp("user");
        tap(main, "優惠券");
        DiscountCoupon coupons = next(main, DiscountCoupon.class);
        String text = screenText(coupons);
        assertTrue(text, text.contains("全場通用，滿100減10") && text.contains("滿100可用"));
        assertFalse(text.contains("門店自提滿200減30"));
        tap(coupons, "已使用");
        assertTrue(screenText(coupons).contains("門店自提滿200減30"));
        tap(coupons, "已過期");
        assertTrue(screenText(coupons).contains("暫無優惠券"));

        tap(coupons, "未使用");
        // Three attempts cover an empty code, an unknown code and yl2026, each answered by a
        // toast; only the success closes CouponCenter.
        tap(coupons, "券碼兌換");
        CouponCenter center = next(coupons, CouponCenter.class);
        tap(center, "兌換");
        assertEquals("請輸入券碼", ShadowToast.getTextOfLatestToast());
        type(center, R.id.coupon_code, "NOPE");
        tap(center, "兌換");
        assertEquals("券碼無效", ShadowToast.getTextOfLatestToast());
        type(center, R.id.coupon_code, "yl2026");
        tap(center, "兌換");
        assertEquals("兌換成功", ShadowToast.getTextOfLatestToast());
        assertTrue(center.isFinishing());
        // Tapping 未使用 again before reading lets the list include the coupon just redeemed.
        tap(coupons, "未使用");
        assertTrue(screenText(coupons).contains("新人兌換券，無門檻減8元"));
    }

    @Test
    public void rebateValueAndDiscountCardsAreShown() throws Exception {
        User u = login("13700000002");
        synchronized (server) {
            Coupons c = Coupons.of(server.state());
            // The two rebates net 8 - 3 = 5, which the user tab shows as the label 5.0 tapped
            // below. The card's 5 appears as 省5.0%.
            c.addRebate(u, 8, "好友下單返利");
            c.addRebate(u, -3, "訂單抵扣");
            c.openCard(u, 5, "分享返利卡", 30);
        }
        ManageFragment main = startApp("user");
        tap(main, "5.0");
        CouponPointCenter points = next(main, CouponPointCenter.class);
        String text = screenText(points);
        assertTrue(text, text.contains("好友下單返利") && text.contains("+8.0") && text.contains("-3.0"));
        tap(main, "優惠卡");
        CouponCardCenter cards = next(main, CouponCardCenter.class);
        text = screenText(cards);
        assertTrue(text, text.contains("分享返利卡") && text.contains("省5.0%"));
    }

    @Test
    public void aNewDiscountCardIsToldOnceAfterALoginFromTheUserTab() throws Exception {
        User u = login("13700000003");
        synchronized (server) {
            Coupons.of(server.state()).openCard(u, 10, "新人優惠卡", 30);
        }
        // Clearing userInfo drops the local session while the server keeps the user and its new
        // card, so the user tab starts logged out.
        app().getSharedPreferences("userInfo", 0).edit().clear().commit();
        ActivityController<ManageFragment> controller = Robolectric.buildActivity(ManageFragment.class,
                new Intent(app(), ManageFragment.class).putExtra("tabTo", "user")).setup();
        ManageFragment main = controller.get();
        waitFor("the user tab", () -> main.getFragmentManager().findFragmentById(R.id.main_content) != null);
        settle();
        click(main, "登錄/注冊");
        LoginActivity login = next(main, LoginActivity.class);
        // The main activity is paused across the SMS login and resumed after it, which is the
        // point at which the new-card notice is expected.
        controller.pause();
        smsLogin(login, "13700000003");
        waitFor("the login screen closing", login::isFinishing);
        controller.resume();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("恭喜您，已為您開通新的優惠卡，可在「我的-優惠卡」中查看", shadowOf(dialog).getMessage().toString());
        // After the reset, a second visit to the user tab must raise no dialog at all, because the
        // notice is told only once.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.tab_user).performClick();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void couponsOfAProductAreClaimed() throws Exception {
        User u = login("13700000004");
        Intent intent = new Intent();
        intent.putExtra("goodId", "11");
        CouponPromotionSel sel = start(CouponPromotionSel.class, intent);
        // listText reads every row, since the list can be longer than the screen.
        String text = listText(sel, R.id.coupon_sel_list);
        // goods 11: the whole-shop, the pickup and its own coupon, not those of other brands or categories
        assertTrue(text, text.contains("全場通用，滿100減10") && text.contains("門店自提滿200減30") && text.contains("深海魚油立減5元"));
        assertFalse(text.contains("花語品牌滿150減20") || text.contains("紙尿褲直郵滿99減15"));
        tapRow(sel, R.id.coupon_sel_list, "深海魚油立減5元");
        assertEquals("領取成功", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            // A coupon of template 5 now exists for this user, so the claim reached the server.
            assertNotNull(Coupons.of(server.state()).find(u, 5));
        }
        tap(sel, "關閉");
        assertTrue(sel.isFinishing());
    }

    @Test
    public void claimingFromTheCartOffersAllAndKnowsTheLimits() throws Exception {
        // Another user takes template 5 first. When the second user tries it, the toast says it is
        // all taken and no coupon is added for them.
        User other = login("13700000005");
        synchronized (server) {
            Coupons c = Coupons.of(server.state());
            c.give(other, c.templates.get(5));
        }
        User u = login("13700000006");
        Intent intent = new Intent();
        // An empty goodId means no product filter, so coupons of every brand and category are
        // offered.
        intent.putExtra("goodId", "");
        CouponPromotionSel sel = start(CouponPromotionSel.class, intent);
        String text = listText(sel, R.id.coupon_sel_list);
        assertTrue(text, text.contains("花語品牌滿150減20") && text.contains("紙尿褲直郵滿99減15"));
        assertFalse("ended coupons are not offered", text.contains("滿300減50"));
        tapRow(sel, R.id.coupon_sel_list, "深海魚油立減5元");
        assertEquals("優惠券已被領完", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertNull(Coupons.of(server.state()).find(u, 5));
        }
        // An empty user string ends the local session, so the next claim starts LoginActivity
        // instead of claiming.
        app().getSharedPreferences("userInfo", 0).edit().putString("user", "").commit();
        tapRow(sel, R.id.coupon_sel_list, "全場通用，滿100減10");
        assertEquals(LoginActivity.class.getName(), shadowOf(sel).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadMessagesAreNoticedUntilRead() throws Exception {
        login("13700000007");
        ManageFragment main = startApp("user");
        // The red dot appears only after the user tab has loaded, hence the wait before opening
        // the centre.
        waitFor("the dot", () -> main.findViewById(R.id.user_message_dian).isShown());
        MessageList centre = messageCentre(main);
        // This user has no posted messages, so the 2 counts the official messages only.
        assertEquals("2", ((android.widget.TextView) centre.findViewById(R.id.msg_official_num)).getText().toString());
        tap(centre, "官方消息");
        next(centre, MessageOfficial.class);
        // Opening the official list marks those messages read. Back on the user tab, both the dot
        // and the tag on the 消息中心 row must be hidden.
        main.findViewById(R.id.tab_user).performClick();
        settle();
        assertFalse(main.findViewById(R.id.user_message_dian).isShown());
        // userTag is looked up inside the parent of the 消息中心 label, so only that row's tag is
        // checked.
        assertFalse(((View) viewWithText(main, "消息中心").getParent()).findViewById(R.id.userTag).isShown());
    }

    /**
     * Posts two pickup and two logistics messages for a new login; the other tests read the fields
     * set here off the message screens.
     */
    private User withMessages(String phone) throws Exception {
        User u = login(phone);
        synchronized (server) {
            Messages m = Messages.of(server.state());
            m.post(u, Messages.PICKUP, new JSONObject().put("status", 1).put("note", "您的訂單已到店，請盡快提貨")
                    .put("payWay", "支付寶").put("outOrderNo", "S1001").put("orderId", 31).put("title", "花語玫瑰保濕面霜 50ml")
                    .put("validPeried", "3天"));
            // Status 8 with a remark is the pickup-store change, shown as the S1002 notice naming
            // 福田門店.
            m.post(u, Messages.PICKUP, new JSONObject().put("status", 8).put("outOrderNo", "S1002").put("orderId", 32)
                    .put("remark", "福田門店"));
            // Status 3 with refundMoney becomes the 退款金額：￥35.00 line and opens order 42. Status 1
            // with a waybill opens the express screen instead.
            m.post(u, Messages.LOGISTICS, new JSONObject().put("status", 3).put("note", "退款成功").put("orderId", 42)
                    .put("refundMoney", "35.00").put("title", "貝樂嬰兒紙尿褲 M碼"));
            m.post(u, Messages.LOGISTICS, new JSONObject().put("status", 1).put("note", "您的訂單已發貨").put("orderId", 41)
                    .put("carrier", "SF").put("waybillNo", "SF1234567890").put("title", "優養深海魚油軟膠囊"));
        }
        return u;
    }

    @Test
    public void messageCentreShowsEachKind() throws Exception {
        User u = withMessages("13700000008");
        MessageList centre = messageCentre(startApp("user"));
        String text = screenText(centre);
        assertTrue(text, text.contains("母嬰用品特惠") && text.contains("您的訂單已發貨") && text.contains("SF1234567890"));
        assertTrue(text, text.contains("退款金額：￥35.00"));
        assertEquals("2", ((android.widget.TextView) centre.findViewById(R.id.msg_pickup_num)).getText().toString());
        // the logistics messages were read by being shown
        synchronized (server) {
            // Six messages (2 official, 2 pickup, 2 logistics) less the 2 logistics shown leaves 4
            // unread, counted with null as the kind.
            assertEquals(4, Messages.of(server.state()).unread(u, null));
        }
    }

    @Test
    public void pickupNoticesOpenTheirOrder() throws Exception {
        withMessages("13700000009");
        MessageList centre = messageCentre(startApp("user"));
        tap(centre, "自提信息");
        OrderStoreMessage notices = next(centre, OrderStoreMessage.class);
        String text = screenText(notices);
        assertTrue(text, text.contains("您的訂單已到店，請盡快提貨") && text.contains("3天"));
        assertTrue(text, text.contains("您的訂單S1002提貨門店已改為 【福田門店】 請留意提貨信息~"));
        tap(notices, "您的訂單已到店，請盡快提貨");
        assertEquals(OrderStoreDetail.class.getName(), shadowOf(notices).getNextStartedActivity().getComponent().getClassName());
        // The pickup notice hands its order over through the orderStoreId preference, 31 from the
        // first pickup message, rather than an intent extra.
        assertEquals(31, app().getSharedPreferences("userInfo", 0).getInt("orderStoreId", 0));
    }

    @Test
    public void logisticsMessagesOpenTheOrderAndTheWaybillIsCopied() throws Exception {
        withMessages("13700000010");
        MessageList centre = messageCentre(startApp("user"));
        tap(centre, "退款成功");
        Intent order = shadowOf(centre).getNextStartedActivity();
        assertEquals(OrderDetail.class.getName(), order.getComponent().getClassName());
        // The order id arrives as the string "42", though it was posted as a number.
        assertEquals("42", order.getStringExtra("orderId"));
        tap(centre, "您的訂單已發貨");
        ExpressDetail express = next(centre, ExpressDetail.class);
        assertTrue(screenText(express).contains("SF1234567890"));
        // A long click on copy_box puts the waybill number on the system clipboard and confirms
        // with a toast.
        express.findViewById(R.id.copy_box).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SF1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("運單編號已經複制成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOfficialMessageShowsItsGoods() throws Exception {
        login("13700000011");
        MessageList centre = messageCentre(startApp("user"));
        tap(centre, "官方消息");
        MessageOfficial official = next(centre, MessageOfficial.class);
        String text = screenText(official);
        // Official messages come in a fixed order, with 母嬰用品特惠 above 門店自提護膚專場.
        assertTrue(text, text.indexOf("母嬰用品特惠") < text.indexOf("門店自提護膚專場"));
        tapRow(official, R.id.official_list, "母嬰用品特惠");
        OfficilaDetail detail = next(official, OfficilaDetail.class);
        waitFor("the goods", () -> screenText(detail).contains("貝樂嬰兒柔濕巾 80抽"));
        assertTrue(screenText(detail).contains("貝樂嬰兒紙尿褲 L碼"));
        // The detail lists only that message's goods: the baby items, not the face cream.
        assertFalse(screenText(detail).contains("花語玫瑰保濕面霜 50ml"));
    }

    @Test
    public void checkoutGetsTheCouponsThatFitWayAndGoods() throws Exception {
        synchronized (server) {
            // Works on server state directly, with a fresh user holding one coupon of each
            // template 1 to 5.
            User u = server.state().newUser();
            Coupons c = Coupons.of(server.state());
            for (int id = 1; id <= 5; id++) {
                c.give(u, c.templates.get(id));
            }
            // goods 1 (brand 5) for 120 and goods 6 (category 21) for 99
            Map<Integer, Double> amounts = new HashMap<Integer, Double>();
            amounts.put(1, 120.0);
            amounts.put(6, 99.0);
            // pickup: whole-shop 10 (219 >= 100), pickup 30 (219 >= 200); brand 5 needs 150 of its goods,
            // the diapers coupon is for direct mail and the fish-oil one for goods 11
            assertEquals("[30.0, 10.0]", money(c.usable(server.state(), u, 2, amounts)));
            // direct mail: the diapers coupon counts only goods 6
            assertEquals("[15.0, 10.0]", money(c.usable(server.state(), u, 3, amounts)));
            // markUsed returns the coupon it used, here the pickup 30; a second call on the same
            // id returns null.
            Coupons.Coupon used = c.markUsed(u, c.find(u, 2).id);
            assertEquals(30.0, used.money(), 0);
            assertNull("a coupon is used once", c.markUsed(u, used.id));
            // With the pickup coupon spent, only the whole-shop 10 is left for pickup (way 2).
            assertEquals("[10.0]", money(c.usable(server.state(), u, 2, amounts)));
            // Setting template 1's invalidTime a second in the past expires it. Nothing is then
            // usable, and its JSON flag reads 2.
            c.find(u, 1).template.put("invalidTime", System.currentTimeMillis() - 1000);
            assertEquals("[]", money(c.usable(server.state(), u, 2, amounts)));
            assertEquals(2, c.find(u, 1).toJson().getInt("flag"));
        }
    }

    /**
     * Formats amounts like List.toString, e.g. [30.0, 10.0], in the order usable returned them.
     * The expected strings therefore also fix that order, larger amount first.
     */
    private static String money(List<Coupons.Coupon> list) {
        StringBuilder sb = new StringBuilder();
        for (Coupons.Coupon c : list) {
            sb.append(sb.length() == 0 ? "" : ", ").append(c.money());
        }
        return "[" + sb + "]";
    }
}
