/*
 * Robolectric tests that drive the shop's payment screens against an in-process server, whose shop
 * state they read and change while holding a lock on server. Helpers build orders directly through
 * the server's Carts, Addresses and Orders objects. They write the order JSON into the
 * orderPayInfo preferences the way the confirm screens do, then open PayCenter and wait until its
 * list of payment ways has rows. Alipay answers unpaid unless a test switches AlipayAnswer to
 * paid, and the @After hook sets it back so no test inherits the paid answer. Results are read
 * from the PayFinish, OrderDetail, message and collection screens and checked against the server's
 * orders, payments and draw chances.
 */
package com.cyvolin.yalong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.AlipayAnswer;
import com.cyvolin.yalong.server.Addresses;
import com.cyvolin.yalong.server.Carts;
import com.cyvolin.yalong.server.Draws;
import com.cyvolin.yalong.server.Orders;
import com.cyvolin.yalong.server.Payments;
import com.cyvolin.yalong.server.Profiles;
import com.cyvolin.yalong.server.ShopState;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.ui.AfterBuyDetail;
import com.cyvolin.yalong.ui.ConfirmOrderPost;
import com.cyvolin.yalong.ui.LuckDetail;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.MessageList;
import com.cyvolin.yalong.ui.MyCollect;
import com.cyvolin.yalong.ui.OrderDetail;
import com.cyvolin.yalong.ui.OrderStoreDetail;
import com.cyvolin.yalong.ui.PayCenter;
import com.cyvolin.yalong.ui.PayFinish;
import com.cyvolin.yalong.ui.RealNameTestify;
import com.cyvolin.yalong.ui.TakeFinish;
import com.cyvolin.yalong.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Payment: payment ways, Alipay (the stand-in answers unpaid; AlipayAnswer makes it answer
 * paid for the success branch), WeChat Pay (no WeChat here; the test hands over its answer),
 * the result screen, a draw chance for paying; and the wiring around orders: real
 * name at checkout, logistics messages, the goods bought.
 */
public class PayTest extends AppTest {
    /**
     * The logged-in user of the current test. It is set by start(), which must run before order(),
     * realName() or checkout() use it.
     */
    private User user;

    /**
     * Runs after every test. Tests that call AlipayAnswer.paid() would otherwise leave the paid
     * answer in place for the next test.
     */
    @After
    public void alipayUnpaidAgain() {
        AlipayAnswer.unpaid();
    }

    /**
     * Gives access to the server's shared shop state. Callers wrap changes to it in synchronized
     * (server), as order() and realName() do.
     */
    private ShopState st() {
        return server.state();
    }

    /** Logs a user in and starts the app (the shop settings reach the preferences). */
    private void start() throws Exception {
        user = login("13900000021");
        startApp(null);
    }

    /** An order of one goods by way (3 direct mail, 2 store pickup), placed as the confirm screens place it. */
    private Orders.Order order(int goodsId, int shipWay, boolean paid) throws Exception {
        // The lock is held for the whole build, so the cart line, the address and the order appear
        // together. The quantity is set to 1 before place() turns the lines into the order.
        synchronized (server) {
            List<Carts.Line> lines = new ArrayList<Carts.Line>();
            lines.add(Carts.of(st()).add(user, goodsId, shipWay));
            lines.get(0).quantity = 1;
            Addresses.Address a = Addresses.of(st()).add(user, "林家豪", "13911112222", "廣東省", "深圳市", "福田區", "示例路8號", false);
            Orders.Order o = Orders.of(st()).place(user, lines, a);
            // Marks the order paid on the server directly, the way a payment notification would,
            // without opening any screen.
            if (paid) {
                Orders.of(st()).pay(o);
            }
            return o;
        }
    }

    /**
     * Gives the user a filled-in real-name record. Direct-mail checkout refuses to submit without
     * one, as directMailOrderAsksForARealName shows.
     */
    private void realName() {
        synchronized (server) {
            Profiles.RealName r = Profiles.of(st()).addRealName(user);
            r.realname = "林家豪";
            r.idcard = "110105194912310021";
        }
    }

