/*
 * Robolectric tests for store-pickup ordering and the screens around it, driven against the
 * server's in-process shop state, which they change while holding a lock on server. checkout()
 * fills the cart and marks its lines selected through the myCartIdPre preference, so that confirm
 * screens started afterwards load them. order() instead builds an order straight on the server and
 * steps it through pay, pack, to-store and pick-up until it reaches the status asked for. Screens
 * started for a result get it back through giveResult(), and list rows are found by their shown
 * text with screenOf() and clickInRow(). Each test checks both what the screens show and what the
 * server holds afterwards: orders, stock, coupons, rebate value and default stores.
 */
package com.cyvolin.yalong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.server.Addresses;
import com.cyvolin.yalong.server.BackendServer;
import com.cyvolin.yalong.server.Carts;
import com.cyvolin.yalong.server.Coupons;
import com.cyvolin.yalong.server.Profiles;
import com.cyvolin.yalong.server.Orders;
import com.cyvolin.yalong.server.ShopState;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.server.UserStores;
import com.cyvolin.yalong.ui.AddNewAddress;
import com.cyvolin.yalong.ui.AddressAdministration;
import com.cyvolin.yalong.ui.ConfirmOrderByself;
import com.cyvolin.yalong.ui.ConfirmOrderPost;
import com.cyvolin.yalong.ui.CouponCardSel;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.MessageList;
import com.cyvolin.yalong.ui.OrderStoreDetail;
import com.cyvolin.yalong.ui.OrderStoreList;
import com.cyvolin.yalong.ui.OrderStoreMessage;
import com.cyvolin.yalong.ui.PayCenter;
import com.cyvolin.yalong.ui.SearchOrderInput;
import com.cyvolin.yalong.ui.SearchResultOrder;
import com.cyvolin.yalong.ui.SelZitiAddr;
import com.cyvolin.yalong.ui.SelectCouponList;
import com.cyvolin.yalong.ui.StoreAddress;
import com.cyvolin.yalong.ui.StoreDetail;
import com.cyvolin.yalong.ui.StoreSel;
import com.cyvolin.yalong.ui.TwoDimensionCode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Store-pickup orders: submit, store, pickup person, coupon / card / rebate value,
 * deposit or full, lists, search, row actions, detail, pickup code,
 * notices, stores; the direct-mail coupon and the pickup-point page.
 */
public class PickupTest extends AppTest {
    /**
     * Set by checkout() or by a test's own login() before any helper that reads it.
     */
    private User user;

    private ShopState st() {
        return server.state();
    }

    /** A new user with these goods (id, quantity pairs) in the pickup cart, checked out as the cart does. */
    private void checkout(int shipWay, int... goods) throws Exception {
        // Logs in a fresh user, so each checkout starts with no addresses, coupons or default
        // store.
        user = login("13900000001");
        StringBuilder ids = new StringBuilder();
        synchronized (server) {
            // Goods come in flat pairs: checkout(2, 1, 2) puts two of goods 1 in the pickup cart.
            // An odd count of numbers would read past the end at goods[i + 1] and throw.
            for (int i = 0; i < goods.length; i += 2) {
                Carts.Line l = Carts.of(st()).add(user, goods[i], shipWay);
                l.quantity = goods[i + 1];
                ids.append(ids.length() == 0 ? "" : ",").append(l.id);
            }
        }
        app().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", ids.toString()).commit();
    }

    private Addresses.Address person(String name) {
        synchronized (server) {
            // Adds an address for the user while holding the lock. Pickup orders use addresses as
            // their pickup person.
            return Addresses.of(st()).add(user, name, "13911112222", "廣東省", "深圳市", "福田區", "示例路8號", false);
        }
    }

    private void defaultStore(int id) {
        synchronized (server) {
            // The confirm screen starts with the user's default store already chosen.
            UserStores.of(st()).set(user, id);
        }
    }

    private ConfirmOrderByself confirm() {
        ConfirmOrderByself confirm = start(ConfirmOrderByself.class, null);
        // Waits until the goods total shows, so the money fields can be read.
        waitFor("the money", () -> !text(confirm, R.id.goodsPrice).isEmpty());
        return confirm;
    }

    /** 提交訂單, through the warm tip when it shows. */
    private void submit(Activity confirm, String button) {
        click(confirm, button);
        // The tip is checked only after the click, because submitting is what brings it up.
        // Closing it lets the submit carry on to PayCenter.
        if (confirm.findViewById(R.id.warm_tip_bg).isShown()) {
            click(confirm, R.id.close_warm_tip);
        }
    }

    private Orders.Order placed() {
        synchronized (server) {
            List<Orders.Order> list = Orders.of(st()).list;
            // The newest order is last in the server's list, so this returns what the latest
            // submit placed.
            return list.get(list.size() - 1);
        }
    }

