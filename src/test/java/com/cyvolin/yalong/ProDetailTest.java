/*
 * Drives the product detail screen (ProDetail) through the app's own UI under Robolectric, usually
 * starting from the home tab, and checks both what the screen shows and what the in-memory server
 * recorded. The helpers open a product from a home grid, wait until the detail shows its title,
 * read views by id and climb from a text to its list row. Tests change server state inside
 * `synchronized (server)` before or during a run, then assert on toasts, drawable ids, started
 * intents and the server's carts, favourites, footprints and default stores. Work that follows a
 * tap is waited on through settle() or waitFor before anything is asserted.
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
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolin.yalong.server.Carts;
import com.cyvolin.yalong.server.Collects;
import com.cyvolin.yalong.server.ShopState;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.server.UserStores;
import com.cyvolin.yalong.ui.CommentCenter;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.ui.ProDetailFreight;
import com.cyvolin.yalong.ui.ProDetailPromotion;
import com.cyvolin.yalong.ui.ProDetailTuijianDetail;
import com.cyvolin.yalong.ui.SearchResultPromotion;
import com.cyvolin.yalong.utils.TagLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Product detail jobs, each from the home tab (tap a product) as a user goes.
 * Goods 1 "花語玫瑰保濕面霜 50ml" is on the home tab; its "for you" pager lists the other goods.
 */
public class ProDetailTest extends AppTest {
    /**
     * Title of goods 1, which most tests open; its recommendation pager is the way into the other
     * goods.
     */
    static final String ROSE = "花語玫瑰保濕面霜 50ml";

    /** Starts the app at home and opens the product with this title from a home goods grid. */
    ProDetail openFromHome(String title) {
        // Waiting for the home section text makes sure the goods grid has loaded, so the tap by
        // title finds a view.
        ManageFragment main = startApp(null);
        waitFor("home goods", () -> screenText(main).contains("精選商品"));
        click(main, title);
        return opened(main, title);
    }

    /** The ProDetail that from started, once it shows the product with this title. */
    ProDetail opened(Activity from, String title) {
        // The detail fills in its fields after it starts, so the title is polled first and
        // settle() then lets the remaining posted work run before callers read other views.
        ProDetail pd = next(from, ProDetail.class);
        waitFor("the detail of " + title, () -> text(pd, R.id.proDetailTitle).contains(title));
        settle();
        return pd;
    }

    /** The row (child of a list or grid) that shows text. */
    View rowOf(Activity a, String text) {
        // Precondition: the text must sit inside an AdapterView. The walk stops at the direct
        // child of that view, so findViewById on the result reaches the row's other widgets, such
        // as its cart button or default-store label.
        View v = viewWithText(a, text);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * The id must name a TextView (or a subclass), or the cast throws.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * isShown is true only when the view and every ancestor are visible and attached, so a view
     * inside a closed panel reads as not shown.
     */
    static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    static int imageRes(Activity a, int id) {
        // The Robolectric shadow reports the resource id the drawable was created from, which lets
        // tests compare the image against R.drawable constants.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void waitForToast(String text) {
        // Only the most recent toast is compared, and the text must match exactly.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms); // the detail ignores a second cart or favourite tap within 400 / 800 ms
    }

    void click(View v) {
        // settle() after the click lets handlers and posted work finish before the caller asserts.
        v.performClick();
        settle();
    }

    /** Adds count listed goods (copies of goods 15, ids from 101) to the shop, which has 15. */
    @SuppressWarnings("unchecked")
    void addGoods(int count) throws Exception {
        // Reaches the private goods map by reflection. Holding the server's lock keeps these puts
        // from interleaving with requests the server is serving.
        Field f = ShopState.class.getDeclaredField("goods");
        f.setAccessible(true);
        synchronized (server) {
            Map<Integer, JSONObject> goods = (Map<Integer, JSONObject>) f.get(server.state());
            // Adds exactly count entries. For example, addGoods(12) writes ids 101 to 112, each
            // built from goods 15 with its id and title replaced. A count of 0 adds nothing.
            for (int id = 101; id < 101 + count; id++) {
                goods.put(id, ShopState.copy(goods.get(15)).put("id", id).put("title", "森茶茶包 " + id));
            }
        }
    }

    void assertStarted(Activity from, Class<?> cls) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks the
        // next start after the previous check. A missing start yields null, so the assertion fails
        // on the class name instead of throwing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent == null ? null : intent.getComponent().getClassName());
    }

