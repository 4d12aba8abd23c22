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
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.server.Addresses;
import com.cyvolin.yalong.server.Carts;
import com.cyvolin.yalong.server.Orders;
import com.cyvolin.yalong.server.ShopState;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.ui.AddNewAddress;
import com.cyvolin.yalong.ui.AddressAdministration;
import com.cyvolin.yalong.ui.ConfirmOrderPost;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.OrderGoodList;
import com.cyvolin.yalong.ui.PayCenter;
import com.cyvolin.yalong.ui.SelectCity;
import com.cyvolin.yalong.ui.SelectCounty;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Direct-mail checkout: J50 submit, J51 delivery address, J54 goods list, J55 fee texts, J117 analytics. */
public class OrderTest extends AppTest {
    protected User user;

    protected ShopState st() {
        return server.state();
    }

    /** Starts the app for a new user with the goods (id, quantity pairs) in the direct-mail cart, checked out as the cart does. */
    protected void checkout(int... goods) throws Exception {
        user = login("13900000001");
        startApp(null);
        StringBuilder ids = new StringBuilder();
        synchronized (server) {
            for (int i = 0; i < goods.length; i += 2) {
                Carts.Line l = Carts.of(st()).add(user, goods[i], 3);
                l.quantity = goods[i + 1];
                ids.append(ids.length() == 0 ? "" : ",").append(l.id);
            }
        }
        app().getSharedPreferences("myCartIdPre", 0).edit().putString("cartIdSel", ids.toString()).commit();
    }

    protected Addresses.Address address(String name) {
        synchronized (server) {
            return Addresses.of(st()).add(user, name, "13911112222", "廣東省", "深圳市", "福田區", "示例路8號", false);
        }
    }

    protected boolean shows(Activity a, String text) {
        return screenText(a).contains(text);
    }

    protected void waitText(Activity a, String text) {
        waitFor("\"" + text + "\"", () -> shows(a, text));
    }