    /** An order of the user's (goods id, quantity pairs) at store 2, moved on to status. */
    private Orders.Order order(int status, int... goods) throws Exception {
        // Builds the order with the bill for the same lines, then ties it to store 2 by hand.
        synchronized (server) {
            List<Carts.Line> lines = new ArrayList<Carts.Line>();
            for (int i = 0; i < goods.length; i += 2) {
                lines.add(Carts.of(st()).add(user, goods[i], 2));
                lines.get(lines.size() - 1).quantity = goods[i + 1];
            }
            Orders orders = Orders.of(st());
            // The user's default address serves as the pickup person when there is one; otherwise
            // a new one is made.
            Addresses.Address a = Addresses.of(st()).defaultOf(user);
            Orders.Order o = orders.place(user, lines, a != null ? a : person("林家豪"), orders.bill(lines, null, null, 0, 1));
            o.store = ShopState.copy(st().store(2));
            // storeType 1 is the deposit kind; payInFullInsteadOfTheDeposit expects 2 when the
            // order is paid in full.
            o.storeType = 1;
            // A cancelled order is cancelled straight from unpaid and is never paid first.
            if (status == Orders.CANCELLED) {
                orders.cancel(o);
            } else if (status != Orders.UNPAID) {
                orders.pay(o);
                if (status >= Orders.PACKED) {
                    orders.pack(o);
                }
                if (status >= Orders.AT_STORE) {
                    orders.toStore(o);
                }
                if (status >= Orders.PICKED_UP) {
                    orders.pickUp(o);
                }
            }
            return o;
        }
    }