    void waitForHint(ProDetail pd, String text) {
        // Both conditions are needed: the hint box must be visible and its message must match
        // exactly.
        waitFor("hint " + text, () -> shown(pd, R.id.log_err_hint) && text(pd, R.id.err_con).equals(text));
    }

    @Test
    public void viewDetailRecordsFootprint() throws Exception {
        User u = login("13900000024");
        synchronized (server) {
            server.state().goods(1).put("priceApp", 127.96); // its tenths round up to a whole unit
        }
        ProDetail pd = openFromHome(ROSE);
        // With priceApp set to 127.96, the main price field shows "128.0".
        assertEquals("128.0", text(pd, R.id.mainGangBi));
        String screen = screenText(pd);
        assertTrue(screen, screen.contains("128.0") && screen.contains("7.6折") && screen.contains("已售 320件"));
        assertTrue(screen, screen.contains("林**購買了此商品") && screen.contains("品牌故事") && screen.contains("法國品牌"));
        assertFalse("goods 1 has no promotion", shown(pd, R.id.proDetailTag));
        assertEquals("全場通用，滿100減10;門店自提滿200減30;花語品牌滿150減20;", text(pd, R.id.pro_coupon));
        // The opened product's data is cached in the "proInfo" preferences under "proData".
        assertTrue(pd.getSharedPreferences("proInfo", 0).getString("proData", "").contains(ROSE));
        View page = pd.findViewById(R.id.product_scrollview);
        // A scroll of only 10 px is already enough to make the tab bar's alpha positive.
        page.scrollTo(0, 10);
        assertTrue("the tab bar fades in", pd.findViewById(R.id.pro_tab).getAlpha() > 0);
        // Tapping the comments tab scrolls the page far down, past 1000 px here, and the top
        // button then brings it back to 0 and hides itself.
        click(pd, R.id.pro_com);
        assertTrue("the page scrolls to the comments", page.getScrollY() > 1000);
        click(pd, R.id.toTopImg);
        assertEquals(0, page.getScrollY());
        assertFalse(shown(pd, R.id.toTopImg));
        synchronized (server) {
            // Opening the detail while logged in leaves a footprint on the server for this user
            // and goods 1.
            assertNotNull(Collects.find(Collects.of(server.state()).footprints, u, 1));
        }
    }

    @Test
    public void chooseVariantSwitchesProduct() throws Exception {
        login("13900000025");
        ProDetail pd = openFromHome(ROSE);
        click(pd, R.id.proDetailSelType);
        assertTrue(shown(pd, R.id.selProType));
        // Picking the other size reloads the page as goods 2. The picker's price and chosen-type
        // fields follow it, and the cart line then holds goods 2, not goods 1.
        click(pd, "100ml");
        waitFor("goods 2", () -> text(pd, R.id.proDetailTitle).equals("花語玫瑰保濕面霜 100ml"));
        assertEquals("￥ 218.0", text(pd, R.id.alertGangBi));
        assertEquals("100ml", text(pd, R.id.pro_type));
        click(pd, R.id.typeAddCartZiti);
        waitForToast("添加成功");
        synchronized (server) {
            List<Carts.Line> lines = Carts.of(server.state()).lines;
            assertEquals(1, lines.size());
            assertEquals(2, lines.get(0).goodsId);
        }
    }