    /** Taps the list row showing text, as the ListView does. */
    protected void clickItem(Activity a, int listId, String text) {
        ListView list = (ListView) a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (screenOf(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + screenOf(list));
    }

    /** Taps the row (the parent view) of the text, for rows that listen themselves. */
    protected void clickRowOf(Activity a, String text) {
        ((View) viewWithText(a, text).getParent()).performClick();
        settle();
    }

    protected static String screenOf(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(screenOf(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    protected void later(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The activity from started last for a result, given back code and data as the system would. */
    protected void giveResult(Activity from, Activity child) {
        shadowOf(from).receiveResult(shadowOf(from).peekNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    private ConfirmOrderPost confirm() {
        ConfirmOrderPost confirm = start(ConfirmOrderPost.class, null);
        waitFor("the goods", () -> !shows(confirm, "提交訂單"));
        return confirm;
    }

    /** 提交订单, through the warm tip when it shows. */
    private void submit(ConfirmOrderPost confirm) {
        click(confirm, "提交订单");
        if (confirm.findViewById(R.id.warm_tip_bg).isShown()) {
            click(confirm, R.id.close_warm_tip);
        }
    }

    @Test
    public void newAddressWithRegionPickersBecomesTheOrdersAddress() throws Exception {
        checkout(8, 1);
        ConfirmOrderPost confirm = confirm();
        waitFor("no address yet", () -> confirm.findViewById(R.id.orderNoneAddress).isShown());
        click(confirm, "提交订单");
        assertEquals("請添加收貨地址", ((TextView) confirm.findViewById(R.id.err_con)).getText().toString());

        click(confirm, R.id.orderNoneAddress);
        Intent addIntent = shadowOf(confirm).peekNextStartedActivityForResult().intent;
        ActivityController<AddNewAddress> c = Robolectric.buildActivity(AddNewAddress.class, addIntent).setup();
        AddNewAddress add = c.get();
        settle();
        click(add, "保存");
        assertEquals("請填寫收貨人姓名", toast());
        type(add, R.id.add_address_name, "陳小明");
        type(add, R.id.add_address_phone, "13922223333");
        type(add, R.id.add_address_detail, "科技路1號");
        click(add, "保存");
        assertEquals("請選擇所在地區", toast());

        click(add, R.id.add_address_region);
        waitText(add, "廣東省");
        clickRowOf(add, "廣東省");
        SelectCity city = next(add, SelectCity.class);
        waitText(city, "深圳市");
        clickRowOf(city, "深圳市");
        SelectCounty county = next(city, SelectCounty.class);
        waitText(county, "南山區");
        clickItem(county, R.id.region_list, "南山區");
        Intent back = shadowOf(county).getNextStartedActivity();
        assertEquals(AddNewAddress.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        c.pause().newIntent(back).resume();
        assertTrue(screenText(add), shows(add, "廣東省 深圳市 南山區"));

        click(add, "保存");
        waitFor("saved", add::isFinishing);
        Addresses.Address saved = Addresses.of(st()).defaultOf(user);
        assertEquals("南山區", saved.county);
        giveResult(confirm, add);
        waitText(confirm, "廣東省深圳市南山區科技路1號");
        assertTrue(shows(confirm, "陳小明"));
    }

    @Test
    public void chooseAnotherAddressFromTheList() throws Exception {
        checkout(8, 1);
        address("林家豪");
        Addresses.Address other = address("黃美玲");
        ConfirmOrderPost confirm = confirm();
        waitText(confirm, "林家豪");
        click(confirm, R.id.orderAddress);
        AddressAdministration list = next(confirm, AddressAdministration.class);
        waitText(list, "黃美玲");
        assertEquals("默認地址", viewWithText(list, "默認地址").getText().toString());
        clickItem(list, R.id.address_list, "黃美玲");
        assertEquals(other.id + "", shadowOf(list).getResultIntent().getStringExtra("data"));
        giveResult(confirm, list);
        waitText(confirm, "黃美玲");
        assertFalse(shows(confirm, "林家豪"));
    }

    @Test
    public void submitPlacesAnUnpaidOrderAndOpensPayCenter() throws Exception {
        checkout(8, 1, 6, 2);
        Addresses.Address home = address("林家豪");
        int stock = st().goods(8).getInt("warestock1");
        ConfirmOrderPost confirm = confirm();
        waitText(confirm, "林家豪");
        assertTrue(shows(confirm, "共3件"));
        click(confirm, "提交订单");
        assertTrue(confirm.findViewById(R.id.warm_tip_bg).isShown());
        assertTrue(shows(confirm, "同一收貨人每日限提交一筆直郵訂單。"));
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
            assertEquals(stock - 1, st().goods(8).getInt("warestock1"));
            assertTrue(Carts.of(st()).of(user).isEmpty());
            assertEquals(o.id, orders.analytics.get(0).getInt("orderId"));
            String info = app().getSharedPreferences("orderPayInfo", 0).getString("orderInfo", "");
            assertEquals(o.id, new org.json.JSONObject(info).getInt("id"));
        }
        assertEquals("post", app().getSharedPreferences("orderPayInfo", 0).getString("payWay", ""));
        assertTrue(app().getSharedPreferences("userInfo", 0).getBoolean("notTipAgainPost", false));
    }

    @Test
    public void refusedOrdersTellWhyAndShortStockGoesBackToTheCart() throws Exception {
        checkout(8, 3);
        address("林家豪");
        synchronized (server) {
            st().goods(8).put("warestock1", 2);
        }
        ConfirmOrderPost confirm = confirm();
        waitText(confirm, "林家豪");
        submit(confirm);
        assertEquals("對不起，您選擇商品库存不足", ((TextView) confirm.findViewById(R.id.err_con)).getText().toString());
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
            Orders.of(st()).place(user, earlier, Addresses.of(st()).defaultOf(user));
        }
        confirm = confirm();
        waitText(confirm, "林家豪");
        submit(confirm);
        assertEquals("您选择的收貨人信息今日已提交过直郵訂單", ((TextView) confirm.findViewById(R.id.err_con)).getText().toString());
        later(3);
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertEquals(1, Orders.of(st()).list.size());
    }

    @Test
    public void goodsOverTheCustomsLimitMustBeBoughtApart() throws Exception {
        checkout(8, 6, 11, 6);
        ConfirmOrderPost confirm = confirm();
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
        click(confirm, R.id.many_good);
        OrderGoodList goods = next(confirm, OrderGoodList.class);
        waitText(goods, "澳大利亞倉");
        assertTrue(shows(goods, "日本倉"));
        assertTrue(shows(goods, "貝樂嬰兒紙尿褲 M碼"));
    }

    @Test
    public void feeIconsExplainTheFees() throws Exception {
        checkout(8, 1);
        ConfirmOrderPost confirm = confirm();
        TextView tip = (TextView) confirm.findViewById(R.id.freightTip);
        click(confirm, R.id.freightIcon);
        assertEquals(st().systemSet().getString("postagedes"), tip.getText().toString());
        click(confirm, R.id.taxIcon);
        assertTrue(tip.getText().toString().startsWith("根據國家政策規定，跨境訂單稅費"));
        click(confirm, R.id.overseaIcon);
        assertEquals("根據支付寶相關規定，每筆訂單收取定金的1.00%的手續費，如有疑問請聯係客服", tip.getText().toString());
        assertTrue(tip.isShown());
    }
}