    private OrderStoreList storeOrders(int entry) {
        ManageFragment main = startApp("user");
        // The entry tapped decides which tab OrderStoreList opens on, as
        // loggedOutThePickupOrdersOpenAfterLogin checks.
        click(main, entry);
        return next(main, OrderStoreList.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shows(Activity a, String text) {
        return screenText(a).contains(text);
    }

    private void waitText(Activity a, String text) {
        // The label is the text in quotes, so a timeout names what never appeared.
        waitFor("\"" + text + "\"", () -> shows(a, text));
    }

    private static String screenOf(View v) {
        StringBuilder sb = new StringBuilder();
        // Only shown TextViews count, one line each, so hidden buttons and labels inside a row are
        // left out.
        if (v instanceof TextView && v.isShown()) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(screenOf(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Clicks the shown view reading button in the row of list that shows rowText. */
    private void clickInRow(Activity a, int listId, String rowText, String button) {
        ListView list = (ListView) a.findViewById(listId);
        // Waits until some row shows rowText. It then walks the laid-out children, not the
        // adapter, so the row must actually be on screen.
        waitFor(rowText, () -> screenOf(list).contains(rowText));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenOf(list.getChildAt(i)).contains(rowText)) {
                ArrayList<View> found = new ArrayList<View>();
                // findViewsWithText matches substrings without regard to case, so asking for 取消
                // would also find 取消訂單.
                list.getChildAt(i).findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
                for (View v : found) {
                    // Requiring exact text and a shown view picks the button itself. The first
                    // match is clicked and the looper settled.
                    if (v.isShown() && ((TextView) v).getText().toString().equals(button)) {
                        v.performClick();
                        settle();
                        return;
                    }
                }
            }
        }
        // Reached only when no row held a shown button with that exact text. The message lists the
        // text of the whole list.
        throw new AssertionError("no " + button + " in the row of " + rowText + ": " + screenOf(list));
    }

    /** Gives child's result back to from, which started it for a result, as the system would. */
    private void giveResult(Activity from, Activity child) {
        // Works only if from started the child with startActivityForResult, since only such a
        // request is taken from the queue. The child's result code and data are delivered to from.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    @Test
    public void submitAPickupOrderFromTheCart() throws Exception {
        // Two units of goods 1 go to the pickup cart, with a pickup person and store 2 as the
        // default.
        checkout(2, 1, 2);
        person("林家豪");
        defaultStore(2);
        ManageFragment main = startApp("cart");
        waitFor("the cart", () -> !main.findViewById(R.id.cartProgress).isShown());
        click(main, R.id.edit_off_sel_all);
        // The count in the button label follows the selected quantity of two.
        click(main, "去結算(2)");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent is replayed through a controller so the test can later pause and resume this
        // same confirm screen.
        ActivityController<ConfirmOrderByself> c = Robolectric.buildActivity(ConfirmOrderByself.class, intent).setup();
        ConfirmOrderByself confirm = c.get();
        // What remains to pay at the store is 256 − 76.8 = 179.20. Waiting for it means the bill
        // has loaded.
        waitFor("the money", () -> text(confirm, R.id.store_pay_money).equals("￥179.20"));
        assertTrue(shows(confirm, "南山門店-廣東省深圳市南山區示範大道88號"));
        assertTrue(shows(confirm, "林家豪") && shows(confirm, "x2"));
        // a 30% deposit of 256 online with its 1% fee, the rest at the store
        assertEquals("￥256.0", text(confirm, R.id.goodsPrice));
        assertEquals("￥76.8", text(confirm, R.id.dingjinPrice));
        // 76.8 × 1.01 = 77.568, shown rounded to 77.57.
        assertEquals("￥77.57", text(confirm, R.id.half_depositPrice));
        // Stock is read before submitting so the two units taken by the order can be checked
        // afterwards.
        int stock = st().goods(1).getInt("warestock2");

        click(confirm, "提交訂單");
        // The warm tip warns that orders not picked up in time are cancelled automatically.
        assertTrue(shows(confirm, "逾期未提貨的訂單將自動取消。"));
        click(confirm, R.id.close_warm_tip);
        next(confirm, PayCenter.class);
        Orders.Order o = placed();
        assertEquals(Orders.UNPAID, o.status);
        assertEquals(2, o.store.getInt("id"));
        assertEquals(1, o.storeType);
        assertEquals(77.57, o.bill.depositPrice, 0.001);
        // Placing the order takes the two units off warestock2 and empties the cart.
        assertEquals(stock - 2, st().goods(1).getInt("warestock2"));
        assertTrue(Carts.of(st()).of(user).isEmpty());
        // The pay data for PayCenter is written with payWay store, and its order JSON holds the
        // new outOrderNo.
        assertEquals("store", app().getSharedPreferences("orderPayInfo", 0).getString("payWay", ""));
        assertTrue(app().getSharedPreferences("orderPayInfo", 0).getString("orderInfo", "").contains(o.outOrderNo));

        // back from paying, the confirm screen gives way to the order's detail
        c.pause().resume();
        OrderStoreDetail detail = next(confirm, OrderStoreDetail.class);
        // Once paying is done the confirm screen finishes, so back does not return to it.
        assertTrue(confirm.isFinishing());
        waitText(detail, "訂單編號：" + o.outOrderNo);
        assertTrue(shows(detail, "待付款") && shows(detail, "南山門店-廣東省深圳市南山區示範大道88號"));
        MyApplication application = (MyApplication) detail.getApplication();
        application.setTCOrder(null); // the detail's 去付款 builds the analytics order itself
        click(detail, "去付款");
        next(detail, PayCenter.class);
        // The prefix of toString ties the analytics order to this order's id.
        assertTrue(application.getTCOrder().toString().startsWith("Order " + o.id + " "));
    }

    @Test
    public void submitWithoutAStoreOpensThePickerWhereOneBecomesTheDefault() throws Exception {
        checkout(2, 1, 1);
        person("林家豪");
        ConfirmOrderByself confirm = confirm();
        // With no default store the label asks for one, and submitting opens StoreSel instead of
        // placing the order.
        assertEquals("請選擇提貨門店", text(confirm, R.id.store_address));
        click(confirm, "提交訂單");
        StoreSel sel = next(confirm, StoreSel.class);
        clickInRow(sel, R.id.coupon_center_list, "南山門店", "設為默認");
        // Setting a default writes store 2 to the server at once, before 確定 is tapped.
        assertEquals(2, UserStores.of(st()).defaultOf(user));
        assertTrue(screenOf(sel.findViewById(R.id.coupon_center_list)).contains("默認門店"));
        click(sel, "確定");
        // The picker returns the chosen store's id as a string extra.
        assertEquals("2", shadowOf(sel).getResultIntent().getStringExtra("storeId"));
        giveResult(confirm, sel);
        // This label joins name and address with an em dash, while the order screens use a hyphen.
        assertEquals("南山門店—廣東省深圳市南山區示範大道88號", text(confirm, R.id.store_address));

        // the next confirm screen starts at the default store
        ConfirmOrderByself again = confirm();
        waitFor("the default store", () -> text(again, R.id.store_address).startsWith("南山門店"));
    }

    @Test
    public void aRepeatOrderWithoutTheTipGoesToTheStoreChosen() throws Exception {
        checkout(2, 3, 1);
        person("林家豪");
        defaultStore(1);
        // as after an order with 不再提示 ticked
        app().getSharedPreferences("userInfo", 0).edit().putBoolean("notTipAgain", true)
                .putString("alertModifyTimeStore", "2024-05-01 10:00:00").commit();
        ConfirmOrderByself confirm = confirm();
        click(confirm, R.id.to_select_store);
        StoreSel sel = next(confirm, StoreSel.class);
        waitFor("the stores", () -> screenOf(sel.findViewById(R.id.coupon_center_list)).contains("天河門店"));
        // The row is clicked by its full label, the store name and address joined by an em dash.
        click(sel, "天河門店—廣東省廣州市天河區樣板街6號");
        click(sel, "確定");
        giveResult(confirm, sel);
        click(confirm, "提交訂單");
        next(confirm, PayCenter.class);
        // The order goes to store 3, the one chosen, and the default store 1 is left unchanged.
        assertEquals(3, placed().store.getInt("id"));
        assertEquals(1, UserStores.of(st()).defaultOf(user));
    }

    @Test
    public void chooseThePickupPerson() throws Exception {
        checkout(2, 1, 1);
        defaultStore(1);
        ConfirmOrderByself confirm = confirm();
        // With no address at all, the box that asks for a pickup person shows.
        assertTrue(confirm.findViewById(R.id.no_person_box).isShown());
        click(confirm, "提交訂單");
        // Submit stops with a toast, and no order reaches the server.
        assertEquals("請先填寫提貨人信息", ShadowToast.getTextOfLatestToast());
        assertTrue(Orders.of(st()).list.isEmpty());

        // addresses made meanwhile; back from the new-address page the default one is read
        person("林家豪");
        person("黃美玲");
        click(confirm, R.id.no_person_box);
        // The new-address page is returned from without filling in its form; the screen then reads
        // the server's addresses again.
        giveResult(confirm, next(confirm, AddNewAddress.class));
        waitText(confirm, "林家豪");
        click(confirm, R.id.select_people_box);
        AddressAdministration book = next(confirm, AddressAdministration.class);
        waitText(book, "黃美玲");
        // Picking the second person in the address book returns that person to the confirm screen.
        click(book, "黃美玲");
        giveResult(confirm, book);
        waitText(confirm, "黃美玲");
        submit(confirm, "提交訂單");
        next(confirm, PayCenter.class);
        // The chosen person is saved as the order's address.
        assertEquals("黃美玲", placed().address.getString("name"));
    }

    @Test
    public void couponCardAndRebateValueComeOffTheOrder() throws Exception {
        checkout(2, 2, 1);
        person("林家豪");
        defaultStore(1);
        Coupons coupons = Coupons.of(st());
        synchronized (server) {
            // Gives coupon templates 1 and 2, a card worth 10%, and 20 of rebate value.
            coupons.give(user, coupons.templates.get(1));
            coupons.give(user, coupons.templates.get(2));
            coupons.openCard(user, 10, "九折優惠卡", 30);
            coupons.addRebate(user, 20, "好友下單返利");
        }
        ConfirmOrderByself confirm = confirm();
        // the largest coupon and the best card are taken by default
        waitFor("the card", () -> text(confirm, R.id.confirmCardSaveMoney).equals("—￥21.8"));
        assertEquals("2張可用", text(confirm, R.id.coupon_count));
        // The larger coupon, worth 30, is chosen by default.
        assertEquals("—￥30.0", text(confirm, R.id.special_money));
        assertEquals("—10%商品總價", text(confirm, R.id.selCouponCardMoney));
        // The 20 of rebate value is offered but is taken only after the switch is tapped.
        assertEquals("當前可用共20.0", text(confirm, R.id.couponPoint_count));

        click(confirm, R.id.selCouponCard);
        CouponCardSel cards = next(confirm, CouponCardSel.class);
        assertTrue(shows(cards, "✓ 省10%"));
        click(cards, "不使用");
        giveResult(confirm, cards);
        // 不使用 leaves the card unused and hides its saving row.
        assertEquals("未使用", text(confirm, R.id.selCouponCardMoney));
        assertFalse(confirm.findViewById(R.id.orderCardSaveBox).isShown());

        click(confirm, R.id.selCouponPointMoney);
        // Turning the switch on takes the whole 20 off.
        assertEquals("—￥20.0", text(confirm, R.id.confirmPointSaveMoney));

        click(confirm, R.id.to_select_coupon);
        SelectCouponList list = next(confirm, SelectCouponList.class);
        waitText(list, "滿100可用");
        click(list, "全場通用，滿100減10");
        giveResult(confirm, list);
        // Coupon 1 replaces the default coupon, taking 10 off instead of 30.
        assertEquals("—￥10.0", text(confirm, R.id.special_money));
        // the coupon chosen stays when the points are switched off and on again
        click(confirm, R.id.selCouponPointMoney);
        click(confirm, R.id.selCouponPointMoney);
        assertEquals("—￥10.0", text(confirm, R.id.special_money));

        submit(confirm, "提交訂單");
        next(confirm, PayCenter.class);
        Orders.Order o = placed();
        // 218 - 10 - 20, 30% of it online with 1% fee
        assertEquals(188.56, o.bill.actualPrice, 0.001);
        assertEquals(56.96, o.bill.depositPrice, 0.001);
        // Only the coupon chosen is used. The card stays unused, and the rebate value is spent
        // down to 0.
        assertTrue(coupons.find(user, 1).used);
        assertFalse(coupons.find(user, 2).used);
        assertFalse(coupons.cardsOf(user).get(0).used);
        assertEquals(0, user.rebateValue, 0.001);
    }

    @Test
    public void withoutTheirListsThePickersOpenAndThePointsSwitchWorksAgain() throws Exception {
        checkout(2, 2, 1);
        ConfirmOrderByself[] confirm = new ConfirmOrderByself[1];
        ConfirmOrderPost[] post = new ConfirmOrderPost[1];
        // Both confirm screens are built inside offline(), so their coupon, card and store lists
        // never load.
        offline(() -> {
            confirm[0] = Robolectric.buildActivity(ConfirmOrderByself.class).setup().get();
            post[0] = Robolectric.buildActivity(ConfirmOrderPost.class).setup().get();
        });
        // Each picker still opens from a screen whose list never loaded.
        click(confirm[0], R.id.to_select_coupon);
        next(confirm[0], SelectCouponList.class);
        click(confirm[0], R.id.selCouponCard);
        next(confirm[0], CouponCardSel.class);
        click(confirm[0], R.id.to_select_store);
        next(confirm[0], StoreSel.class);
        click(post[0], R.id.selCoupon);
        next(post[0], SelectCouponList.class);
        // a switch whose request fails does not lock the next one
        offline(() -> click(confirm[0], R.id.selCouponPointMoney));
        click(confirm[0], R.id.selCouponPointMoney);
        // The second tap goes through: the switch reads 不使用 and the total is still the full 218.0.
        assertEquals("不使用", text(confirm[0], R.id.selCouponPointMoney));
        assertEquals("￥218.0", text(confirm[0], R.id.goodsPrice));
    }

    @Test
    public void goodsInAnActivityTakeNeitherCardNorRebateValue() throws Exception {
        // Three units of goods 10, one of goods 4 and one of goods 15, all for pickup.
        checkout(2, 10, 3, 4, 1, 15, 1);
        synchronized (server) {
            Carts.of(st()).find(user, 15, 2).promotionId = 2; // the gift of goods 4's promotion, as its picker adds it
            Coupons.of(st()).openCard(user, 10, "九折優惠卡", 30);
            Coupons.of(st()).addRebate(user, 20, "好友下單返利");
        }
        person("林家豪");
        defaultStore(1);
        ConfirmOrderByself confirm = confirm();
        // Activity goods block the card, and the label says why, while the rebate switch is
        // hidden.
        assertEquals("不可用於活動商品", text(confirm, R.id.selCouponCardMoney));
        assertFalse(confirm.findViewById(R.id.selCouponPointMoney).isShown());
        click(confirm, R.id.selCouponCard);
        assertTrue(shows(next(confirm, CouponCardSel.class), "不可用於活動商品"));
        // 264 reaches 滿199減20 and 99 滿99送茶包: 20 off and the gift (39), nothing else
        assertEquals("—￥59.0", text(confirm, R.id.promotion_money));
        submit(confirm, "提交訂單");
        next(confirm, PayCenter.class);
        // The gift line stays at quantity 1 on the order. Neither the card nor the rebate is
        // taken, so the user keeps all 20.
        assertEquals(1, placed().line(15).quantity);
        assertEquals(0, placed().bill.rebateCardPrice + placed().bill.rebateValue, 0.001);
        assertEquals(20, user.rebateValue, 0.001);
    }

    @Test
    public void payInFullInsteadOfTheDeposit() throws Exception {
        checkout(2, 1, 2);
        person("林家豪");
        defaultStore(1);
        ConfirmOrderByself confirm = confirm();
        // The deposit is the default; pay_price_select opens the choice between the deposit and
        // full payment.
        assertEquals("30%定金", text(confirm, R.id.pay_money_text));
        click(confirm, R.id.pay_price_select);
        assertTrue(confirm.findViewById(R.id.select_pay_price_box).isShown());
        assertEquals("支付30%定金", text(confirm, R.id.pay_half_money));
        click(confirm, "全款支付");
        assertEquals("全款支付", text(confirm, R.id.pay_money_text));
        assertFalse(confirm.findViewById(R.id.dingjinBox).isShown());
        // Two units at 128 make 256, and with the 1% fee 256 × 1.01 = 258.56 is paid online.
        assertEquals("￥258.56", text(confirm, R.id.depositPrice));
        click(confirm, R.id.serviceIcon);
        assertEquals("根據支付寶相關規定，每筆訂單收取商品金額1%的手續費，如有疑問請聯系客服。", text(confirm, R.id.serviceTip));
        submit(confirm, "提交訂單");
        next(confirm, PayCenter.class);
        // Paying in full sets storeType 2 and makes the deposit equal the actual price.
        assertEquals(2, placed().storeType);
        assertEquals(placed().bill.actualPrice, placed().bill.depositPrice, 0.001);
    }

    @Test
    public void pickupOrdersShowUnderTheirStatusTab() throws Exception {
        user = login("13900000001");
        // Five orders, one for each status and each with different goods, so every row is easy to
        // tell apart.
        Orders.Order unpaid = order(Orders.UNPAID, 1, 1);
        Orders.Order paid = order(Orders.PAID, 3, 1);
        Orders.Order ready = order(Orders.AT_STORE, 4, 1);
        Orders.Order done = order(Orders.PICKED_UP, 6, 1);
        order(Orders.CANCELLED, 7, 1);
        ManageFragment main = startApp("user");
        // The badges count one order awaiting pickup and one awaiting payment.
        waitFor("the counts", () -> text(main, R.id.wait_quhuo_num).equals("1"));
        assertEquals("1", text(main, R.id.wait_fukuan_num));
        click(main, R.id.user_daiquhuo);
        OrderStoreList list = next(main, OrderStoreList.class);
        // The four arrays line up by index: the tab, its list, the order expected in it and the
        // button its row shows.
        String[] tabs = {"待取貨", "待付款", "待打包", "已完成"};
        int[] lists = {R.id.order_normal_sh_list, R.id.order_normal_fk_list, R.id.order_normal_fh_list, R.id.order_normal_pj_list};
        Orders.Order[] expected = {ready, unpaid, paid, done};
        String[] buttons = {"查看取貨碼", "去付款", "申請退款", "去評價"};
        for (int i = 0; i < tabs.length; i++) {
            // The first tab needs no click, because the user_daiquhuo entry opens the list on 待取貨.
            if (i > 0) {
                click(list, tabs[i]);
            }
            ListView rows = (ListView) list.findViewById(lists[i]);
            String no = expected[i].outOrderNo;
            waitFor(tabs[i], () -> screenOf(rows).contains(no));
            assertEquals(1, rows.getAdapter().getCount());
            assertTrue(screenOf(rows), screenOf(rows).contains(buttons[i]));
        }
        click(list, "全部");
        ListView all = (ListView) list.findViewById(R.id.order_normal_qb_list);
        waitFor("all five", () -> all.getAdapter() != null && all.getAdapter().getCount() == 5);
        // 全部 lists all five orders, and the cancelled one reads 交易取消.
        assertTrue(screenOf(all).contains("交易取消"));
    }

    @Test
    public void loggedOutThePickupOrdersOpenAfterLogin() throws Exception {
        synchronized (server) {
            // A second user exists on the server but is not logged in.
            st().newUser().phone = "13900000002";
        }
        // page_chage names the tab: OrderStoreList 全部, OrderStoreList3 待取貨, OrderStoreList4 已完成
        int[][] entries = {{R.id.user_to_zitiorder, 0}, {R.id.user_daiquhuo, 3}, {R.id.user_yiwancheng, 4}};
        for (int[] entry : entries) {
            // Each pass clears the stored user, so every entry goes through LoginActivity first.
            app().getSharedPreferences("userInfo", 0).edit().putString("user", "").commit();
            ManageFragment main = startApp("user");
            click(main, entry[0]);
            LoginActivity login = next(main, LoginActivity.class);
            smsLogin(login, "13900000002");
            OrderStoreList list = next(login, OrderStoreList.class);
            // After the SMS login the list opens on the tab the entry asked for.
            assertEquals(entry[1], ((android.support.v4.view.ViewPager) list.findViewById(R.id.orderList_pager)).getCurrentItem());
        }
    }

    @Test
    public void searchMyPickupOrders() throws Exception {
        user = login("13900000001");
        order(Orders.PAID, 1, 1);
        Orders.Order nappies = order(Orders.PACKED, 6, 2);
        OrderStoreList list = storeOrders(R.id.user_to_zitiorder);
        click(list, R.id.message_right_pic);
        SearchOrderInput input = next(list, SearchOrderInput.class);
        enter(input);
        // Enter on an empty field shows a toast and leaves the search screen open.
        assertEquals("請輸入要搜索的關鍵字~", ShadowToast.getTextOfLatestToast());
        type(input, R.id.et_search, "紙尿褲");
        enter(input);
        SearchResultOrder result = next(input, SearchResultOrder.class);
        ListView rows = (ListView) result.findViewById(R.id.order_normal_qb_list);
        waitFor("the match", () -> screenOf(rows).contains(nappies.outOrderNo));
        assertEquals(1, rows.getAdapter().getCount());
        // The packed order's row has no 申請退款, because refunds end once the store packs.
        assertFalse(screenOf(rows), screenOf(rows).contains("申請退款")); // packed
        click(result, "貝樂嬰兒紙尿褲 M碼");
        // Tapping a goods name opens its product page with proData set to the goods id.
        assertEquals("6", shadowOf(result).getNextStartedActivity().getStringExtra("proData"));
    }

    private void enter(SearchOrderInput input) {
        EditText et = (EditText) input.findViewById(R.id.et_search);
        // Focus is set first so the screen treats the field as current. Only the ACTION_DOWN of
        // enter is dispatched, so handlers that wait for ACTION_UP would not fire.
        shadowOf(input).setCurrentFocus(et);
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    @Test
    public void payCancelAndDeleteFromTheListRow() throws Exception {
        user = login("13900000001");
        Orders.Order o = order(Orders.UNPAID, 1, 2);
        int stock = st().goods(1).getInt("warestock2");
        OrderStoreList list = storeOrders(R.id.user_daifukuan1);
        // 去付款 in the row writes the pay data and the analytics order, just as submitting does.
        clickInRow(list, R.id.order_normal_fk_list, o.outOrderNo, "去付款");
        next(list, PayCenter.class);
        assertTrue(app().getSharedPreferences("orderPayInfo", 0).getString("orderInfo", "").contains(o.outOrderNo));
        assertTrue(((MyApplication) list.getApplication()).getTCOrder().toString().startsWith("Order " + o.id + " "));
        click(list, "花語玫瑰保濕面霜 50ml");
        assertEquals("1", shadowOf(list).getNextStartedActivity().getStringExtra("proData"));

        clickInRow(list, R.id.order_normal_fk_list, o.outOrderNo, "取消訂單");
        // Cancelling asks first, and 取消 closes the dialog without touching the order.
        assertEquals("確定取消該門店自提訂單嗎？", text(list, R.id.alert_title));
        click(list, "取消");
        assertFalse(list.findViewById(R.id.delete_order_alert).isShown());
        clickInRow(list, R.id.order_normal_fk_list, o.outOrderNo, "取消訂單");
        click(list, "確定");
        // 確定 cancels the order and puts its two units back into warestock2. The row stays in the
        // tab, now reading 交易取消.
        assertEquals(Orders.CANCELLED, o.status);
        assertEquals(stock + 2, st().goods(1).getInt("warestock2"));
        assertTrue(screenOf(list.findViewById(R.id.order_normal_fk_list)).contains("交易取消"));

        ListView rows = (ListView) list.findViewById(R.id.order_normal_fk_list);
        // The delete control is reached by id, because the only order is in the first row.
        rows.getChildAt(0).findViewById(R.id.order_store_delete).performClick();
        assertEquals("確定刪除該門店自提訂單嗎？", text(list, R.id.alert_title));
        click(list, "確定");
        // Deleting marks the order deleted on the server and removes it from the list.
        assertTrue(o.deleted);
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void detailOffersRefundOnlyUntilTheStorePacks() throws Exception {
        user = login("13900000001");
        Orders.Order o = order(Orders.PAID, 1, 1);
        OrderStoreList list = storeOrders(R.id.user_daidabao);
        ListView rows = (ListView) list.findViewById(R.id.order_normal_fh_list);
        waitFor("the order", () -> screenOf(rows).contains(o.outOrderNo));
        rows.getChildAt(0).findViewById(R.id.trade_list_box).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<OrderStoreDetail> c = Robolectric.buildActivity(OrderStoreDetail.class, intent).setup();
        OrderStoreDetail detail = c.get();
        waitText(detail, "已付款");
        // A paid order shows the refund button in its detail.
        assertTrue(detail.findViewById(R.id.to_money_back).isShown());
        waitFor("the pickup time", () -> shows(detail, "門店提貨時間為每日10:00-21:00"));

        synchronized (server) {
            Orders.of(st()).pack(o);
        }
        // Pausing and resuming the same detail makes it load the order again and show the packed
        // state.
        c.pause().resume();
        waitText(detail, "待打包");
        // Once the order is packed, the refund button is gone, and the detail does not show the
        // order as cancelled.
        assertFalse(detail.findViewById(R.id.to_money_back).isShown());
        assertFalse(shows(detail, "交易已取消"));
        click(detail, "查看取貨碼");
        next(detail, TwoDimensionCode.class);
    }

    @Test
    public void thePickupCodeOfAnOrderAtTheStore() throws Exception {
        user = login("13900000001");
        Orders.Order unpaid = order(Orders.UNPAID, 1, 1);
        Orders.Order o = order(Orders.AT_STORE, 3, 1);
        OrderStoreList list = storeOrders(R.id.user_daiquhuo);
        clickInRow(list, R.id.order_normal_sh_list, o.outOrderNo, "查看取貨碼");
        TwoDimensionCode code = next(list, TwoDimensionCode.class);
        waitText(code, o.verificationCode);
        // The pickup code is six digits, and the text under the image is outOrderNo, a dollar
        // sign, then the code.
        assertTrue(o.verificationCode.matches("\\d{6}"));
        assertEquals(o.outOrderNo + "$" + o.verificationCode, text(code, R.id.tiaoxingma_code));
        assertEquals("請前往【南山門店-廣東省深圳市南山區示範大道88號】進行提貨", text(code, R.id.order_store));
        // The first ten characters of the time, year-month-day with hyphens, become year 年 month 月
        // day. 日- then starts the valid range.
        String day = Orders.time(o.createTime).substring(0, 10).replaceFirst("-", "年").replace("-", "月");
        assertTrue(text(code, R.id.effective_date_start).startsWith(day + "日-"));
        // the QR image: loaded by the screen, a PNG of what the screen prints under it
        waitFor("the QR image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso hands images over in 200 ms batches
            return ((ImageView) code.findViewById(R.id.get_trade_img_line)).getDrawable() != null;
        });
        // The image path comes from the server's selfcode endpoint. ZXing's QR reader decodes the
        // fetched PNG back to the text printed under it.
        String path = new JSONObject(new String(fetch(BackendServer.BASE_URL + "/order/selfcode?appkey=k&orderId=" + o.id),
                StandardCharsets.UTF_8)).getJSONObject("selfOrder").getString("veriCodePath");
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(fetch(path)));
        int w = png.getWidth(), h = png.getHeight();
        assertEquals(o.outOrderNo + "$" + o.verificationCode, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, png.getRGB(0, 0, w, h, null, 0, w))))).getText());

        // an unpaid order has no code yet
        app().getSharedPreferences("userInfo", 0).edit().putInt("orderStoreId", unpaid.id).commit();
        TwoDimensionCode none = start(TwoDimensionCode.class, null);
        assertFalse(shows(none, unpaid.outOrderNo));
    }

