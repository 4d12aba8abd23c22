/*
 * Robolectric tests drive the app's cart screens against the backend state held by server,
 * inherited from AppTest, and two final tests send raw HTTP requests to that backend. Each test
 * first seeds a logged-in user's cart through cart(), holding the server's monitor while it writes
 * lines. It then opens the main activity, usually on the cart tab, and finds rows by searching the
 * shown view tree for a title text. Every UI action is followed by settle(), so queued main-looper
 * work runs before assertions read the screen, the latest toast, the red error box or the backend
 * lines through line(). The backend tests compare the numeric result field of each JSON reply.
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
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolin.yalong.fragment.HomeFragment;
import com.cyvolin.yalong.server.Carts;
import com.cyvolin.yalong.server.Collects;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.ui.CartPromotionSel;
import com.cyvolin.yalong.ui.ConfirmOrderByself;
import com.cyvolin.yalong.ui.ConfirmOrderPost;
import com.cyvolin.yalong.ui.CouponPromotionSel;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.ui.SearchResultPromotion;
import com.cyvolin.yalong.utils.SwipeMenuListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Predicate;

/**
 * The cart tab by delivery way (the shop's default is store pickup, 門店自提 first),
 * quantities, selection and totals, deletes, moves between the ways, favourites, promotions,
 * checkout, recommendations, and the quick add from goods lists.
 */
public class CartTest extends AppTest {
    /**
     * Set by the latest cart() call; line(), call() and the token appended to raw requests all
     * read it, so a second cart() in one test moves them to that login.
     */
    private User user;

    /** Logs a user in whose cart holds goods id/shipWay/quantity triples, in that order. */
    private void cart(int... lines) throws Exception {
        user = login("13900000001");
        // Holds the same monitor as line(), so seeding never interleaves with other code that
        // locks server.
        synchronized (server) {
            for (int i = 0; i < lines.length; i += 3) {
                // The arguments are read three at a time: cart(1, 2, 1, 10, 2, 2) adds goods 1 by
                // way 2 with quantity 1, then goods 10 by way 2 with quantity 2. A length that is
                // not a multiple of three fails with an index error on the last partial triple. An
                // empty call adds nothing but still logs in.
                Carts.of(server.state()).add(user, lines[i], lines[i + 1]).quantity = lines[i + 2];
            }
        }
    }

    private Carts.Line line(int goodsId, int shipWay) {
        synchronized (server) {
            // The tests treat a null result as the goods having no line by that way for the
            // current user.
            return Carts.of(server.state()).find(user, goodsId, shipWay);
        }
    }

    private ManageFragment openCart() {
        ManageFragment main = startApp("cart");
        // Reads made after this see the loaded list, because the progress view hides only once the
        // cart has come back.
        waitFor("the cart", () -> !main.findViewById(R.id.cartProgress).isShown());
        return main;
    }