    @Test
    public void deliveryWayAndQuantityLimits() throws Exception {
        // No login is needed for the quantity picker. Decreasing from 1 leaves 1, so 1 is the
        // floor.
        ProDetail pd = openFromHome(ROSE);
        click(pd, R.id.proDetailSelType);
        click(pd, R.id.numDec);
        assertEquals("1", text(pd, R.id.pro_detail_numIn));
        // Ten taps from 1 would reach 11. The store-pickup cap of 10 stops the last tap and shows
        // the limit toast.
        for (int i = 0; i < 10; i++) {
            click(pd, R.id.numAdd);
        }
        assertEquals("10", text(pd, R.id.pro_detail_numIn));
        assertEquals("門店自提該商品最多只能購買10件", ShadowToast.getTextOfLatestToast());
        click(pd, R.id.close_selType);
        // Switching to direct mail changes the picker price and resets the quantity to 1, and its
        // cap is 6: six taps from 1 would reach 7, so the last tap is refused with the direct-mail
        // limit toast.
        click(pd, R.id.proDetailPostBsc);
        waitFor("the direct-mail price", () -> text(pd, R.id.alertGangBi).equals("￥ 135.0"));
        click(pd, R.id.proDetailSelType);
        assertEquals("1", text(pd, R.id.pro_detail_numIn));
        for (int i = 0; i < 6; i++) {
            click(pd, R.id.numAdd);
        }
        assertEquals("6", text(pd, R.id.pro_detail_numIn));
        assertEquals("国内直邮該商品最多只能購買6件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToCartUpdatesBadge() throws Exception {
        User u = login("13900000027");
        ProDetail pd = openFromHome(ROSE);
        // The cart badge stays hidden until something is in the cart.
        assertFalse(shown(pd, R.id.proDetailCartNumBox));
        click(pd, R.id.proDetailSelType);
        // One tap from 1 gives 2, so the badge, and the server line found with arguments 1 and 2,
        // both show a quantity of 2.
        click(pd, R.id.numAdd);
        click(pd, R.id.typeAddCartZiti);
        waitForToast("添加成功");
        assertEquals("2", text(pd, R.id.proDetailCartNum));
        assertTrue(shown(pd, R.id.proDetailCartNumBox));
        assertFalse("the picker closes", shown(pd, R.id.selProType));
        synchronized (server) {
            Carts.Line line = Carts.of(server.state()).find(u, 1, 2);
            assertEquals(2, line.quantity);
            // Goods 1 has no promotion, and its cart line stores promotionId -1.
            assertEquals(-1, line.promotionId);
        }
    }

    @Test
    public void addAndRemoveFavourite() throws Exception {
        User u = login("13900000028");
        ProDetail pd = openFromHome(ROSE);
        // The star image, tracked by drawable id, tells whether the product is a favourite.
        assertEquals(R.drawable.detail_collect_nor, imageRes(pd, R.id.proDetailCollectStatus));
        click(pd, R.id.proDetailCollect);
        waitFor("the star", () -> imageRes(pd, R.id.proDetailCollectStatus) == R.drawable.detail_collect_sel);
        synchronized (server) {
            assertNotNull(Collects.find(Collects.of(server.state()).favourites, u, 1));
        }
        // 850 ms is longer than the 800 ms the detail ignores after a favourite tap, so the second
        // tap counts.
        pause(850);
        click(pd, R.id.proDetailCollect);
        waitFor("the star off", () -> imageRes(pd, R.id.proDetailCollectStatus) == R.drawable.detail_collect_nor);
        synchronized (server) {
            assertNull(Collects.find(Collects.of(server.state()).favourites, u, 1));
        }
        // Adding and removing a favourite shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remindMeOfFlashSale() throws Exception {
        login("13900000029");
        ProDetail rose = openFromHome(ROSE);
        // The flash-sale goods are reached through goods 1's recommendations, and the reminder tip
        // shows because the sale has not started.
        click(rose, "禾康膠原蛋白飲");
        ProDetail pd = opened(rose, "禾康膠原蛋白飲");
        assertTrue(shown(pd, R.id.kaiqiangTip));
        assertTrue(screenText(pd).contains("距開始"));
        assertEquals(R.drawable.bt_kaiqiang, imageRes(pd, R.id.kaiqiangTipImg));
        click(pd, R.id.kaiqiangTipImg);
        waitFor("the grey bell", () -> imageRes(pd, R.id.kaiqiangTipImg) == R.drawable.bt_kaiqiang_hui);
        // Reopening from the first detail and still seeing the grey bell shows the reminder is
        // kept beyond the screen that set it.
        click(rose, "禾康膠原蛋白飲");
        ProDetail again = opened(rose, "禾康膠原蛋白飲");
        assertEquals("the reminder is kept", R.drawable.bt_kaiqiang_hui, imageRes(again, R.id.kaiqiangTipImg));
    }

    @Test
    public void readFreight() {
        ProDetail pd = openFromHome(ROSE);
        click(pd, R.id.yunfeiTextBox);
        ProDetailFreight freight = next(pd, ProDetailFreight.class);
        assertTrue(screenText(freight).contains("国内直邮滿199元包郵，不滿199元收取運費10元；門店自提免運費"));
        click(freight, R.id.closeSelCouponCard);
        // The close button finishes the freight screen.
        assertTrue(freight.isFinishing());
    }

    @Test
    public void viewPromotions() {
        // This product has a promotion, so its tag row is shown and opens the promotion list.
        ProDetail pd = openFromHome("優養維生素C咀嚼片");
        assertTrue(shown(pd, R.id.proDetailTag));
        click(pd, R.id.proDetailTag);
        ProDetailPromotion promo = next(pd, ProDetailPromotion.class);
        click(promo, "滿199減20");
        // Choosing a promotion starts the promotion search screen, with the id, type and tag name
        // passed as string extras.
        Intent intent = shadowOf(promo).getNextStartedActivity();
        assertEquals(SearchResultPromotion.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("promotionId"));
        assertEquals("查看專場", intent.getStringExtra("type"));
        assertEquals("滿減", intent.getStringExtra("saleTagName"));
    }

    @Test
    public void readComments() {
        ProDetail pd = openFromHome(ROSE);
        // The header counts all 10 comments of goods 1, while the preview shows only some of them:
        // one reviewer appears and another does not.
        assertEquals("商品評價（10）", text(pd, R.id.allComNum));
        String preview = screenText(pd);
        assertTrue(preview, preview.contains("思思") && !preview.contains("阿杰"));
        click(pd, "阿敏");
        // Tapping a preview row opens the comment screen, with the product id passed as the string
        // "1".
        CommentCenter byRow = next(pd, CommentCenter.class);
        assertEquals("1", byRow.getIntent().getStringExtra("pro_id"));
        click(pd, R.id.toProCom);
        CommentCenter all = next(pd, CommentCenter.class);
        AdapterView<?> list = (AdapterView<?>) all.findViewById(R.id.com_list);
        // The full list loads all 10 comments. Its header splits them 8 good, 1 neutral and 1 bad,
        // which sums to 10.
        waitFor("all comments", () -> list.getCount() == 10);
        assertEquals("全部（10）  好評（8）  中評（1）  差評（1）", text(all, R.id.com_count));
        assertTrue(screenText(all).contains("很滋潤，味道淡淡的玫瑰香。"));
    }

    @Test
    public void seeAllRecommendations() throws Exception {
        User u = login("13900000034");
        addGoods(12); // 13 other goods + 12 = 25: "查看全部" shows from 25
        ProDetail pd = openFromHome(ROSE);
        // The quick-add button in a recommendation row adds one unit at once, with no picker.
        click(rowOf(pd, "艾蕾絲絨啞光口紅").findViewById(R.id.search_result_cart));
        waitForToast("添加成功");
        synchronized (server) {
            assertEquals(1, Carts.of(server.state()).find(u, 4, 2).quantity);
        }
        click(pd, R.id.toAllTuijian);
        ProDetailTuijianDetail all = next(pd, ProDetailTuijianDetail.class);
        AbsListView grid = (AbsListView) all.findViewById(R.id.proList);
        // The first page holds 20 goods. The loop scrolls to the bottom and gives up after 20
        // steps, and the pull-up on the refresh layout then loads the last 5 goods, for 25 in all.
        waitFor("page 1", () -> grid.getCount() == 20);
        for (int i = 0; i < 20 && grid.canScrollVertically(1); i++) {
            grid.scrollListBy(500);
            settle();
        }
        dragUp(all.findViewById(R.id.refreshLayout));
        waitFor("page 2", () -> grid.getCount() == 25);
        // A cell in the full recommendation list opens that product's detail.
        click(all, "艾蕾氨基酸潔面乳");
        opened(all, "艾蕾氨基酸潔面乳");
    }

    @Test
    public void setDefaultPickupStore() throws Exception {
        User u = login("13900000035");
        ProDetail pd = openFromHome(ROSE);
        click(pd, R.id.proDetailZitiAddress);
        // The pickup-address tap opens the store picker panel, where every row has a default
        // label.
        assertTrue(shown(pd, R.id.catchPro));
        View row = rowOf(pd, "南山門店—廣東省深圳市南山區示範大道88號");
        assertEquals("設為默認", ((TextView) row.findViewById(R.id.isDefault)).getText().toString());
        // Setting this store as default relabels its row, while the other store keeps the plain
        // label. The server then records store 2 as this user's default.
        click(row.findViewById(R.id.isDefault));
        waitFor("the default mark", () -> ((TextView) rowOf(pd, "南山門店—廣東省深圳市南山區示範大道88號")
                .findViewById(R.id.isDefault)).getText().toString().equals("默認門店"));
        assertEquals("設為默認", ((TextView) rowOf(pd, "福田門店—廣東省深圳市福田區示例路1號")
                .findViewById(R.id.isDefault)).getText().toString());
        synchronized (server) {
            assertEquals(2, UserStores.of(server.state()).defaultOf(u));
        }
    }

    @Test
    public void jumpToCart() throws Exception {
        login("13900000036");
        ProDetail pd = openFromHome(ROSE);
        // The cart button reopens the main screen on its cart tab and sets the application's
        // cart-back flag.
        click(pd, R.id.proDetailToCart);
        ManageFragment main = next(pd, ManageFragment.class);
        assertEquals("cart", main.getIntent().getStringExtra("tabTo"));
        assertTrue(((MyApplication) pd.getApplication()).getCartBack());
    }

    // ---- rules, refusals and error paths --------------------------------------------------

    @Test
    public void cartButtonsRefuseWhatTheProductCannotDo() throws Exception {
        User u = login("13900000101");
        ProDetail rose = openFromHome(ROSE);
        // Goods 1 refuses direct mail with a toast before anything is sent.
        click(rose, R.id.addCartPost);
        assertEquals("該商品暫不支持直郵", ShadowToast.getTextOfLatestToast());
        click(rose, "安沐清爽防曬噴霧 SPF50");
        ProDetail soldOut = opened(rose, "安沐清爽防曬噴霧 SPF50");
        // A product with no stock shows the no-stock image and placeholders for its empty comments
        // and purchase records. Its pickup add is refused with a toast, and the cart stays empty.
        assertTrue(shown(soldOut, R.id.noneStockImg));
        String screen = screenText(soldOut);
        assertTrue(screen, screen.contains("暫無評價") && screen.contains("暫無購買記錄"));
        click(soldOut, R.id.addCartZiti);
        assertEquals("該商品搶光了", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertTrue(Carts.of(server.state()).of(u).isEmpty());
        }
    }

    @Test
    public void serverRefusesOverLimitWrongWayAndShortStock() throws Exception {
        User u = login("13900000102");
        ProDetail lipstick = openFromHome("艾蕾絲絨啞光口紅");
        // The lipstick's per-user purchase limit shows on its page.
        assertTrue(screenText(lipstick).contains("此商品每個用戶限購2件"));
        click(lipstick, R.id.proDetailSelType);
        // Two taps take the quantity from 1 to 3. The server's refusal appears in the error hint,
        // not as a toast.
        click(lipstick, R.id.numAdd);
        click(lipstick, R.id.numAdd);
        click(lipstick, R.id.typeAddCartZiti);
        waitForHint(lipstick, "超過門店自提的限量10件");
        synchronized (server) {
            // Sets goods 8's warestock1 to 1 before the next product is opened.
            server.state().goods(8).put("warestock1", 1);
        }
        click(lipstick, "米朵嬰幼兒配方奶粉 1段");
        ProDetail milk = opened(lipstick, "米朵嬰幼兒配方奶粉 1段");
        click(milk, R.id.addCartZiti);
        waitForHint(milk, "該商品不支持門店自提");
        // 450 ms is longer than the 400 ms the detail ignores after a cart tap, so the next add is
        // sent.
        pause(450);
        click(milk, R.id.proDetailSelType);
        click(milk, R.id.numAdd);
        click(milk, R.id.typeAddCartPost);
        waitForHint(milk, "庫存不足");
        // After the stock refusal the picker's quantity is back at 1, and none of the three
        // refused adds reached the cart.
        assertEquals("1", text(milk, R.id.pro_detail_numIn));
        synchronized (server) {
            assertTrue(Carts.of(server.state()).of(u).isEmpty());
        }
    }

    @Test
    public void loggedOutTapsGoToLogin() {
        // Logged out, each of these taps starts the login screen instead of acting. Since each
        // check takes its intent off the queue, each check sees only the start caused by the tap
        // just before it.
        ProDetail pd = openFromHome(ROSE);
        assertFalse(shown(pd, R.id.proDetailCartNumBox));
        click(pd, R.id.proDetailCollect);
        assertStarted(pd, LoginActivity.class);
        click(pd, R.id.addCartZiti);
        assertStarted(pd, LoginActivity.class);
        click(pd, R.id.proDetailToCart);
        assertStarted(pd, LoginActivity.class);
        click(pd, R.id.proDetailZitiAddress);
        click(rowOf(pd, "福田門店—廣東省深圳市福田區示例路1號").findViewById(R.id.isDefault));
        assertStarted(pd, LoginActivity.class);
        click(pd, "禾康膠原蛋白飲");
        ProDetail sale = opened(pd, "禾康膠原蛋白飲");
        click(sale, R.id.kaiqiangTipImg);
        assertStarted(sale, LoginActivity.class);
        // One of the logged-out taps leaves "buyCart" under "whichClass" in the "afterLogin"
        // preferences.
        assertEquals("buyCart", pd.getSharedPreferences("afterLogin", 0).getString("whichClass", ""));
        synchronized (server) {
            // Without a login, opening details records no footprint.
            assertTrue(Collects.of(server.state()).footprints.isEmpty());
        }
    }

    @Test
    public void expiredSessionAsksToLogInAgain() throws Exception {
        User u = login("13900000103");
        synchronized (server) {
            // Logging the same user in again on the server ends the app's session.
            server.state().login(u); // logged in on another device
        }
        ProDetail pd = openFromHome(ROSE);
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前账号在其他设备登录或登录失效，请重新登录！", shadowOf(dialog).getMessage().toString());
        // When the session is refused, the stored user in the "userInfo" preferences is cleared to
        // an empty string, and the dialog's positive button leads to the login screen.
        assertEquals("", pd.getSharedPreferences("userInfo", 0).getString("user", null));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertStarted(pd, LoginActivity.class);
    }

    @Test
    public void productTakenOffTheShelfClosesAndLeavesTheStyles() throws Exception {
        ManageFragment main = startApp(null);
        waitFor("home goods", () -> screenText(main).contains("精選商品"));
        synchronized (server) {
            // Goods 2 is marked as dropped after the home grid has loaded, so its cell can still
            // be tapped.
            server.state().goods(2).put("dropFlag", 1);
        }
        click(main, "花語玫瑰保濕面霜 100ml");
        ProDetail gone = next(main, ProDetail.class);
        // The dropped product toasts and finishes at once.
        waitForToast("该商品已下架");
        assertTrue(gone.isFinishing());
        click(main, ROSE);
        ProDetail rose = opened(main, ROSE);
        click(rose, R.id.proDetailSelType);
        TagLayout styles = (TagLayout) rose.findViewById(R.id.tag_demo_tag);
        // The style picker of goods 1 lists only its own size; the dropped variant is left out.
        assertEquals(1, styles.getChildCount());
        assertEquals("50ml", ((TextView) styles.getChildAt(0)).getText().toString());
    }

    @Test
    public void directMailClosedKeepsStorePickup() throws Exception {
        synchronized (server) {
            // A systemSet flag of 0 closes direct mail. The tap then only toasts, and the picker
            // keeps the store-pickup price.
            server.state().systemSet().put("openOverseaFlag", 0);
        }
        ProDetail pd = openFromHome("貝樂嬰兒紙尿褲 M碼");
        click(pd, R.id.proDetailPostBsc);
        assertEquals("對不起~該功能暫停開放，我們會盡快恢復開放~", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals("￥ 109.0", text(pd, R.id.alertGangBi));
    }

    @Test
    public void flashSaleBeforeAndDuringItsTime() throws Exception {
        synchronized (server) {
            // Flash sale running: the page shows its end countdown and the per-user limit, and
            // hides the reminder tip.
            server.state().goods(12).put("warestock1", 0); // only the flash sale's own stock is left
        }
        ProDetail running = openFromHome("艾蕾氨基酸潔面乳");
        String screen = screenText(running);
        assertTrue(screen, screen.contains("距結束") && screen.contains("此商品每個用戶限購2件"));
        assertFalse(shown(running, R.id.kaiqiangTip));
        click(running, "禾康膠原蛋白飲");
        ProDetail soon = opened(running, "禾康膠原蛋白飲");
        assertTrue(screenText(soon).contains("距開始"));
        // Before a flash sale starts, its buy button shows its own text and answers a tap with a
        // toast.
        assertEquals("即將開搶", text(soon, R.id.noStartSale1));
        click(soon, R.id.noStartSale1);
        assertEquals("親，搶購活動即將開始", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allRecommendationsRefuseASoldOutQuickAdd() throws Exception {
        addGoods(12);
        synchronized (server) {
            // With goods 2's stock at 0, its recommendation cell becomes the sold-out case.
            server.state().goods(2).put("warestock1", 0);
        }
        ProDetail pd = openFromHome(ROSE);
        click(pd, R.id.toAllTuijian);
        ProDetailTuijianDetail all = next(pd, ProDetailTuijianDetail.class);
        waitFor("page 1", () -> ((AdapterView<?>) all.findViewById(R.id.proList)).getCount() == 20);
        // Logged out, the quick-add button starts the login screen.
        click(rowOf(all, "花語玫瑰保濕面霜 100ml").findViewById(R.id.search_result_cart));
        assertStarted(all, LoginActivity.class);
        User u = login("13900000104"); // logged in meanwhile: the list's cells use the new login
        // The same cells, tapped again after the login, refuse the sold-out goods with a toast and
        // add nothing to the cart.
        click(rowOf(all, "花語玫瑰保濕面霜 100ml").findViewById(R.id.search_result_cart));
        assertEquals("該商品已被搶光咯~", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertTrue(Carts.of(server.state()).of(u).isEmpty());
        }
        click(rowOf(all, "艾蕾氨基酸潔面乳").findViewById(R.id.search_result_cart));
        // The add for goods 3 goes through the server, so the condition polls the cart while
        // holding the server's lock.
        waitFor("the add", () -> {
            synchronized (server) {
                return Carts.of(server.state()).find(u, 3, 2) != null;
            }
        });
    }
}