    @Test
    public void anOrderAtTheStoreSendsAPickupNotice() throws Exception {
        user = login("13900000001");
        Orders.Order o = order(Orders.AT_STORE, 1, 1);
        ManageFragment main = startApp("user");
        click(main, "消息中心");
        MessageList centre = next(main, MessageList.class);
        click(centre, R.id.msg_pickup_box);
        OrderStoreMessage notices = next(centre, OrderStoreMessage.class);
        // Moving the order to the store posts a pickup notice that names the store and shows the
        // order as paid by deposit.
        waitText(notices, "您的訂單已到店，請憑提取碼到【南山門店】提貨");
        assertTrue(shows(notices, "花語玫瑰保濕面霜 50ml") && shows(notices, "定金支付"));
        click(notices, "花語玫瑰保濕面霜 50ml");
        next(notices, OrderStoreDetail.class);
        // Tapping the notice's goods opens OrderStoreDetail, passing the order through
        // orderStoreId.
        assertEquals(o.id, app().getSharedPreferences("userInfo", 0).getInt("orderStoreId", -1));
    }

    @Test
    public void viewTheStoresAndSetMyDefault() throws Exception {
        user = login("13900000001");
        ManageFragment main = startApp("user");
        click(main, "提貨地址");
        StoreAddress stores = next(main, StoreAddress.class);
        waitText(stores, "天河門店");
        assertTrue(shows(stores, "廣東省廣州市天河區樣板街6號") && shows(stores, "020-00000003"));
        // A new user has no default store, so no row shows 默認門店 yet.
        assertFalse(shows(stores, "默認門店"));
        View row = ((ViewGroup) stores.findViewById(R.id.store_list)).getChildAt(2);
        // The third row is store 3. Tapping its button makes store 3 the default, and the button
        // then reads 默認門店.
        row.findViewById(R.id.store_select_btn).performClick();
        settle();
        assertEquals(3, UserStores.of(st()).defaultOf(user));
        waitText(stores, "默認門店");
        assertEquals("默認門店", ((TextView) ((ViewGroup) stores.findViewById(R.id.store_list)).getChildAt(2)
                .findViewById(R.id.store_select_btn)).getText().toString());
        ((ViewGroup) stores.findViewById(R.id.store_list)).getChildAt(0).findViewById(R.id.store_address_img).performClick();
        // Tapping the first row's image opens StoreDetail, titled 門店實拍.
        assertEquals("門店實拍", text(next(stores, StoreDetail.class), R.id.message_title_name));

        // opened offline, 重新加載 once online fetches the list again
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        StoreAddress offline = start(StoreAddress.class, null);
        // With no active network, StoreAddress shows its no-network page instead of the list.
        assertTrue(offline.findViewById(R.id.no_network_page).isShown());
        defaultStore(1);
        shadowOf(cm).setActiveNetworkInfo(online);
        // The default changes to store 1 while the page is offline. Reloading once online fetches
        // the list again, and its first row now reads 默認門店.
        click(offline, "重新加載");
        waitFor("the new default", () -> ((TextView) ((ViewGroup) offline.findViewById(R.id.store_list)).getChildAt(0)
                .findViewById(R.id.store_select_btn)).getText().toString().equals("默認門店"));
    }