    /** PayCenter as the confirm screen of the order's way leaves for it, with its ways loaded. */
    private PayCenter payCenter(Orders.Order o) throws Exception {
        String info;
        synchronized (server) {
            // The JSON is taken while holding the lock, and the preferences are written after it
            // is released.
            info = Orders.of(st()).toJson(o).toString();
        }
        // payWay follows the ship way: 2 gives store and any other way gives post. commit() writes
        // synchronously, so the values are stored before PayCenter starts.
        app().getSharedPreferences("orderPayInfo", 0).edit().putString("orderInfo", info)
                .putString("nowType", "confirmOrder").putString("payWay", o.shipWay == 2 ? "store" : "post").commit();
        return loaded(start(PayCenter.class, null));
    }

    private PayCenter loaded(PayCenter pay) {
        // The ways come from the server, so a test may tap them only once payList has at least one
        // child.
        waitFor("the payment ways", () -> ((ViewGroup) pay.findViewById(R.id.payList)).getChildCount() > 0);
        return pay;
    }

    /** 支付, then the Alipay answer's short delay before the result screen. */
    private PayFinish payAlipay(PayCenter pay) {
        // Pays with the way selected at the time, which is Alipay unless a test picked another row
        // first.
        click(pay, R.id.shouldPayMoney);
        return result(pay);
    }

    private PayFinish result(PayCenter pay) {
        // Advances the looper 300 ms for the Alipay answer. If the answer has not come by then,
        // PayCenter is not finishing and the assertion fails.
        later(Duration.ofMillis(300));
        assertTrue(pay.isFinishing());
        return next(pay, PayFinish.class);
    }

    private void later(Duration d) {
        // Runs the main looper's delayed tasks up to d, then lets settle() deal with whatever they
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        settle();
    }

    /** The order and way of the i-th payment the shop started. */
    private String started(int i) {
        // Payments are kept in the order the shop started them, so index 0 is the first attempt.
        // An order with id 5 paid through Alipay reads "5 alipay".
        Payments.Payment p = Payments.of(st()).list.get(i);
        return p.orderId + " " + p.way;
    }

    private static boolean shown(Activity a, int id) {
        // isShown is false when the view or any of its ancestors is not visible. A view inside a
        // hidden box therefore counts as not shown.
        return a.findViewById(id).isShown();
    }

    private static boolean selected(View row) {
        ImageView sel = (ImageView) row.findViewById(R.id.hasSel);
        // A row counts as selected when Robolectric's shadow records that its hasSel image was
        // created from address_gou_sel.
        return shadowOf(sel.getDrawable()).getCreatedFromResId() == R.drawable.address_gou_sel;
    }

    /** The texts of a view and its children, shown or not. */
    private static void texts(View v, StringBuilder sb) {
        // Visibility is not checked here. Rows built straight from an adapter are never attached
        // to a window, and they still give their text.
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        // The instanceof test is part of the loop condition, so a plain View has no children to
        // visit.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private ConfirmOrderPost checkout() throws Exception {
        start();
        Carts.Line l;
        synchronized (server) {
            // Adds goods 8 by direct mail (way 3) at quantity 1, together with one address, so the
            // confirm screen has both.
            l = Carts.of(st()).add(user, 8, 3);
            l.quantity = 1;
            Addresses.of(st()).add(user, "林家豪", "13911112222", "廣東省", "深圳市", "福田區", "示例路8號", false);
        }
        // cartIdSel lists the selected cart line ids; here it holds the single line.
        app().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", l.id + "").commit();
        ConfirmOrderPost confirm = start(ConfirmOrderPost.class, null);
        waitFor("the address", () -> screenText(confirm).contains("林家豪"));
        return confirm;
    }

    /** 提交订单, through the warm tip when it shows. */
    private void submit(ConfirmOrderPost confirm) {
        click(confirm, "提交订单");
        // The warm tip appears only in some cases, so it is closed only when it is shown. After
        // this step submit has either moved on or stopped on an error.
        if (shown(confirm, R.id.warm_tip_bg)) {
            click(confirm, R.id.close_warm_tip);
        }
    }

