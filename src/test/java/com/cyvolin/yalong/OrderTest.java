/*
 * Robolectric tests that walk the direct-mail order screens against the server state the app talks
 * to. Each test first builds data on the server under its lock: cart lines, addresses, a real-name
 * record, or orders moved straight to a status. It then starts a screen and drives it by clicks,
 * typing and looper time. Started activities are not launched here, so the tests pick up each
 * screen with next, or build it from its intent and hand results and new intents back themselves.
 * Assertions read both the visible text, gathered by a recursive walk of the view tree, and the
 * server records. The order and address helpers use the user field, so each test logs in (directly
 * or through checkout) before calling them.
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
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.server.Addresses;
import com.cyvolin.yalong.server.Carts;
import com.cyvolin.yalong.server.Orders;
import com.cyvolin.yalong.server.Profiles;
import com.cyvolin.yalong.server.ShopState;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.ui.AddNewAddress;
import com.cyvolin.yalong.ui.AddressAdministration;
import com.cyvolin.yalong.ui.AfterBuyCenter;
import com.cyvolin.yalong.ui.AfterBuyDetail;
import com.cyvolin.yalong.ui.ConfirmOrderPost;
import com.cyvolin.yalong.ui.EvaluateShowList;
import com.cyvolin.yalong.ui.EvaluateWrite;
import com.cyvolin.yalong.ui.ExpressDetail;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.MoneyBackTip;
import com.cyvolin.yalong.ui.OrderDetail;
import com.cyvolin.yalong.ui.OrderGoodList;
import com.cyvolin.yalong.ui.OrderList;
import com.cyvolin.yalong.ui.PayCenter;
import com.cyvolin.yalong.ui.SearchOrderInput;
import com.cyvolin.yalong.ui.SearchResultOrderPost;
import com.cyvolin.yalong.ui.SelectCity;
import com.cyvolin.yalong.ui.SelectCounty;
import com.cyvolin.yalong.ui.TakeFinish;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Direct-mail orders: submit, delivery address, goods list, fee texts, analytics,
 * lists, search and its history, detail, pay, cancel, confirm receipt,
 * delete, buy again, logistics, refund, review, after-sales.
 */
public class OrderTest extends AppTest {
    /**
     * The logged-in user, set by checkout or by a test's login call; order and address create
     * their records for this user, so it must be set before either runs.
     */
    private User user;

    /**
     * Fetches the server state on every call rather than keeping it, so each helper sees whatever
     * the server currently holds.
     */
    private ShopState st() {
        return server.state();
    }

    /** Starts the app for a new user with the goods (id, quantity pairs) in the direct-mail cart, checked out as the cart does. */
    private void checkout(int... goods) throws Exception {
        // checkout logs in and starts the app itself, so the tests that use it never call login
        // first.
        user = login("13900000001");
        startApp(null);
        StringBuilder ids = new StringBuilder();
        // Cart changes are made while holding the server's lock, so they happen as one step for
        // any other code that synchronizes on server.
        synchronized (server) {
            for (int i = 0; i < goods.length; i += 2) {
                // The quantity passed to add is then replaced by the pair's own quantity. For
                // checkout(8, 1, 6, 2) this gives two lines, goods 8 × 1 and goods 6 × 2, which
                // the confirm screen later totals as 共3件.
                Carts.Line l = Carts.of(st()).add(user, goods[i], 3);
                l.quantity = goods[i + 1];
                // Ids are joined with commas and no leading comma: the first id is appended bare
                // and later ones get a ',' before them, giving for example "a,b" for two lines.
                ids.append(ids.length() == 0 ? "" : ",").append(l.id);
            }
        }
        // commit writes synchronously, so the selection is already stored before the confirm
        // screen is started.
        app().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", ids.toString()).commit();
    }

    private Addresses.Address address(String name) {
        synchronized (server) {
            // Every address shares the same phone and region and differs only by name, so tests
            // tell addresses apart by the name they show.
            return Addresses.of(st()).add(user, name, "13911112222", "廣東省", "深圳市", "福田區", "示例路8號", false);
        }
    }

    /**
     * A substring match over the whole screen text, so partial text and text in hidden views also
     * count.
     */
    private boolean shows(Activity a, String text) {
        return screenText(a).contains(text);
    }

    private void waitText(Activity a, String text) {
        waitFor("\"" + text + "\"", () -> shows(a, text));
    }