    @Test
    public void chooseTheCouponOfADirectMailOrder() throws Exception {
        // Goods 6 and goods 1 go by direct mail (way 3). A real-name record is added so that
        // submitting passes.
        checkout(3, 6, 1, 1, 1);
        person("林家豪");
        Coupons coupons = Coupons.of(st());
        synchronized (server) {
            Profiles.of(st()).addRealName(user);
            for (int id : new int[] {1, 2, 4}) {
                coupons.give(user, coupons.templates.get(id));
            }
        }
        ConfirmOrderPost confirm = start(ConfirmOrderPost.class, null);
        // the store-pickup coupon does not count; the nappies coupon (15) is the largest
        waitFor("the coupons", () -> text(confirm, R.id.coupon_count).equals("2張可用"));
        waitFor("the saving", () -> text(confirm, R.id.confirmSaveMoney).equals("-￥15.0"));
        click(confirm, R.id.selCoupon);
        SelectCouponList list = next(confirm, SelectCouponList.class);
        click(list, "不使用優惠券");
        giveResult(confirm, list);
        // Choosing 不使用優惠券 leaves no coupon applied.
        assertEquals("未使用", text(confirm, R.id.selCouponMoney));
        click(confirm, R.id.selCoupon);
        list = next(confirm, SelectCouponList.class);
        waitText(list, "全場通用，滿100減10");
        click(list, "全場通用，滿100減10");
        giveResult(confirm, list);
        assertEquals("-￥10.0", text(confirm, R.id.confirmSaveMoney));
        // The direct-mail screen labels its button 提交订单, not 提交訂單 as on the pickup screen.
        submit(confirm, "提交订单");
        next(confirm, PayCenter.class);
        // The order saves the 10 of the coupon chosen, and coupon 4 stays unused.
        assertEquals(10, placed().bill.savePrice, 0.001);
        assertTrue(coupons.find(user, 1).used);
        assertFalse(coupons.find(user, 4).used);
    }

    @Test
    public void thePickupPointPageMakesAStoreTheDefault() throws Exception {
        // The cart hides its pickup-point bar in both branches, so nothing opens this page.
        user = login("13900000001");
        SelZitiAddr page = start(SelZitiAddr.class, null);
        waitText(page, "廣東省深圳市福田區示例路1號");
        click(page, "福田門店");
        // Tapping a store finishes the page and makes store 1 the default on the server.
        assertTrue(page.isFinishing());
        assertEquals(1, UserStores.of(st()).defaultOf(user));
    }
}