    private void setPopup(int popupType) throws Exception {
        synchronized (server) {
            // popupType chooses the popup: the tests below use 4 for the draw chance and 2 for the
            // red packet. It must be set before start(), since the settings reach the app when it
            // starts.
            st().systemSet().put("openPopupFlag", 1).put("popupType", popupType);
        }
    }

    /** PayFinish as PayCenter opens it after Alipay answered paid for o. */
    private PayFinish paidFinish(Orders.Order o) {
        // Builds the intent that PayCenter sends after a paid answer. This lets PayFinish be
        // tested without paying; payWay post marks a direct-mail order.
        Intent intent = new Intent().putExtra("orderId", o.id + "").putExtra("payStatus", "success")
                .putExtra("paySucOrderNo", o.outOrderNo).putExtra("payWay", "post");
        return start(PayFinish.class, intent);
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    public void placedOrderOffersTheServersPaymentWays() throws Exception {
        ConfirmOrderPost confirm = checkout();
        // Without the real-name record, submit stops with an error instead of placing the order.
        realName();
        submit(confirm);
        PayCenter pay = loaded(next(confirm, PayCenter.class));
        Orders.Order o = Orders.of(st()).list.get(0);
        // The amount shown is the yuan sign followed by the deposit price as a double's text, so
        // 77.57 reads ￥77.57.
        String money = "￥" + Orders.of(st()).toJson(o).getDouble("depositPrice");
        assertEquals(money, ((TextView) pay.findViewById(R.id.payOrderMoney)).getText().toString());
        assertEquals("支付" + money, ((TextView) pay.findViewById(R.id.shouldPayMoney)).getText().toString());
        ViewGroup ways = (ViewGroup) pay.findViewById(R.id.payList);
        // The list has two ways, Alipay first and WeChat Pay second. The first stays selected
        // until the other is tapped.
        assertEquals(2, ways.getChildCount());
        assertTrue(screenText(pay).contains("支付宝\n微信支付"));
        assertTrue(selected(ways.getChildAt(0)));
        click(pay, "微信支付");
        assertTrue(selected(ways.getChildAt(1)));
        assertFalse(selected(ways.getChildAt(0)));

        // back from a new direct-mail order leads to the order
        click(pay, R.id.message_back_btn);
        // getNextStartedActivity takes the pending intent off the queue. The back press on a new
        // direct-mail order is expected to have started OrderDetail with nowType payCenter.
        Intent detail = shadowOf(pay).getNextStartedActivity();
        assertEquals(OrderDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(o.id + "", detail.getStringExtra("orderId"));
        assertEquals("payCenter", detail.getStringExtra("nowType"));
    }

    @Test
    public void alipayAnswersUnpaidAndTheRetryPays() throws Exception {
        start();
        Orders.Order o = order(8, 3, false);
        PayFinish fail = payAlipay(payCenter(o));
        // Under the unpaid answer, PayFinish shows only the retry button. The order stays unpaid,
        // and the shop has recorded one Alipay attempt.
        assertTrue(shown(fail, R.id.rePay));
        assertFalse(shown(fail, R.id.goHome) || shown(fail, R.id.goOrderDetail) || shown(fail, R.id.luckDrawBox));
        assertEquals(Orders.UNPAID, o.status);
        assertEquals(o.id + " alipay", started(0));

        // Retry closes PayFinish and opens a new PayCenter, which has to load its ways again.
        click(fail, "重新支付");
        assertTrue(fail.isFinishing());
        PayCenter again = loaded(next(fail, PayCenter.class));
        AlipayAnswer.paid();
        // a second tap before the answer pays once
        again.findViewById(R.id.shouldPayMoney).performClick();
        PayFinish done = payAlipay(again);
        // payAlipay already took one started activity off the queue. Finding nothing further shows
        // that the extra tap started no second result screen.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(shown(done, R.id.rePay));
        assertTrue(shown(done, R.id.goOrderDetail));
        // nothing tells the server: the order is paid only by the payment's notification
        assertEquals(Orders.UNPAID, o.status);
        click(done, "返回首頁");
        // 返回首頁 goes to ManageFragment with no tabTo extra.
        Intent home = shadowOf(done).getNextStartedActivity();
        assertEquals(ManageFragment.class.getName(), home.getComponent().getClassName());
        assertNull(home.getStringExtra("tabTo"));
    }

    @Test
    public void weChatPayFindsNoWeChatAndAPaidAnswerEndsAsAlipays() throws Exception {
        start();
        Orders.Order o = order(8, 3, false);
        PayCenter pay = payCenter(o);
        click(pay, "微信支付");
        click(pay, R.id.shouldPayMoney);
        later(Duration.ofSeconds(1));
        boolean refused = false;
        // Each matching log item is ORed in, so one failed send among several entries is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            refused |= item.msg.startsWith("sendReq failed");
        }
        assertTrue("the SDK takes the request and finds no WeChat", refused);
        // The shop records a wechat payment even though the send fails, and PayCenter stays open
        // without a result screen.
        assertEquals(o.id + " wechat", started(0));
        assertFalse(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertEquals(Orders.UNPAID, o.status);

        // WeChat's answer to a payment it made (errCode 0): PayFinish as after Alipay's paid one
        PayFinish done = next(wechatAnswers(WXPayEntryActivity.class, new PayResp()), PayFinish.class);
        assertEquals(o.id + "", done.getIntent().getStringExtra("orderId"));
        assertFalse(shown(done, R.id.rePay));
        assertTrue(shown(done, R.id.goOrderDetail));
        // As with Alipay, the screens never mark the order paid; only the server's own pay() does.
        assertEquals(Orders.UNPAID, o.status);
    }

    @Test
    public void paidResultRecommendsGoodsAndOpensTheOrder() throws Exception {
        start();
        Orders.Order o = order(11, 3, false);
        AlipayAnswer.paid();
        PayFinish done = payAlipay(payCenter(o));
        // Waits for the recommendation grid to fill before reading the screen text.
        waitFor("the recommendations", () -> screenText(done).contains("禾康膠原蛋白飲"));
        String text = screenText(done);
        // the order's category first, then best sellers of its way; not its own goods
        assertTrue(text, text.indexOf("禾康膠原蛋白飲") < text.indexOf("貝樂嬰兒紙尿褲 M碼"));
        assertFalse(text, text.contains("優養深海魚油軟膠囊") || text.contains("貝樂嬰兒柔濕巾"));
        // The grid holds six goods: those matching the order's category come first, then best
        // sellers of its way.
        assertEquals(6, ((GridView) done.findViewById(R.id.payFinish_gridView)).getAdapter().getCount());
        click(done, "查看訂單");
        // For a direct-mail order, 查看訂單 opens OrderDetail with nowType payFinish.
        Intent detail = shadowOf(done).getNextStartedActivity();
        assertEquals(OrderDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(o.id + "", detail.getStringExtra("orderId"));
        assertEquals("payFinish", detail.getStringExtra("nowType"));
    }

    @Test
    public void storePickupOrderPaysTheSameWayAndOpensItsOwnDetail() throws Exception {
        start();
        Orders.Order o = order(9, 2, false);
        PayCenter pay = payCenter(o);
        // For a store-pickup order, back from PayCenter only finishes it, whereas a direct-mail
        // order opens its detail.
        click(pay, R.id.message_back_btn);
        assertTrue(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity());

        PayFinish fail = payAlipay(payCenter(o));
        assertTrue(shown(fail, R.id.rePay));
        // Back from the unpaid result also finishes it, so the next payCenter() call starts fresh.
        fail.onBackPressed();
        assertTrue(fail.isFinishing());

        AlipayAnswer.paid();
        PayFinish done = payAlipay(payCenter(o));
        click(done, "查看訂單");
        // For store pickup the detail screen is OrderStoreDetail, and the order id travels through
        // orderStoreId in the userInfo preferences.
        assertEquals(OrderStoreDetail.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertEquals(o.id, app().getSharedPreferences("userInfo", 0).getInt("orderStoreId", -1));
    }

    @Test
    public void payingWinsADrawChance() throws Exception {
        // The popup is set before start(), so the app starts with it turned on.
        setPopup(4);
        start();
        Orders.Order o = order(8, 3, false);
        PayCenter pay = payCenter(o);
        AlipayAnswer.paid();
        // Paying on the server right after the tap puts the notification between the request and
        // the answer. It arrives well before result() waits 300 ms.
        click(pay, R.id.shouldPayMoney);
        synchronized (server) {
            Orders.of(st()).pay(o); // as Alipay's notification tells the shop
        }
        PayFinish done = result(pay);
        waitFor("the popup", () -> shown(done, R.id.luckDrawBox));
        assertTrue(screenText(done).contains("恭喜您\n獲得一次免费抽獎機會"));
        click(done, "前往抽奖");
        LuckDetail luck = next(done, LuckDetail.class);
        // The draw is opened with luckId 1. The server then holds one chance for this user in draw
        // 1, tied to the order's outOrderNo.
        assertEquals("1", luck.getIntent().getStringExtra("luckId"));
        waitFor("the chance", () -> screenText(luck).contains("本期您還有1次抽獎機會"));
        assertEquals(o.outOrderNo, Draws.of(st()).chancesLeft(user.id, 1).get(0).outOrderNo);
    }

    // ---- rules ------------------------------------------------------------------------------

    @Test
    public void aLapsedOrderIsNotPaid() throws Exception {
        start();
        Orders.Order o = order(8, 3, false);
        PayCenter pay = payCenter(o);
        synchronized (server) {
            // Moves the order back by one minute more than the pay limit. With a limit of m
            // minutes, createTime drops by (m + 1) × 60000 ms, so the order has lapsed while
            // PayCenter is still open.
            o.createTime -= (Orders.PAY_MINUTES + 1) * 60000L;
        }
        AlipayAnswer.paid();
        click(pay, R.id.shouldPayMoney);
        later(Duration.ofSeconds(1));
        assertFalse(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity());
        // Paying the lapsed order cancels it on the server and records no payment. PayCenter stays
        // open and starts nothing.
        assertEquals(Orders.CANCELLED, o.status);
        assertTrue(Payments.of(st()).list.isEmpty());
    }

    @Test
    public void drawChanceOnlyForAPaidOrderOnceWhileADrawRuns() throws Exception {
        setPopup(4);
        start();
        Orders.Order unpaid = order(8, 3, false);
        // An unpaid order never gets the draw popup, even with the popup turned on.
        assertFalse(shown(paidFinish(unpaid), R.id.luckDrawBox));
        Orders.Order paid = order(6, 3, true);
        assertTrue(shown(paidFinish(paid), R.id.luckDrawBox));
        // Opening the result of the same paid order again shows no popup, so each order earns at
        // most one chance.
        assertFalse("once per order", shown(paidFinish(paid), R.id.luckDrawBox));
        Orders.Order later = order(7, 3, true);
        synchronized (server) {
            // An endTime one millisecond in the past ends the draw at list index 1 straight away.
            Draws.of(st()).draws.get(1).endTime = System.currentTimeMillis() - 1;
        }
        assertFalse("no draw runs", shown(paidFinish(later), R.id.luckDrawBox));
        // After the three cases, only the first paid order's chance exists.
        assertEquals(1, Draws.of(st()).chances.size());
    }

    @Test
    public void redPacketOnlyOnAPaidOrder() throws Exception {
        setPopup(2);
        start();
        // Runs the same check on an unpaid order and a paid one: move_iv is visible exactly when
        // the order is paid.
        for (boolean paid : new boolean[] {false, true}) {
            Orders.Order o = order(8, 3, paid);
            Intent intent = new Intent().putExtra("orderId", o.id + "").putExtra("nowType", "1");
            OrderDetail detail = start(OrderDetail.class, intent);
            assertEquals(paid, detail.findViewById(R.id.move_iv).getVisibility() == View.VISIBLE);
        }
    }

    // ---- wiring around orders ---------------------------------------------------------------

    @Test
    public void directMailOrderAsksForARealName() throws Exception {
        ConfirmOrderPost confirm = checkout();
        submit(confirm);
        // The error appears in err_con, and the server receives no order.
        assertEquals("對不起，您還未進行實名認證", ((TextView) confirm.findViewById(R.id.err_con)).getText().toString());
        assertTrue(Orders.of(st()).list.isEmpty());

        click(confirm, R.id.realnameBox);
        RealNameTestify form = next(confirm, RealNameTestify.class);
        type(form, R.id.realname_name, "林家豪");
        type(form, R.id.realname_card, "110105194912310021");
        click(form, "保存");
        waitFor("saved", form::isFinishing);
        // Robolectric does not pass results between activities by itself, so the form's result
        // code and data are handed to the confirm screen here.
        shadowOf(confirm).receiveResult(shadowOf(confirm).peekNextStartedActivityForResult().intent,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();
        // The ID number is masked: its first four and last four digits show, and the ten digits
        // between them become asterisks.
        assertTrue(screenText(confirm).contains("林家豪  1101**********0021"));
        submit(confirm);
        next(confirm, PayCenter.class);
        // Once the real name is filled in, the same submit places exactly one order.
        assertEquals(1, Orders.of(st()).list.size());
    }

    @Test
    public void orderEventsPostLogisticsMessages() throws Exception {
        start();
        Orders.Order o = order(11, 3, true);
        synchronized (server) {
            // The order was placed already paid, so shipping moves it on without any screen.
            Orders.of(st()).ship(o); // the warehouse hands it to the carrier
        }
        OrderDetail detail = start(OrderDetail.class, new Intent().putExtra("orderId", o.id + "").putExtra("nowType", "1"));
        // 確認收貨 asks first, and 確定 confirms it and opens TakeFinish.
        click(detail, "確認收貨");
        click(detail, "確定");
        next(detail, TakeFinish.class);
        AfterBuyDetail after = start(AfterBuyDetail.class, new Intent().putExtra("orderId", o.id + ""));
        type(after, R.id.after_buy_reason, "包裝破損");
        ListView rows = (ListView) after.findViewById(R.id.after_buy_list);
        waitFor("the goods", () -> rows.getChildCount() > 0);
        // Applying after-sales for the first goods row sets saleAfterFlag on the order's first
        // line.
        rows.getChildAt(0).findViewById(R.id.goods_row_btn).performClick();
        settle();
        assertEquals(1, o.lines.get(0).saleAfterFlag);

        ManageFragment main = startApp("user");
        UserCentreTest.tap(main, "消息中心", this);
        MessageList centre = next(main, MessageList.class);
        ListView list = (ListView) centre.findViewById(R.id.logistic_list);
        // Three logistics messages are expected: the after-sales one, the signed-for one and the
        // shipped one.
        waitFor("the messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Each row is built through the adapter with no view to reuse, so all three are read
            // even if the ListView laid out fewer.
            texts(list.getAdapter().getView(i, null, list), text);
        }
        // The regex fixes the order: after-sales first, then signed for, then shipped. The last
        // two carry the waybill number.
        assertTrue(text.toString(), text.toString().matches("(?s).*售後申請已提交，請等待審核\n優養深海魚油軟膠囊.*"
                + "您的訂單已簽收.*" + o.waybillNo + ".*您的訂單已發貨.*" + o.waybillNo + ".*"));
    }

    @Test
    public void boughtTabListsTheGoodsOfPaidOrders() throws Exception {
        start();
        // Two paid orders, one by direct mail and one by store pickup, and one unpaid order of
        // goods 6.
        order(8, 3, true);
        order(9, 2, true);
        order(6, 3, false);
        ManageFragment main = startApp("user");
        UserCentreTest.tap(main, "收藏夾", this);
        MyCollect collect = next(main, MyCollect.class);
        UserCentreTest.tap(collect, "已購買", this);
        waitFor("the goods bought", () -> screenText(collect).contains("米朵嬰幼兒配方奶粉 1段"));
        String text = screenText(collect);
        // Goods of both paid orders show in a fixed order, and the unpaid order's goods do not
        // show at all.
        assertTrue(text, text.indexOf("貝樂嬰兒柔濕巾 80抽") < text.indexOf("米朵嬰幼兒配方奶粉 1段"));
        assertFalse(text, text.contains("貝樂嬰兒紙尿褲 M碼"));
    }
}