    /**
     * Depth-first, first match in child order: a view that is not shown is skipped together with
     * its whole subtree, so a hidden dialog's field with the same id as a row field never matches.
     */
    private static View find(View v, Predicate<View> p) {
        if (!v.isShown()) {
            return null;
        }
        if (p.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with this id whose text contains text. */
    private static TextView text(View root, int id, String text) {
        // The TextView cast runs only after the id matches, so every view with that id is assumed
        // to be a TextView; contains lets a partial title match the first of several goods.
        return (TextView) find(root, v -> v.getId() == id && ((TextView) v).getText().toString().contains(text));
    }

    /** The cart row (CartListAdapter's view) of the goods with this title. */
    private View row(Activity a, String title) {
        // The failure message carries the whole screen text, so a missing row shows what was
        // listed instead.
        View v = text(a.getWindow().getDecorView(), R.id.cart_pro_title, title);
        assertNotNull(title + " is not in the cart: " + screenText(a), v);
        // Climbs until the grandparent is the SwipeMenuListView, so the result is the content view
        // inside one swipe-menu item; menu() relies on its parent being that item's layout.
        while (!(v.getParent().getParent() instanceof SwipeMenuListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private void tap(Activity a, String title, int id) {
        row(a, title).findViewById(id).performClick();
        // Settles after the click so the backend call and the redraw it starts have finished
        // before the caller asserts.
        settle();
    }

    /** Swipe-menu button index (0 switches the way, 1 deletes) of a row. */
    private void menu(Activity a, String title, int index) {
        // The row's parent is the swipe-menu item layout; its child 1 holds the menu buttons, and
        // index picks one of them.
        ViewGroup layout = (ViewGroup) row(a, title).getParent();
        ((ViewGroup) layout.getChildAt(1)).getChildAt(index).performClick();
        settle();
    }

    private String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String redBox(Activity a) {
        // Returns "" while the hint is hidden, so a test can assert that the box has gone without
        // reading stale text.
        return a.findViewById(R.id.log_err_hint).isShown() ? shown(a, R.id.err_con) : "";
    }

    private void later(int seconds) {
        // Advances the main looper's clock and runs the posts that fall due, such as the hiding of
        // the red box three seconds after it appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** The class of the activity a started last (not opened here). */
    private static String started(Activity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // yields the start after it, or none.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private String toast() {
        // ShadowToast keeps the text of the latest toast, so after an action that shows none this
        // still returns the earlier text.
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- quick add from list cells ------------------------------------------------------------

    /** The shown cart icon (one of iconIds) of the goods cell whose titleId view shows title. */
    private View cartIcon(Activity a, int titleId, String title, int... iconIds) {
        // List cells fill in asynchronously, so the lookup waits until the title is shown before
        // climbing from it.
        waitFor(title, () -> text(a.getWindow().getDecorView(), titleId, title) != null);
        View v = text(a.getWindow().getDecorView(), titleId, title);
        // Climbs to the direct child of the AdapterView, which is the whole goods cell holding the
        // icons.
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        View icon = null;
        for (int id : iconIds) {
            // Keeps the first icon that is found and shown, otherwise tries the next id. With
            // (search_result_cart, search_result_cart1), a shown first icon is kept; a hidden or
            // missing one gives way to the second, which is returned even if it too is hidden.
            icon = icon != null && icon.isShown() ? icon : v.findViewById(id);
        }
        return icon;
    }

    private View homeCartIcon(ManageFragment main, String title) {
        // Home cells title their goods in search_result_introduce and may show either of two cart
        // icons.
        return cartIcon(main, R.id.search_result_introduce, title, R.id.search_result_cart, R.id.search_result_cart1);
    }

    @Test
    public void quickAddFromAHomeCellFillsTheCartAndBadge() throws Exception {
        // Logs in with an empty cart, so the one add below is the only line.
        cart();
        ManageFragment main = startApp(null);
        homeCartIcon(main, "花語玫瑰保濕面霜 50ml").performClick();
        // Polls the backend until the add lands on store pickup (way 2), then settles so the toast
        // and badge have updated.
        waitFor("the add", () -> line(1, 2) != null);
        settle();
        assertEquals("添加成功", toast());
        assertEquals("1", shown(main, R.id.cart_num));
        // Goods 8 goes by direct mail only, and the shop adds to store pickup.
        homeCartIcon(main, "米朵嬰幼兒配方奶粉 1段").performClick();
        waitFor("the refusal", () -> "該商品不支持門店自提".equals(toast()));
        assertNull(line(8, 2));
        click(main, R.id.tab_cart);
        waitFor("the cart", () -> screenText(main).contains("去結算(0)"));
        // Screen text runs through a row as title, price, minus, quantity, plus, so this checks
        // the new line shows quantity 1.
        assertTrue(screenText(main).contains("花語玫瑰保濕面霜 50ml\n128.0\n-\n1\n+"));
    }

    @Test
    public void quickAddNeedsALiveLogin() throws Exception {
        // No cart() call yet, so no login is stored.
        ManageFragment main = startApp(null);
        homeCartIcon(main, "花語玫瑰保濕面霜 50ml").performClick();
        assertEquals(LoginActivity.class.getName(), started(main));
        // The stored whichClass marks where the app returns once the login screen finishes.
        assertEquals("buyCart", main.getSharedPreferences("afterLogin", 0).getString("whichClass", ""));

        cart();
        synchronized (server) {
            server.state().login(user); // logged in elsewhere: the stored token no longer counts
        }
        homeCartIcon(main, "花語玫瑰保濕面霜 50ml").performClick();
        waitFor("the re-login dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The default "x" tells a missing key apart from one the app has cleared to "".
        assertEquals("", main.getSharedPreferences("userInfo", 0).getString("user", "x"));
        // The refused add must leave no store-pickup line behind.
        assertNull(line(1, 2));
    }

    @Test
    public void quickAddFromTheCategoryTabAndTheRanking() throws Exception {
        ManageFragment main = startApp(null);
        click(main, R.id.tab_classify);
        // Without a login the category cell sends the user to the login screen.
        cartIcon(main, R.id.trade_name, "花語玫瑰保濕面霜 100ml", R.id.shopping_cart).performClick();
        assertEquals(LoginActivity.class.getName(), started(main));
        cart(); // logged in meanwhile: the same cell adds with the new login
        cartIcon(main, R.id.trade_name, "花語玫瑰保濕面霜 100ml", R.id.shopping_cart).performClick();
        waitFor("the add", () -> line(2, 2) != null);
        settle();
        assertEquals("添加成功", toast());
        assertEquals("1", shown(main, R.id.cart_num));

        click(main, R.id.tab_home);
        waitFor("home", () -> main.findViewById(R.id.home_rank_sales) != null);
        click(main, R.id.home_rank_sales);
        // The ranking is its own activity, taken from the starts main recorded.
        Activity ranking = next(main, com.cyvolin.yalong.ui.Ranking.class);
        cartIcon(ranking, R.id.my_collect_title, "貝樂嬰兒紙尿褲 M碼", R.id.my_collect_cart).performClick();
        waitFor("the add", () -> line(6, 2) != null);
    }

    // ---- view the cart by delivery way -------------------------------------------------------

    @Test
    public void cartShowsEachWayGroupedByPromotion() throws Exception {
        // The five triples give goods 1 and 10 by store pickup and goods 6, 11 and 13 by direct
        // mail, with quantities 1, 2, 1, 1 and 3; the badge's "8" is their sum across both ways.
        cart(1, 2, 1, 10, 2, 2, 6, 3, 1, 11, 3, 1, 13, 3, 3);
        ManageFragment main = openCart();
        String store = screenText(main);
        assertTrue(store, store.startsWith("門店自提\n国内直邮\n編輯\n"));
        assertTrue(store, store.contains("花語玫瑰保濕面霜 50ml\n128.0\n"));
        // Nothing is checked yet, so the whole 199 is still missing for the 滿199減20 group.
        assertTrue(store, store.contains("滿減\n滿199減20\n還差199.00元\n去湊單\n優養維生素C咀嚼片"));
        assertFalse(store, store.contains("貝樂嬰兒紙尿褲 M碼"));
        assertEquals("8", shown(main, R.id.cart_num));

        // Clicking the label switches the list to the direct-mail way.
        click(main, "国内直邮");
        String post = screenText(main);
        assertTrue(post, post.contains("貝樂嬰兒紙尿褲 M碼\n商品已包稅\n115.0"));
        assertTrue(post, post.contains("優養深海魚油軟膠囊\n預估稅費：￥15.11\n166.0"));
        // 3 × 9.46 is 28.380000000000003 as a double, still 28.38 to the cent
        assertTrue(post, post.contains("禾康有機堅果禮盒\n預估稅費：￥28.38\n"));
        assertFalse(post, post.contains("花語玫瑰保濕面霜 50ml"));
    }

    @Test
    public void cartAsksForALogin() throws Exception {
        // With no stored login the cart tab starts the login screen straight away.
        ManageFragment main = startApp("cart");
        assertEquals(LoginActivity.class.getName(), started(main));
        assertEquals("buyCart", main.getSharedPreferences("afterLogin", 0).getString("whichClass", ""));

        cart(1, 2, 1);
        synchronized (server) {
            server.state().login(user);
        }
        // A fresh start reads the stored token, which the login above no longer accepts.
        main = startApp("cart");
        waitFor("the re-login dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("", main.getSharedPreferences("userInfo", 0).getString("user", "x"));
    }

    @Test
    public void theShownCartIsBuiltAgainAfterALoginOrACartChange() throws Exception {
        cart(10, 2, 1);
        // Clearing the stored user makes the cart tab ask for a login before anything loads.
        app().getSharedPreferences("userInfo", 0).edit().clear().commit();
        // A controller is built by hand, unlike startApp, so the test can pause and resume the
        // activity around the login and the add.
        ActivityController<ManageFragment> controller = Robolectric.buildActivity(ManageFragment.class,
                new Intent(app(), ManageFragment.class).putExtra("tabTo", "cart")).setup();
        ManageFragment main = controller.get();
        waitFor("the cart tab", () -> main.getFragmentManager().findFragmentById(R.id.main_content) != null);
        LoginActivity login = next(main, LoginActivity.class);
        // Pausing first means the resume below is what makes the cart reload with the new login.
        controller.pause();
        smsLogin(login, "13900000001");
        controller.resume();
        waitFor("the cart", () -> text(main.getWindow().getDecorView(), R.id.cart_pro_title, "優養維生素C咀嚼片") != null);

        click(main, "去湊單");
        controller.pause();
        // Starts the promotion list with the very intent the cart asked to start for a result.
        SearchResultPromotion more = start(SearchResultPromotion.class, shadowOf(main).getNextStartedActivityForResult().intent);
        cartIcon(more, R.id.search_result_introduce, "優養深海魚油軟膠囊", R.id.search_result_cart, R.id.search_result_cart1).performClick();
        settle();
        controller.resume();
        // The goods added from the promotion list appear once the resumed cart has reloaded.
        waitFor("the added goods", () -> text(main.getWindow().getDecorView(), R.id.cart_pro_title, "優養深海魚油軟膠囊") != null);
    }

    // ---- quantities, selection, delete, moving items ------------------------------------------

    @Test
    public void quantityChangesWithinTheLimits() throws Exception {
        cart(1, 2, 1);
        ManageFragment main = openCart();
        tap(main, "花語玫瑰保濕面霜 50ml", R.id.cartNumDec); // at 1: nothing is sent
        tap(main, "花語玫瑰保濕面霜 50ml", R.id.cartNumAdd);
        assertEquals(2, line(1, 2).quantity);
        assertEquals("2", ((TextView) row(main, "花語玫瑰保濕面霜 50ml").findViewById(R.id.cart_numIn)).getText().toString());
        assertEquals("2", shown(main, R.id.cart_num));

        // The row and the dialog both hold a cart_numIn view, so the field is taken from inside
        // the dialog.
        View dialog = main.findViewById(R.id.cart_numAlert);
        TextView number = dialog.findViewById(R.id.cart_numIn);
        tap(main, "花語玫瑰保濕面霜 50ml", R.id.cart_numIn);
        assertEquals("2", number.getText().toString());
        // A zero entry is dropped without a message: the backend quantity stays 2.
        number.setText("0");
        click(main, "確定");
        assertEquals(2, line(1, 2).quantity);

        tap(main, "花語玫瑰保濕面霜 50ml", R.id.cart_numIn);
        dialog.findViewById(R.id.cartNumAdd).performClick();
        // The dialog's plus button only raises the typed number; nothing is sent until 確定.
        assertEquals("3", number.getText().toString());
        number.setText("11"); // over the 10 pieces of store pickup
        click(main, "確定");
        assertEquals("超过限购数量", redBox(main));
        // The refused 11 leaves the backend quantity at 2.
        assertEquals(2, line(1, 2).quantity);
        later(3);
        assertEquals("", redBox(main));
        tap(main, "花語玫瑰保濕面霜 50ml", R.id.cart_numIn);
        number.setText("5");
        click(main, "確定");
        assertEquals(5, line(1, 2).quantity);
    }

    @Test
    public void selectionSetsTheTotalsAndThePromotionBanner() throws Exception {
        // Goods 10 by quantity 2, goods 13 and goods 1 by quantity 1, all by store pickup.
        cart(10, 2, 2, 13, 2, 1, 1, 2, 1);
        ManageFragment main = openCart();
        tap(main, "優養維生素C咀嚼片", R.id.cart_sel_pro_box);
        // Checking goods 10 counts 2 × 88.0 = 176.00; the button counts pieces, so it reads 2, and
        // 199 − 176 leaves 23.00 missing.
        assertEquals("總額:￥176.00", shown(main, R.id.allPrice));
        assertEquals("去結算(2)", shown(main, R.id.cart_to_pay));
        assertTrue(screenText(main).contains("滿199減20\n還差23.00元\n去湊單"));

        tap(main, "禾康有機堅果禮盒", R.id.cart_sel_pro_box);
        // Adding goods 13 brings the checked total to 275, past 199, so the group's 20 comes off
        // and ￥255.00 remains.
        assertTrue(screenText(main).contains("滿199減20\n已減20.00元\n再逛逛"));
        assertEquals("已減:￥20.00", shown(main, R.id.allSave));
        assertEquals("￥255.00", shown(main, R.id.cartAllMoney));

        click(main, R.id.edit_off_sel_all);
        // Select all adds goods 1 at 128.0: 275 + 128 = 403, less 20 gives 383, over 2 + 1 + 1 = 4
        // pieces.
        assertEquals("總額:￥403.00", shown(main, R.id.allPrice));
        assertEquals("去結算(4)", shown(main, R.id.cart_to_pay));
        assertEquals("￥383.00", shown(main, R.id.cartAllMoney));
        // A second click on select all clears every check.
        click(main, R.id.edit_off_sel_all);
        assertEquals("去結算(0)", shown(main, R.id.cart_to_pay));
    }

    @Test
    public void deleteOneBySwipeOrTheCheckedOnes() throws Exception {
        cart(1, 2, 1, 10, 2, 1, 13, 2, 1);
        ManageFragment main = openCart();
        // Menu button 1 deletes; the badge falls to the 1 + 1 pieces left.
        menu(main, "花語玫瑰保濕面霜 50ml", 1);
        assertNull(line(1, 2));
        assertFalse(screenText(main).contains("花語玫瑰保濕面霜 50ml"));
        assertEquals("2", shown(main, R.id.cart_num));

        click(main, "編輯");
        // Deleting with nothing checked only shows a toast.
        click(main, "刪除");
        assertEquals("請勾選需要删除的商品", toast());
        tap(main, "優養維生素C咀嚼片", R.id.cart_sel_pro_box);
        click(main, "刪除");
        // The batch delete reloads the list, so the checks run after the progress view hides.
        waitFor("the reload", () -> !main.findViewById(R.id.cartProgress).isShown());
        assertNull(line(10, 2));
        assertNotNull(line(13, 2));
        assertFalse(screenText(main).contains("優養維生素C咀嚼片"));
    }

    @Test
    public void itemsMoveBetweenStorePickupAndDirectMail() throws Exception {
        // Goods 6 by quantity 2, goods 1 and goods 7 by store pickup, and goods 7 once more by
        // direct mail.
        cart(6, 2, 2, 1, 2, 1, 7, 2, 1, 7, 3, 1);
        ManageFragment main = openCart();
        // Menu button 0 moves the line to direct mail (way 3), taking it off this list.
        menu(main, "貝樂嬰兒紙尿褲 M碼", 0);
        assertEquals(3, line(6, 3).shipWay);
        assertFalse(screenText(main).contains("貝樂嬰兒紙尿褲 M碼"));
        menu(main, "花語玫瑰保濕面霜 50ml", 0);
        assertEquals("「花語玫瑰保濕面霜 50ml」暫不支持直郵", redBox(main));
        // The refused switch leaves goods 1 on store pickup.
        assertNotNull(line(1, 2));

        click(main, "編輯");
        click(main, "切換為直郵");
        assertEquals("請勾選需要切换的商品", toast());
        tap(main, "貝樂嬰兒紙尿褲 L碼", R.id.cart_sel_pro_box);
        click(main, "切換為直郵");
        waitFor("the reload", () -> !main.findViewById(R.id.cartProgress).isShown());
        assertNull(line(7, 2));
        assertEquals(2, line(7, 3).quantity); // joined the direct-mail line of the same goods
        // Goods 6 now sits on the direct-mail list, whose rows offer the move back.
        click(main, "国内直邮");
        assertTrue(screenText(main).contains("貝樂嬰兒紙尿褲 M碼"));
        assertTrue(screenText(main).contains("切換為自提"));
    }

    @Test
    public void checkedItemsMoveToFavourites() throws Exception {
        cart(1, 2, 1, 10, 2, 1, 13, 2, 1);
        ManageFragment main = openCart();
        click(main, "編輯");
        click(main, "移入收藏");
        assertEquals("請勾選需要收藏的商品", toast());
        // Two of the three lines are checked, so two favourites are expected.
        tap(main, "花語玫瑰保濕面霜 50ml", R.id.cart_sel_pro_box);
        tap(main, "禾康有機堅果禮盒", R.id.cart_sel_pro_box);
        click(main, "移入收藏");
        assertEquals("添加收藏夾成功", toast());
        synchronized (server) {
            assertEquals(2, Collects.of(server.state()).favourites.size());
            assertNotNull(Collects.find(Collects.of(server.state()).favourites, user, 13));
        }
    }

    // ---- promotions, pickup point, checkout, empty cart, recommendations --------------------

    @Test
    public void anItemLeavesItsPromotionThroughThePicker() throws Exception {
        cart(10, 2, 1, 13, 2, 1);
        ManageFragment main = openCart();
        tap(main, "優養維生素C咀嚼片", R.id.cart_act_tag_change);
        // Peeking leaves the request queued, so next() below can still open the picker from it.
        ShadowActivity.IntentForResult asked = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        // The picker receives the line's current promotion id as a string.
        assertEquals("1", asked.intent.getStringExtra("selectPromotionId"));
        CartPromotionSel sel = next(main, CartPromotionSel.class);
        ListView list = sel.findViewById(R.id.cartPromotionList);
        assertEquals("滿減 滿199減20\n不參加優惠\n", screenText(sel).substring(screenText(sel).indexOf("滿減")));
        // The current promotion is the preselected entry; position 1 is 不參加優惠.
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(sel.isFinishing());
        // Hands the picker's result back to the cart as though the picker had returned.
        shadowOf(main).receiveResult(asked.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        // The backend marks a line with no promotion by promotionId −1.
        waitFor("the reload", () -> line(10, 2).promotionId == -1
                && !main.findViewById(R.id.cartProgress).isShown());
        settle();
        String text = screenText(main);
        assertTrue(text, text.contains("優養維生素C咀嚼片\n88.0\n-\n1\n+\n優惠\n滿199減20;\n修改\n"));
        // Goods 13 stays in the group alone, unchecked, so the full 199 is missing again.
        assertTrue(text, text.contains("滿199減20\n還差199.00元\n去湊單\n禾康有機堅果禮盒"));
    }

    @Test
    public void promotionGroupButtonsOpenThePromotionAndCoupons() throws Exception {
        cart(10, 2, 1, 6, 2, 1);
        ManageFragment main = openCart();
        // With goods 10 unchecked its group offers 去湊單, which opens the promotion list for a
        // result with request code 2.
        click(main, "去湊單");
        ShadowActivity.IntentForResult more = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchResultPromotion.class.getName(), more.intent.getComponent().getClassName());
        assertEquals(2, more.requestCode);
        Bundle extras = more.intent.getExtras();
        // Joins the extras with "|" so a single assert checks them all in order.
        assertEquals("0|去湊單|2|111.0元|88.00|1|滿減|滿199減20|199", String.join("|", extras.getString("promotionType"),
                extras.getString("type"), extras.getString("shipWay"), extras.getString("lack"), extras.getString("zongji"),
                extras.getString("promotionId"), extras.getString("saleTagName"), extras.getString("tagName"),
                extras.getString("saleNumber")));

        // Goods 6 has coupons to claim and no promotion: its group offers them.
        assertTrue(screenText(main).contains("當前有優惠券可領取"));
        click(main, "去領券");
        ShadowActivity.IntentForResult coupons = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CouponPromotionSel.class.getName(), coupons.intent.getComponent().getClassName());
        assertEquals(3, coupons.requestCode);
        // The coupon request code is 3 and the goodId extra is empty.
        assertEquals("", coupons.intent.getStringExtra("goodId"));

        // Two adds raise goods 10 to 3 × 88.0 = 264, and once checked that passes 199, so the
        // group offers 再逛逛.
        tap(main, "優養維生素C咀嚼片", R.id.cartNumAdd);
        tap(main, "優養維生素C咀嚼片", R.id.cartNumAdd);
        tap(main, "優養維生素C咀嚼片", R.id.cart_sel_pro_box);
        click(main, "再逛逛");
        assertEquals("再逛逛", shadowOf(main).getNextStartedActivity().getStringExtra("type"));

        // Goods 4 checked reaches 滿99送茶包: the gift chosen is shown and taken off as on the confirm screen.
        cart(4, 2, 1);
        ManageFragment gift = openCart();
        tap(gift, "艾蕾絲絨啞光口紅", R.id.cart_sel_pro_box);
        click(gift, "挑選贈品");
        SearchResultPromotion gifts = next(gift, SearchResultPromotion.class);
        // The gift is added from the list the group opens; polling its line makes sure the backend
        // has it.
        cartIcon(gifts, R.id.search_result_introduce, "森茶綠茶茶包", R.id.search_result_cart).performClick();
        waitFor("the gift", () -> line(15, 2) != null);
        ManageFragment chosen = openCart();
        click(chosen, R.id.edit_off_sel_all);
        String text = screenText(chosen);
        // The gift shows in the group and on its own row, where the part over the promotion's
        // count is flagged.
        assertTrue(text, text.contains("滿贈\n滿99送茶包\n已選贈品\n已選贈品\n") && text.contains("贈品\n超出活動贈送數量"));
        assertEquals("已減:￥39.00", shown(chosen, R.id.allSave));
        click(chosen, "去結算(2)");
        ConfirmOrderByself confirm = next(chosen, ConfirmOrderByself.class);
        // The confirm screen shows the same 39 off as the cart's 已減.
        waitFor("the confirm screen", () -> shown(confirm, R.id.promotion_money).equals("—￥39.0"));
    }

    @Test
    public void thePickupPointIsShownNowhere() throws Exception {
        cart(1, 2, 1);
        ManageFragment main = openCart();
        // The code hides the pickup-point bar in both branches, so SelZitiAddr cannot be opened.
        assertEquals("當前提貨點:廣東省深圳市福田區示例路1號", shown(main, R.id.selZitiAddr));
        assertFalse(main.findViewById(R.id.selZitiBox).isShown());
    }

    @Test
    public void checkoutChecksTheItemsThenOpensTheConfirmScreen() throws Exception {
        // Goods 1 and 12 by store pickup, goods 6 twice by direct mail.
        cart(1, 2, 1, 12, 2, 1, 6, 3, 2);
        ManageFragment main = openCart();
        // With nothing checked checkout only shows a toast.
        click(main, "去結算(0)");
        assertEquals("請勾選需要结算的商品", toast());
        tap(main, "禾康膠原蛋白飲", R.id.cart_sel_pro_box);
        tap(main, "花語玫瑰保濕面霜 50ml", R.id.cart_sel_pro_box);
        click(main, "去結算(2)");
        // Goods 12 is not on sale yet, so checkout stops with the red box and starts no activity.
        assertEquals("選擇的商品中有未到搶購時間的商品", redBox(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(main, "禾康膠原蛋白飲", R.id.cart_sel_pro_box);
        click(main, "去結算(1)");
        assertEquals(ConfirmOrderByself.class.getName(), started(main));
        SharedPreferences ids = main.getSharedPreferences("myCartIdPre", 0);
        // The cart passes the checked line ids and the way on to the confirm screen through the
        // myCartIdPre preferences.
        assertEquals(line(1, 2).id + "/2", ids.getString("cartIdSel", "") + "/" + ids.getString("cartIdSelShip", ""));

        click(main, "国内直邮");
        click(main, R.id.edit_off_sel_all);
        click(main, "去結算(2)");
        // Direct mail opens a different confirm screen; the button's 2 counts goods 6's two
        // pieces.
        assertEquals(ConfirmOrderPost.class.getName(), started(main));
        assertEquals(line(6, 3).id + "/3", ids.getString("cartIdSel", "") + "/" + ids.getString("cartIdSelShip", ""));
    }

    @Test
    public void anEmptyCartLeadsHome() throws Exception {
        cart();
        ManageFragment main = openCart();
        assertTrue(screenText(main).contains("購物車還是空的"));
        // An empty cart hides the bottom bar with its totals and checkout.
        assertFalse(main.findViewById(R.id.cartBottom).isShown());
        click(main, "逛逛首頁");
        // 逛逛首頁 swaps the main content to the home fragment instead of starting an activity.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_content) instanceof HomeFragment);
    }

    @Test
    public void recommendationsLeaveOutTheCartAndOpenTheProduct() throws Exception {
        cart(6, 2, 1);
        ManageFragment main = openCart();
        String text = screenText(main);
        assertTrue(text, text.contains("為你推薦\n日本品牌\n貝樂嬰兒紙尿褲 L碼\n109.0\n日本品牌\n艾蕾氨基酸潔面乳"));
        // Equal first and last indexes mean the goods in the cart appears once, so it is not
        // recommended again.
        assertEquals(text.indexOf("貝樂嬰兒紙尿褲 M碼"), text.lastIndexOf("貝樂嬰兒紙尿褲 M碼"));
        View cell = text(main.getWindow().getDecorView(), R.id.search_result_introduce, "艾蕾氨基酸潔面乳");
        // Climbs from the title to the cell background, which is the view holding the click
        // listener.
        while (cell.getId() != R.id.result_item_bg) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals(ProDetail.class.getName(), product.getComponent().getClassName());
        // The product screen receives its goods as the string extra proData, here "3".
        assertEquals("3", product.getStringExtra("proData"));
    }

    // ---- the rules of the backend's cart ------------------------------------------------------

    /** One request as the app sends it, with the token of the user's login unless it names one. */
    private JSONObject call(String method, String pathAndQuery) throws Exception {
        // Appends appkey and, unless the path names a token, the current user's token;
        // pathAndQuery must already hold a "?", since these parameters begin with "&".
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.app.example:8090" + pathAndQuery
                + "&appkey=k" + (pathAndQuery.contains("token=") ? "" : "&token=" + user.token)).openConnection();
        c.setRequestMethod(method);
        // HttpURLConnection's getInputStream throws for HTTP error statuses, so a result of 400
        // below arrives in the body of a reply the connection accepted.
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private int result(String method, String pathAndQuery) throws Exception {
        return call(method, pathAndQuery).getInt("result");
    }

    @Test
    public void quantitiesAndMovesKeepStockAndLimits() throws Exception {
        // Goods 3, 4, 5 and 9 by store pickup, goods 8 by direct mail; each call below is checked
        // on its result code alone.
        cart(3, 2, 1, 4, 2, 1, 5, 2, 1, 8, 3, 1, 9, 2, 2);
        // Changes one line's quantity by the way and line id that follow.
        String change = "/v1.5/user/shopping?type=store&shipWay=2&id=";
        assertEquals(3, result("POST", change + line(3, 2).id + "&quantity=21")); // 20 in the store
        assertEquals(10, result("POST", change + line(4, 2).id + "&quantity=3")); // 2 a user
        assertEquals(6, result("POST", change + line(5, 2).id + "&quantity=1")); // sold out
        assertEquals(2, result("POST", change + line(3, 2).id + "&quantity=2&promotionId=1")); // not its promotion
        assertEquals(0, result("POST", change + line(3, 2).id + "&quantity=2"));
        // Only the last, accepted change reaches the backend: quantity 2.
        assertEquals(2, line(3, 2).quantity);
        // The switch is refused with a message naming the goods and the way it lacks.
        assertEquals("「米朵嬰幼兒配方奶粉 1段」不支持門店自提", call("POST", "/v1.4/user/shopping/switch?type=oversea&ids=" + line(8, 3).id).getString("msg"));
        assertEquals(8, result("POST", "/v1.4/user/shopping?type=store&shipWay=3&quantity=2&id=" + line(9, 2).id));
        // The refused switch leaves goods 8 on direct mail.
        assertEquals(3, line(8, 3).shipWay);

        User first = user;
        int firstLine = line(3, 2).id;
        cart(1, 2, 1); // another user
        // Another user's line id gives 2 and deletes nothing: the first user still has all five
        // lines.
        assertEquals(2, result("DELETE", "/v1.5/user/shopping?type=store&ids=" + firstLine));
        assertEquals(5, Carts.of(server.state()).of(first).size());
        // A token the backend never issued gives 400.
        assertEquals(400, result("GET", "/v1.5/user/shopping?type=store&token=" + first.token + "x"));
    }

    @Test
    public void checkoutCheckRefusesWhatCannotBeOrdered() throws Exception {
        // Goods 1 by 25, goods 14, goods 4 by 3, goods 2 by 6 and goods 15 by 5 by store pickup;
        // goods 6 by 4 and goods 7 once by direct mail.
        cart(1, 2, 25, 14, 2, 1, 4, 2, 3, 2, 2, 6, 15, 2, 5, 6, 3, 4, 7, 3, 1);
        // The check takes a comma-separated list of line ids and answers with one result code for
        // all of them.
        String check = "/user/shopping/check?ids=";
        assertEquals(1, result("GET", check + line(1, 2).id)); // 20 in the store
        assertEquals(6, result("GET", check + line(14, 2).id)); // dropped from the app
        assertEquals(10, result("GET", check + line(4, 2).id));
        assertEquals(0, result("GET", check + line(2, 2).id));
        // Each line alone is within its limit; together goods 2 and 15 give 6 + 5 = 11 pieces.
        assertEquals(4, result("GET", check + line(2, 2).id + "," + line(15, 2).id)); // 11 of 10 pieces
        assertEquals(2, result("GET", check + line(6, 3).id)); // 6000 g of 5000 g
        assertEquals(0, result("GET", check + line(7, 3).id));
        // An id that matches no line fails the whole check even beside a valid one.
        assertEquals(1, result("GET", check + line(7, 3).id + ",999"));
        // A PUT to the favourites route answers 400.
        assertEquals(400, result("PUT", "/goodcollect/addlist?userId=1&goodinfoIds=1"));
    }
}