    /** Taps the list row showing text, as the ListView does. */
    private void clickItem(Activity a, int listId, String text) {
        // Only the rows currently laid out as children are searched, so a row scrolled out of view
        // is not found.
        ListView list = (ListView) a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenOf(list.getChildAt(i)).contains(text)) {
                // Child index i is turned into an adapter position by adding the first visible
                // position, which is what the list's item-click listener receives; the row id
                // passed is 0.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                settle();
                return;
            }
        }
        // Fails with the whole list's text so the message shows which rows were there.
        throw new AssertionError("no row shows " + text + " in " + screenOf(list));
    }

    /** Taps the row (the parent view) of the text, for rows that listen themselves. */
    private void clickRowOf(Activity a, String text) {
        ((View) viewWithText(a, text).getParent()).performClick();
        // Clicks the text view's parent, so the row's own click listener runs rather than the
        // ListView's item-click path.
        settle();
    }

    /**
     * Depth-first dump of every TextView's text, one per line, including EditTexts, buttons and
     * views that are not shown. For example, a row holding text views "a" and "b" gives "a\nb\n".
     */
    private static String screenOf(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(screenOf(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private void later(long seconds) {
        // Moves the main looper's clock forward, so messages posted with a delay of up to that
        // many seconds run before settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Gives child's result back to from (which started it for a result), as the system would. */
    private void giveResult(Activity from, Activity child) {
        // The request intent is only peeked, not consumed; receiveResult uses it to find the
        // request code that from started child with. This assumes from has started nothing else
        // for a result since.
        shadowOf(from).receiveResult(shadowOf(from).peekNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** An order of the user's (goods id, quantity pairs) to their default address, moved on to status. */
    private Orders.Order order(int status, int... goods) throws Exception {
        synchronized (server) {
            // Lines are added to the server cart as in checkout, but they are passed straight to
            // place rather than selected through the app.
            List<Carts.Line> lines = new ArrayList<Carts.Line>();
            for (int i = 0; i < goods.length; i += 2) {
                lines.add(Carts.of(st()).add(user, goods[i], 3));
                lines.get(lines.size() - 1).quantity = goods[i + 1];
            }
            // The user's default address is reused when there is one; otherwise a new address is
            // added, so repeated calls in one test all ship to the same consignee.
            Addresses.Address a = Addresses.of(st()).defaultOf(user);
            Orders orders = Orders.of(st());
            Orders.Order o = orders.place(user, lines, a != null ? a : address("林家豪"));
            // A cancelled order is cancelled while still unpaid; any other non-unpaid status is
            // first paid, then shipped when it is at least SHIPPED.
            if (status == Orders.CANCELLED) {
                orders.cancel(o);
            } else if (status != Orders.UNPAID) {
                orders.pay(o);
                if (status >= Orders.SHIPPED) {
                    orders.ship(o);
                }
                // After the server's pay and ship transitions, the status is set directly to the
                // requested one, so states such as SIGNED are reached without the app. For
                // order(Orders.PAID, 6, 1), pay runs and ship runs only if PAID is at least
                // SHIPPED; the status then becomes PAID.
                o.status = status;
            }
            return o;
        }
    }

    /** The user centre's entry (its view id) to the order list, and the order's row there. */
    private OrderDetail detail(int entry, Orders.Order o) throws Exception {
        OrderList list = orders(entry);
        // The list searched is the one for the pager's current page, so whichever tab the entry
        // opens on decides where the order must appear.
        ListView rows = (ListView) list.findViewById(LISTS[list.<ViewPager>findViewById(R.id.orderList_pager).getCurrentItem()]);
        waitFor("the order", () -> screenOf(rows).contains(o.outOrderNo));
        clickItem(list, rows.getId(), o.outOrderNo);
        // Waits for the order number on the detail screen too, so callers get a screen whose order
        // has loaded.
        OrderDetail detail = next(list, OrderDetail.class);
        waitText(detail, o.outOrderNo);
        return detail;
    }

    /**
     * detail indexes this array by the pager's current page, so the ids must stay in page order; a
     * page index of five or more would fall outside it.
     */
    private static final int[] LISTS = {R.id.order_normal_qb_list, R.id.order_normal_fk_list, R.id.order_normal_fh_list,
            R.id.order_normal_sh_list, R.id.order_normal_pj_list};

    private OrderList orders(int entry) throws Exception {
        // Starts the app on its user tab, where the order-list entries are clicked.
        ManageFragment main = startApp("user");
        click(main, entry);
        return next(main, OrderList.class);
    }

    /** Clicks the view showing button in the row of list that shows rowText. */
    private void clickInRow(Activity a, int listId, String rowText, String button) {
        ListView list = (ListView) a.findViewById(listId);
        // Waits until the row has loaded, because the search below only looks at rows that are
        // already laid out.
        waitFor(rowText, () -> screenOf(list).contains(rowText));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenOf(list.getChildAt(i)).contains(rowText)) {
                ArrayList<View> found = new ArrayList<View>();
                // findViewsWithText matches on contained text regardless of case, so the loop
                // below keeps only views whose text is exactly the button label.
                list.getChildAt(i).findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
                for (View v : found) {
                    // Hidden views are skipped, so when a row holds both a hidden and a shown view
                    // with this label, only the shown one is clicked.
                    if (v.isShown() && ((TextView) v).getText().toString().equals(button)) {
                        v.performClick();
                        settle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no " + button + " in the row of " + rowText + ": " + screenOf(list));
    }

    private ConfirmOrderPost confirm() {
        // Started with no intent extras; the goods come from the selection that checkout stored.
        ConfirmOrderPost confirm = start(ConfirmOrderPost.class, null);
        // Returns only once the condition on the screen text holds, so callers see the confirm
        // screen after it has updated.
        waitFor("the goods", () -> !shows(confirm, "提交訂單"));
        return confirm;
    }

    /** 提交订单, through the warm tip when it shows. */
    private void submit(ConfirmOrderPost confirm) {
        click(confirm, "提交订单");
        // The warm tip overlay is closed only when it is showing after the click; whether it shows
        // depends on the app's state, such as a not-tip-again choice stored earlier.
        if (confirm.findViewById(R.id.warm_tip_bg).isShown()) {
            click(confirm, R.id.close_warm_tip);
        }
    }

    @Test
    public void newAddressWithRegionPickersBecomesTheOrdersAddress() throws Exception {
        checkout(8, 1);
        ConfirmOrderPost confirm = confirm();
        // No address exists for this new user, so the empty-address view stands in for the address
        // block.
        waitFor("no address yet", () -> confirm.findViewById(R.id.orderNoneAddress).isShown());
        click(confirm, "提交订单");
        // Submitting without an address does not start anything; the refusal appears in the
        // err_con text view.
        assertEquals("請添加收貨地址", ((TextView) confirm.findViewById(R.id.err_con)).getText().toString());

        click(confirm, R.id.orderNoneAddress);
        // The add-address screen was started for a result. It is built here from that same intent
        // so its result can later be handed back to confirm.
        Intent addIntent = shadowOf(confirm).peekNextStartedActivityForResult().intent;
        ActivityController<AddNewAddress> c = Robolectric.buildActivity(AddNewAddress.class, addIntent).setup();
        AddNewAddress add = c.get();
        settle();
        // Saving an empty form shows the name check first; the region check appears only once
        // name, phone and detail are filled in.
        click(add, "保存");
        assertEquals("請填寫收貨人姓名", toast());
        type(add, R.id.add_address_name, "陳小明");
        type(add, R.id.add_address_phone, "13922223333");
        type(add, R.id.add_address_detail, "科技路1號");
        click(add, "保存");
        assertEquals("請選擇所在地區", toast());

        // Region choice is a chain: the province picks lead to the city screen, and the city to
        // the county screen.
        click(add, R.id.add_address_region);
        waitText(add, "廣東省");
        clickRowOf(add, "廣東省");
        SelectCity city = next(add, SelectCity.class);
        waitText(city, "深圳市");
        clickRowOf(city, "深圳市");
        SelectCounty county = next(city, SelectCounty.class);
        waitText(county, "南山區");
        clickItem(county, R.id.region_list, "南山區");
        // The county screen returns by starting the add-address screen again with
        // FLAG_ACTIVITY_CLEAR_TOP, which on a device brings back the existing instance through
        // onNewIntent.
        Intent back = shadowOf(county).getNextStartedActivity();
        assertEquals(AddNewAddress.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Reproduces that return on the same controller: pause, deliver the intent, resume, so the
        // existing form keeps the fields typed so far.
        c.pause().newIntent(back).resume();
        // The form shows the region as three parts separated by spaces, while the confirm screen
        // later shows the full address joined with no spaces.
        assertTrue(screenText(add), shows(add, "廣東省 深圳市 南山區"));

        click(add, "保存");
        waitFor("saved", add::isFinishing);
        // The only address this user has is the one just saved, and defaultOf returns it.
        Addresses.Address saved = Addresses.of(st()).defaultOf(user);
        assertEquals("南山區", saved.county);
        giveResult(confirm, add);
        waitText(confirm, "廣東省深圳市南山區科技路1號");
        assertTrue(shows(confirm, "陳小明"));
    }

    @Test
    public void chooseAnotherAddressFromTheList() throws Exception {
        checkout(8, 1);
        // The first address added is the one confirm shows at first and the list marks as 默認地址;
        // the second is the one chosen.
        address("林家豪");
        Addresses.Address other = address("黃美玲");
        ConfirmOrderPost confirm = confirm();
        waitText(confirm, "林家豪");
        click(confirm, R.id.orderAddress);
        AddressAdministration list = next(confirm, AddressAdministration.class);
        waitText(list, "黃美玲");
        assertEquals("默認地址", viewWithText(list, "默認地址").getText().toString());
        clickItem(list, R.id.address_list, "黃美玲");
        // The address list returns the chosen address's id as a string in the "data" extra.
        assertEquals(other.id + "", shadowOf(list).getResultIntent().getStringExtra("data"));
        giveResult(confirm, list);
        waitText(confirm, "黃美玲");
        assertFalse(shows(confirm, "林家豪"));
    }

    @Test
    public void submitPlacesAnUnpaidOrderAndOpensPayCenter() throws Exception {
        // Two lines, goods 8 × 1 and goods 6 × 2, so the screen shows 3 pieces and the placed
        // order counts 3.
        checkout(8, 1, 6, 2);
        Addresses.Address home = address("林家豪");
        synchronized (server) {
            // Gives the user a real-name record for this order's consignee before the confirm
            // screen loads.
            Profiles.RealName r = Profiles.of(st()).addRealName(user);
            r.realname = "林家豪";
            r.idcard = "110105194912310021";
        }
        // Stock of goods 8 is read before submitting; placing the order takes the ordered quantity
        // of 1 off it.
        int stock = st().goods(8).getInt("warestock1");
        ConfirmOrderPost confirm = confirm();
        waitText(confirm, "林家豪");
        assertTrue(shows(confirm, "共3件"));
        click(confirm, "提交订单");
        // The first submission shows the warm tip about one direct-mail order per consignee per
        // day, rather than going straight to payment.
        assertTrue(confirm.findViewById(R.id.warm_tip_bg).isShown());
        assertTrue(shows(confirm, "同一收貨人每日限提交一筆直郵訂單。"));
        // Ticking not-tip-again before closing stores notTipAgainPost, which is checked at the end
        // of this test.
        click(confirm, R.id.not_tip_again_box);
        click(confirm, R.id.close_warm_tip);
        PayCenter pay = next(confirm, PayCenter.class);
        assertNotNull(pay);
        synchronized (server) {
            Orders orders = Orders.of(st());
            assertEquals(1, orders.list.size());
            Orders.Order o = orders.list.get(0);
            assertEquals(Orders.UNPAID, o.status);
            assertEquals(home.name, o.address.getString("name"));
            assertEquals(3, o.pieces());
            // Stock drops by exactly the quantity ordered of goods 8, and the cart lines become
            // the order, leaving the cart empty.
            assertEquals(stock - 1, st().goods(8).getInt("warestock1"));
            assertTrue(Carts.of(st()).of(user).isEmpty());
            assertEquals(o.id, orders.analytics.get(0).getInt("orderId"));
            // The pay screen is handed the order as JSON in orderPayInfo, and its id must match
            // the server's order.
            String info = app().getSharedPreferences("orderPayInfo", 0).getString("orderInfo", "");
            assertEquals(o.id, new org.json.JSONObject(info).getInt("id"));
        }
        assertEquals("post", app().getSharedPreferences("orderPayInfo", 0).getString("payWay", ""));
        assertTrue(app().getSharedPreferences("userInfo", 0).getBoolean("notTipAgainPost", false));
    }

    @Test
    public void refusedOrdersTellWhyAndShortStockGoesBackToTheCart() throws Exception {
        // Three of goods 8 are wanted against a stock of 2, so the server refuses the order for
        // short stock.
        checkout(8, 3);
        address("林家豪");
        synchronized (server) {
            st().goods(8).put("warestock1", 2);
        }
        ConfirmOrderPost confirm = confirm();
        waitText(confirm, "林家豪");
        submit(confirm);
        assertEquals("對不起，您選擇商品库存不足", ((TextView) confirm.findViewById(R.id.err_con)).getText().toString());
        // Three seconds later the confirm screen sends the user to the main screen's cart tab.
        later(3);
        Intent cart = shadowOf(confirm).getNextStartedActivity();
        assertEquals(ManageFragment.class.getName(), cart.getComponent().getClassName());
        assertEquals("cart", cart.getStringExtra("tabTo"));

        // The same consignee already has a direct-mail order today: the user stays to change it.
        synchronized (server) {
            st().goods(8).put("warestock1", 50);
            List<Carts.Line> earlier = new ArrayList<Carts.Line>();
            earlier.add(Carts.of(st()).add(user, 6, 3));
            earlier.get(0).quantity = 1;
            // An order placed directly on the server to the same default address gives this
            // consignee a direct-mail order for today.
            Orders.of(st()).place(user, earlier, Addresses.of(st()).defaultOf(user));
        }
        confirm = confirm();
        waitText(confirm, "林家豪");
        submit(confirm);
        assertEquals("您选择的收貨人信息今日已提交过直郵訂單", ((TextView) confirm.findViewById(R.id.err_con)).getText().toString());
        later(3);
        // Unlike the short-stock case, no screen is started after the delay, so the user stays to
        // change the consignee.
        assertNull(shadowOf(confirm).getNextStartedActivity());
        // Only the order placed earlier exists, so the refused submission created nothing.
        assertEquals(1, Orders.of(st()).list.size());
    }

    @Test
    public void goodsOverTheCustomsLimitMustBeBoughtApart() throws Exception {
        checkout(8, 6, 11, 6);
        ConfirmOrderPost confirm = confirm();
        // Goods over the customs limit are listed with a 返回修改 button in place of the usual form,
        // and that button only finishes the screen.
        waitText(confirm, "返回修改");
        assertTrue(shows(confirm, "抱歉，以下商品合計超過海關限額￥2000，請返回分次購買"));
        assertTrue(shows(confirm, "米朵嬰幼兒配方奶粉 1段"));
        click(confirm, "返回修改");
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void goodsListShowsTheWarehouseEachShipsFrom() throws Exception {
        checkout(8, 1, 6, 1);
        ConfirmOrderPost confirm = confirm();
        // The many-goods view opens the goods list for the lines being ordered.
        click(confirm, R.id.many_good);
        OrderGoodList goods = next(confirm, OrderGoodList.class);
        // Goods 8 and 6 ship from different warehouses, and the list names each one.
        waitText(goods, "澳大利亞倉");
        assertTrue(shows(goods, "日本倉"));
        assertTrue(shows(goods, "貝樂嬰兒紙尿褲 M碼"));
    }

    @Test
    public void feeIconsExplainTheFees() throws Exception {
        checkout(8, 1);
        ConfirmOrderPost confirm = confirm();
        // All three fee icons write into this one tip view, and each click replaces the text left
        // by the previous one.
        TextView tip = (TextView) confirm.findViewById(R.id.freightTip);
        click(confirm, R.id.freightIcon);
        // The freight text comes from the server's system settings, not from the app.
        assertEquals(st().systemSet().getString("postagedes"), tip.getText().toString());
        click(confirm, R.id.taxIcon);
        assertTrue(tip.getText().toString().startsWith("根據國家政策規定，跨境訂單稅費"));
        click(confirm, R.id.overseaIcon);
        assertEquals("根據支付寶相關規定，每筆訂單收取定金的1.00%的手續費，如有疑問請聯係客服", tip.getText().toString());
        assertTrue(tip.isShown());
    }

    @Test
    public void ordersShowUnderTheirStatusTab() throws Exception {
        user = login("13900000001");
        // One order in each of four statuses, so each status badge on the user tab counts exactly
        // 1.
        Orders.Order unpaid = order(Orders.UNPAID, 8, 1);
        order(Orders.PAID, 6, 1);
        Orders.Order shipped = order(Orders.SHIPPED, 11, 1);
        order(Orders.SIGNED, 7, 2);
        ManageFragment main = startApp("user");
        // The wait is on one badge only; once it reads 1, the other three are checked at once.
        waitFor("the counts", () -> ((TextView) main.findViewById(R.id.wait_get_num)).getText().toString().equals("1"));
        for (int id : new int[] {R.id.wait_pay_num, R.id.wait_send_num, R.id.wait_comment_num}) {
            assertEquals("1", ((TextView) main.findViewById(id)).getText().toString());
        }
        // The to-receive entry opens the list on that tab, which holds only the shipped order,
        // with a 確認收貨 action.
        click(main, R.id.user_daishouhuo);
        OrderList list = next(main, OrderList.class);
        ListView toReceive = (ListView) list.findViewById(R.id.order_normal_sh_list);
        waitFor("shipped", () -> screenOf(toReceive).contains(shipped.outOrderNo));
        assertEquals(1, toReceive.getAdapter().getCount());
        assertTrue(screenOf(toReceive).contains("確認收貨"));
        click(list, "待付款");
        ListView toPay = (ListView) list.findViewById(R.id.order_normal_fk_list);
        waitFor("unpaid", () -> screenOf(toPay).contains(unpaid.outOrderNo));
        assertEquals(1, toPay.getAdapter().getCount());
        assertTrue(screenOf(toPay).contains("去付款"));
        click(list, "全部");
        ListView all = (ListView) list.findViewById(R.id.order_normal_qb_list);
        // The adapter may still be null before the all-orders list loads, so the wait checks for
        // null before counting.
        waitFor("all four", () -> all.getAdapter() != null && all.getAdapter().getCount() == 4);
    }

    @Test
    public void searchFindsOrdersAndKeepsTheKeyword() throws Exception {
        user = login("13900000001");
        Orders.Order milk = order(Orders.PAID, 8, 1);
        order(Orders.PAID, 6, 1);
        OrderList list = orders(R.id.user_to_allorder);
        click(list, R.id.message_right_pic);
        SearchOrderInput input = next(list, SearchOrderInput.class);
        // An empty keyword is refused with a toast and no result screen.
        enter(input);
        assertEquals("請輸入要搜索的關鍵字~", toast());
        type(input, R.id.et_search, "奶粉");
        enter(input);
        SearchResultOrderPost result = next(input, SearchResultOrderPost.class);
        ListView rows = (ListView) result.findViewById(R.id.order_normal_qb_list);
        waitFor("the match", () -> screenOf(rows).contains(milk.outOrderNo));
        // Only goods 8's order matches the keyword; the other order's goods do not.
        assertEquals(1, rows.getAdapter().getCount());

        // A new input screen with orderSearchType post shows the saved keyword history.
        SearchOrderInput again = start(SearchOrderInput.class, new Intent().putExtra("orderSearchType", "post"));
        clickItem(again, R.id.search_listView, "奶粉");
        // Tapping a history entry stores it as the current search text and opens the results
        // again.
        assertEquals("奶粉", app().getSharedPreferences("userInfo", 0).getString("searchText", ""));
        next(again, SearchResultOrderPost.class);
        click(again, R.id.tv_clear_search);
        // Clearing the history hides the history block.
        assertFalse(again.findViewById(R.id.history).isShown());
    }

    private void enter(SearchOrderInput input) {
        EditText et = (EditText) input.findViewById(R.id.et_search);
        // Focus goes to the search field first so the ENTER key reaches it as it would from a
        // keyboard.
        shadowOf(input).setCurrentFocus(et);
        // Only the key-down event is sent; the screen's key handling acts on that.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    @Test
    public void unpaidOrderDetailHandsTheOrderToPayCenter() throws Exception {
        user = login("13900000001");
        Orders.Order o = order(Orders.UNPAID, 8, 1, 6, 1);
        OrderDetail detail = detail(R.id.user_daifukuan, o);
        // Moves the clock on one second before the screen text is read.
        later(1);
        // Worked totals for the figures checked below: 208 × 9.1% = 18.928, shown as 18.93; 208 +
        // 115 + 18.93 = 341.93; 1% of that is 3.4193, shown as 3.42; 341.93 + 3.42 = 345.35.
        String text = screenText(detail);
        assertTrue(text, text.contains("待付款") && text.contains("內完成支付，如果超時訂單自動取消。"));
        assertTrue(text, text.contains("廣東省深圳市福田區示例路8號") && text.contains("澳大利亞倉") && text.contains("日本倉"));
        // 208 + 115 reaches free freight; tax 9.1% of the taxable 208, service fee 1% of all.
        assertTrue(text, text.contains("￥18.93") && text.contains("￥3.42") && text.contains("￥345.35"));
        // a pickup order paid earlier left payWay store
        app().getSharedPreferences("orderPayInfo", 0).edit().putString("payWay", "store").commit();
        // Paying from the detail screen must replace the earlier store payWay with post and record
        // orderDetail as the source.
        click(detail, "去付款");
        next(detail, PayCenter.class);
        assertEquals("orderDetail", app().getSharedPreferences("orderPayInfo", 0).getString("nowType", ""));
        assertEquals("post", app().getSharedPreferences("orderPayInfo", 0).getString("payWay", ""));
        assertTrue(app().getSharedPreferences("orderPayInfo", 0).getString("orderInfo", "").contains(o.outOrderNo));
    }

    @Test
    public void cancelUnpaidOrderGivesTheStockBack() throws Exception {
        user = login("13900000001");
        int stock = st().goods(8).getInt("warestock1");
        // Two pieces of goods 8 come off the stock when the order is placed, and cancelling must
        // put both back.
        Orders.Order o = order(Orders.UNPAID, 8, 2);
        OrderDetail detail = detail(R.id.user_daifukuan, o);
        click(detail, "取消訂單");
        // Cancelling asks for confirmation first; the order changes only after 確定.
        assertEquals("確定取消該訂單嗎？", ((TextView) detail.findViewById(R.id.alert_tip_text)).getText().toString());
        click(detail, "確定");
        waitText(detail, "交易取消");
        assertEquals(Orders.CANCELLED, o.status);
        assertEquals(stock, st().goods(8).getInt("warestock1"));
    }

    @Test
    public void orderPaidMeanwhileIsNotCancelledAndUnpaidOnesLapse() throws Exception {
        user = login("13900000001");
        Orders.Order o = order(Orders.UNPAID, 8, 1);
        Orders.Order old = order(Orders.UNPAID, 6, 1);
        synchronized (server) {
            // Moves the second order's creation time back by one minute more than the payment
            // window, in milliseconds, so it is already overdue.
            old.createTime -= (Orders.PAY_MINUTES + 1) * 60000L;
        }
        OrderDetail detail = detail(R.id.user_daifukuan, o);
        synchronized (server) {
            // The order is paid on the server after the detail screen has loaded, so the screen
            // still offers to cancel it.
            Orders.of(st()).pay(o);
        }
        click(detail, "取消訂單");
        click(detail, "確定");
        // The cancel request leaves the now-paid order paid.
        assertEquals(Orders.PAID, o.status);
        // The overdue order ends up cancelled without the test cancelling it.
        assertEquals(Orders.CANCELLED, old.status);
    }

    @Test
    public void confirmReceiptLeadsToTradeSuccess() throws Exception {
        user = login("13900000001");
        Orders.Order o = order(Orders.SHIPPED, 11, 1);
        OrderDetail detail = detail(R.id.user_daishouhuo, o);
        assertTrue(shows(detail, "已發貨"));
        click(detail, "確認收貨");
        assertEquals("確認收貨該訂單嗎？", ((TextView) detail.findViewById(R.id.alert_tip_text)).getText().toString());
        click(detail, "確定");
        TakeFinish done = next(detail, TakeFinish.class);
        assertEquals(Orders.SIGNED, o.status);
        // The signed order's id is stored under orderStoreId in userInfo, for the review flow that
        // follows.
        assertEquals(o.id, app().getSharedPreferences("userInfo", 0).getInt("orderStoreId", -1));
        click(done, "去評價");
        next(done, EvaluateShowList.class);
    }

    @Test
    public void deleteCancelledOrderLeavesTheList() throws Exception {
        user = login("13900000001");
        Orders.Order o = order(Orders.CANCELLED, 8, 1);
        OrderDetail detail = detail(R.id.user_to_allorder, o);
        click(detail, "刪除訂單");
        click(detail, "確定");
        OrderList list = next(detail, OrderList.class);
        // Deleting only marks the order; the list then shows its empty view because no other
        // orders exist.
        assertTrue(o.deleted);
        waitFor("no orders", () -> list.findViewById(R.id.no_order_normal_qb).isShown());
    }

    @Test
    public void buyAgainPutsTheGoodsBackInTheCart() throws Exception {
        user = login("13900000001");
        // Two of goods 8 plus one of goods 11 give a cart total of 3 after buying again.
        Orders.Order o = order(Orders.SIGNED, 8, 2, 11, 1);
        OrderDetail detail = detail(R.id.user_daipingjia, o);
        click(detail, "再次購買");
        assertEquals("已添加至購物車", ((TextView) detail.findViewById(R.id.err_con)).getText().toString());
        later(2);
        // Two seconds after the message, the detail screen opens the cart tab.
        assertEquals("cart", shadowOf(detail).getNextStartedActivity().getStringExtra("tabTo"));
        assertEquals(3, Carts.of(st()).total(user));
        synchronized (server) {
            // Marking goods 11 with dropFlag makes the whole buy-again request fail: goods 8 is
            // not added either, so the cart total stays 3.
            st().goods(11).put("dropFlag", 1);
        }
        click(detail, "再次購買");
        assertEquals("商品由於活動等問題暫時無法加入購物車", ((TextView) detail.findViewById(R.id.err_con)).getText().toString());
        assertEquals(3, Carts.of(st()).total(user));
    }

    @Test
    public void logisticsShowsTheCarriersSteps() throws Exception {
        user = login("13900000001");
        Orders.Order shipped = order(Orders.SHIPPED, 11, 1);
        Orders.Order paid = order(Orders.PAID, 8, 1);
        OrderDetail detail = detail(R.id.user_daishouhuo, shipped);
        click(detail, "查看物流");
        ExpressDetail express = next(detail, ExpressDetail.class);
        ListView steps = (ListView) express.findViewById(R.id.express_list);
        // Five steps show at first, and the more-info control reveals one more, six in all.
        waitFor("the steps", () -> steps.getAdapter().getCount() == 5);
        assertTrue(shows(express, shipped.waybillNo));
        assertTrue(screenOf(steps).contains("快件已交給派件員，請保持電話暢通"));
        click(express, R.id.express_moreInfo);
        assertEquals(6, steps.getAdapter().getCount());

        OrderList list = orders(R.id.user_daifahuo);
        // A paid but unshipped order can also open logistics from its list row, and shows that
        // there is no tracking yet.
        clickInRow(list, R.id.order_normal_fh_list, paid.outOrderNo, "查看物流");
        ExpressDetail none = next(list, ExpressDetail.class);
        waitText(none, "暫無物流信息");
    }

    @Test
    public void refundOfAPaidOrderNotYetPrinted() throws Exception {
        user = login("13900000001");
        Orders.Order paid = order(Orders.PAID, 8, 1);
        Orders.Order printed = order(7, 6, 1);
        synchronized (server) {
            // The second order is marked printed; a printed order must not offer a refund.
            printed.printFlag = 1;
        }
        OrderDetail detail = detail(R.id.user_daifahuo, paid);
        click(detail, "申請退款");
        next(detail, MoneyBackTip.class);
        OrderList list = orders(R.id.user_daifahuo);
        ListView rows = (ListView) list.findViewById(R.id.order_normal_fh_list);
        waitFor("both", () -> screenOf(rows).contains(printed.outOrderNo) && screenOf(rows).contains(paid.outOrderNo));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of times the text occurs; for "a申請退款b" that is 2 − 1 = 1. The count includes
        // hidden views' text, so only one order's row carries the refund label at all.
        assertEquals(1, screenOf(rows).split("申請退款", -1).length - 1);
        clickInRow(list, R.id.order_normal_fh_list, paid.outOrderNo, "申請退款");
        MoneyBackTip refund = next(list, MoneyBackTip.class);
        click(refund, "提交申請");
        // A refund needs a reason; submitting without one shows a toast and keeps the screen open.
        assertEquals("請填寫退款原因", toast());
        type(refund, R.id.money_back_reason, "買錯了");
        click(refund, "提交申請");
        waitFor("sent", refund::isFinishing);
        // On success the server records refundStatus 1 and the reason typed.
        assertEquals(1, paid.refundStatus);
        assertEquals("買錯了", paid.refundReason);
    }

    @Test
    public void reviewingEveryGoodsCompletesTheOrder() throws Exception {
        user = login("13900000001");
        Orders.Order o = order(Orders.SIGNED, 8, 1, 6, 1);
        OrderDetail detail = detail(R.id.user_daipingjia, o);
        click(detail, "去評價");
        EvaluateShowList reviews = next(detail, EvaluateShowList.class);
        for (String title : new String[] {"米朵嬰幼兒配方奶粉 1段", "貝樂嬰兒紙尿褲 M碼"}) {
            // Each goods line has its own 評價 button, and each review opens a separate write screen
            // for a result.
            clickInRow(reviews, R.id.evaluate_show_view, title, "評價");
            EvaluateWrite write = next(reviews, EvaluateWrite.class);
            click(write, "提交評價");
            assertEquals("請填寫評價內容", toast());
            type(write, R.id.evaluate_content, "很好用");
            click(write, "提交評價");
            waitFor("saved", write::isFinishing);
            // Handing each write screen's result back lets the review list update before the next
            // goods is reviewed.
            giveResult(reviews, write);
        }
        // Once every goods line is reviewed, the list finishes itself and the order becomes DONE
        // with one comment per goods.
        waitFor("all reviewed", reviews::isFinishing);
        assertEquals(Orders.DONE, o.status);
        assertEquals(2, Orders.of(st()).comments.size());
    }

    @Test
    public void afterSalesForAGoodsOfASignedOrder() throws Exception {
        user = login("13900000001");
        Orders.Order o = order(Orders.SIGNED, 8, 1);
        OrderDetail detail = detail(R.id.user_daipingjia, o);
        // The first 申請售後 is on the product row of the order detail and opens the after-sales
        // screen for that goods.
        clickInRow(detail, R.id.orderDetailProList, "米朵嬰幼兒配方奶粉 1段", "申請售後");
        AfterBuyDetail after = next(detail, AfterBuyDetail.class);
        clickInRow(after, R.id.after_buy_list, "米朵嬰幼兒配方奶粉 1段", "申請售後");
        // The after-sales screen asks for a reason before accepting the request.
        assertEquals("請填寫售後原因", toast());
        type(after, R.id.after_buy_reason, "包裝破損");
        clickInRow(after, R.id.after_buy_list, "米朵嬰幼兒配方奶粉 1段", "申請售後");
        waitText(after, "售後處理中");
        // The request marks the order's first line, the only one here, with saleAfterFlag 1.
        assertEquals(1, o.lines.get(0).saleAfterFlag);

        ManageFragment main = startApp("user");
        click(main, R.id.user_shouhou);
        AfterBuyCenter center = next(main, AfterBuyCenter.class);
        // The after-sales centre lists the order by number with its in-progress status.
        waitText(center, "訂單號：" + o.outOrderNo + "  售後處理中");
    }
}
