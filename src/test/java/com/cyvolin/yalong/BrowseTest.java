/*
 * Robolectric tests that drive the app's browsing screens: the category tab, the brand wall, brand
 * goods, keyword search with its history, and the promotion goods page. They run against a test
 * server whose data some tests edit inside synchronized (server). Each test starts the app and
 * acts through the helpers at the end of the class. It then waits with waitFor until the screen
 * shows the expected text or goods before it asserts. The helpers tap, pick and enter each end
 * with settle(), and titles reads the result grid through adapter.
 */
package com.cyvolin.yalong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolin.yalong.bean.SearchBean;
import com.cyvolin.yalong.ui.BrandDetail;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.ui.SearchInput;
import com.cyvolin.yalong.ui.SearchInputBrand;
import com.cyvolin.yalong.ui.SearchResultPromotion;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Categories, brand wall and brand goods, keyword search with history, a
 * promotion's goods, open a product from a list.
 */
public class BrowseTest extends AppTest {

    @Test
    public void categoryTabListsTheChosenClassGoodsAndOpensOne() {
        ManageFragment main = startApp("classify");
        waitFor("goods of the first class", () -> screenText(main).contains("花語玫瑰保濕面霜 50ml"));
        String text = screenText(main);
        // The assertion checks both presence and absence, so a list that showed every class's
        // goods would fail.
        assertTrue(text, text.contains("艾蕾氨基酸潔面乳") && text.contains("彩妝") && !text.contains("艾蕾絲絨啞光口紅"));

        // Picking another first class replaces both the goods and the second-class list, so the
        // old second class 面部護膚 must be gone.
        pick(main, R.id.first_classify, "母嬰用品");
        waitFor("goods of 紙尿褲", () -> screenText(main).contains("貝樂嬰兒紙尿褲 L碼"));
        text = screenText(main);
        assertTrue(text, text.contains("貝樂嬰兒紙尿褲 M碼") && text.contains("洗護") && !text.contains("面部護膚"));

        pick(main, R.id.second_classify, "洗護");
        // The absence check makes the wait last until the list is really replaced, not just until
        // the wipes appear next to the diapers.
        waitFor("goods of 洗護", () -> screenText(main).contains("貝樂嬰兒柔濕巾 80抽")
                && !screenText(main).contains("貝樂嬰兒紙尿褲 L碼"));
        tap(main, "貝樂嬰兒柔濕巾 80抽");
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ProDetail.class.getName(), detail.getComponent().getClassName());
        // The tapped goods' id travels as a string extra; 9 matches the gift page below, where
        // giftIds [9, 15] list these wipes first.
        assertEquals("9", detail.getStringExtra("proData"));
    }

    @Test
    public void categoryTabOfflineShowsReloadPage() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is saved so that it can be put back after the test goes offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        ManageFragment main = startApp(null);
        // The test goes offline only after startApp, so the app starts with a network and only the
        // tab switch meets the missing network.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(main, "分類");
        assertTrue(main.findViewById(R.id.no_network_page).isShown());
        // Reloading while still offline must keep the reload page up.
        click(main, "重新加載");
        assertTrue(main.findViewById(R.id.no_network_page).isShown());

        shadowOf(cm).setActiveNetworkInfo(online);
        click(main, "重新加載");
        assertFalse(main.findViewById(R.id.no_network_page).isShown());
        waitFor("goods", () -> screenText(main).contains("花語玫瑰保濕面霜 50ml"));
    }

    @Test
    public void brandWallListsTheClassBrandsByInitialAndSortsBrandGoods() throws Exception {
        ManageFragment main = startApp("classify");
        waitFor("second classes", () -> screenText(main).contains("品牌"));
        pick(main, R.id.second_classify, "品牌");
        assertTrue(main.findViewById(R.id.brand_box).isShown());
        // The server sends the brands in goods order: 花語 (H), 艾蕾 (A), 安沐 (A).
        String text = screenText(main);
        // Sorting by initial must put both A brands before the H brand, whatever order the server
        // sent.
        assertTrue(text, text.indexOf("艾蕾") < text.indexOf("安沐") && text.indexOf("安沐") < text.indexOf("花語"));
        // 貝樂 belongs to the baby-goods class, so the wall lists only the current class's brands.
        assertFalse(text, text.contains("貝樂"));
        View bar = main.findViewById(R.id.sidebar);
        // This is the middle of the ninth of 28 equal bands of the sidebar's height, which the
        // test expects to show H.
        float y = bar.getHeight() * 8.5f / 28;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("H", ((TextView) main.findViewById(R.id.dialog)).getText().toString());
        // The up event ends the touch gesture that the down event started.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));

        tap(main, "花語");
        synchronized (server) {
            // The sales of goods 2 (the 100ml cream, as the log check below shows) are raised
            // before BrandDetail loads, so sorting by sales puts it first.
            server.state().goods(2).put("sales", 999);
        }
        BrandDetail brand = next(main, BrandDetail.class);
        waitFor("brand goods", () -> titles(brand).size() == 2);
        assertEquals(Arrays.asList("花語玫瑰保濕面霜 50ml", "花語玫瑰保濕面霜 100ml"), titles(brand));
        tap(brand, "銷量");
        waitFor("by sales", () -> titles(brand).get(0).equals("花語玫瑰保濕面霜 100ml"));
        // The first tap on 價格 sorts cheapest first, and the second tap reverses the order.
        tap(brand, "價格");
        waitFor("cheapest first", () -> titles(brand).get(0).equals("花語玫瑰保濕面霜 50ml"));
        tap(brand, "價格");
        waitFor("dearest first", () -> titles(brand).get(0).equals("花語玫瑰保濕面霜 100ml"));
    }

    @Test
    public void brandSearchNarrowsTheBrandGoods() {
        ManageFragment main = startApp("classify");
        // What the brand cell of the wall stores before it opens BrandDetail.
        main.getSharedPreferences("userInfo", 0).edit().putInt("brandWallId", 5).putString("brandWallName", "花語").commit();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<BrandDetail> controller = Robolectric.buildActivity(BrandDetail.class).setup();
        BrandDetail brand = controller.get();
        // BrandDetail built while offline shows the reload page straight after setup.
        assertTrue(brand.findViewById(R.id.no_network_page).isShown());
        shadowOf(cm).setActiveNetworkInfo(online);
        click(brand, "重新加載");
        waitFor("brand goods", () -> titles(brand).size() == 2);

        click(brand, R.id.search_result_serchBox);
        SearchInputBrand input = next(brand, SearchInputBrand.class);
        // An empty keyword only toasts and keeps the input page open; a non-empty keyword finishes
        // it.
        enter(input);
        assertEquals("請輸入要搜索的關鍵字~", ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());
        type(input, R.id.et_search, "100ml");
        enter(input);
        assertTrue(input.isFinishing());

        // Resuming is where BrandDetail takes up the new keyword; the lipstick case below writes
        // searchTextBrand directly and only resumes.
        controller.pause().resume();
        waitFor("goods of 100ml", () -> titles(brand).size() == 1);
        assertEquals("花語玫瑰保濕面霜 100ml", titles(brand).get(0));
        assertEquals("100ml", ((TextView) brand.findViewById(R.id.search_text)).getText().toString());

        // Lipstick is another brand's goods.
        brand.getSharedPreferences("userInfo", 0).edit().putString("searchTextBrand", "口紅").commit();
        controller.pause().resume();
        // on_result_box is the empty-result view, shown when no goods match.
        waitFor("no goods", () -> brand.findViewById(R.id.on_result_box).isShown());
        assertEquals(0, titles(brand).size());
    }

    @Test
    public void keywordSearchFromCategoryTabListsGoodsAndTellsWhenNoneMatch() {
        ManageFragment main = startApp("classify");
        TextView box = main.findViewById(R.id.searchEdit1);
        // The category tab loads a keyword into its search box, and SearchInput then shows it as
        // the hint.
        waitFor("search box keyword", () -> box.getText().length() > 0);
        click(main, R.id.go_search_box);
        SearchInput search = next(main, SearchInput.class);
        waitFor("keyword hint", () -> ((EditText) search.findViewById(R.id.et_search)).getHint().toString()
                .equals(box.getText().toString()));

        // Enter with an empty box still toasts, so the hint keyword is not searched.
        enter(search);
        assertEquals("請輸入要搜索的關鍵字~", ShadowToast.getTextOfLatestToast());
        type(search, R.id.et_search, "面霜");
        enter(search);
        waitFor("goods found", () -> titles(search).size() == 2);
        assertTrue(titles(search).contains("花語玫瑰保濕面霜 100ml"));
        // The log is cleared so that the first TCAgent entry comes from this tap: goods id 2, its
        // kind, its title and price 218.
        ShadowLog.clear();
        tap(search, "花語玫瑰保濕面霜 100ml");
        assertEquals("onViewItem 2 商品 花語玫瑰保濕面霜 100ml 218", ShadowLog.getLogsForTag("TCAgent").get(0).msg);

        // The only coffee is dropped from the app.
        type(search, R.id.et_search, "咖啡");
        enter(search);
        waitFor("nothing found", () -> search.findViewById(R.id.on_result_box).isShown());
    }

    @Test
    public void searchHistoryKeepsEachKeywordOnceNewestFirstAndClears() {
        ManageFragment main = startApp(null);
        click(main, R.id.home_search_box);
        SearchInput search = next(main, SearchInput.class);
        // 面霜 is searched twice, so the history must hold it once and move it to the top.
        for (String word : new String[] {"面霜", "口紅", "面霜"}) {
            type(search, R.id.et_search, word);
            enter(search);
        }
        click(main, R.id.home_search_box);
        SearchInput again = next(main, SearchInput.class);
        // The newest search was 面霜, so it comes before 口紅, and the repeated search adds no second
        // row.
        assertTrue(screenText(again), screenText(again).contains("搜索歷史\n面霜\n口紅\n清空搜索歷史"));

        tap(again, "口紅");
        waitFor("lipstick found", () -> titles(again).equals(Arrays.asList("艾蕾絲絨啞光口紅")));
        // The history list hides while results are shown.
        assertFalse(again.findViewById(R.id.history).isShown());

        // The box is emptied before clearing; after the clear, the history stays hidden even with
        // an empty box.
        type(again, R.id.et_search, "");
        click(again, "清空搜索歷史");
        assertFalse(again.findViewById(R.id.history).isShown());
    }

    @Test
    public void promotionFromProductDetailListsItsGoods() {
        startApp(null);
        // Promotion type 0 with ship way 2 and no lack or total, as a product page sends it.
        SearchResultPromotion page = start(SearchResultPromotion.class, promotion("0", "查看專場", "2", "", "", "1"));
        waitFor("promotion goods", () -> titles(page).size() == 3);
        assertEquals(Arrays.asList("優養維生素C咀嚼片", "優養深海魚油軟膠囊", "禾康有機堅果禮盒"), titles(page));
        String text = screenText(page);
        // The title comes from the type extra, and the sale tag and its name come from the fixed
        // extras in promotion.
        assertTrue(text, text.contains("查看專場\n滿減\n滿199減20"));
        assertFalse(page.findViewById(R.id.promotion_lack).isShown());
    }

    @Test
    public void cartPromotionPagesKeepTheCartWayAndListGifts() throws Exception {
        startApp(null);
        synchronized (server) {
            // Limiting goods 13 to ship way 2 leaves the ship-way-3 page below with two goods, not
            // the three listed above.
            server.state().goods(13).put("shipWays", new JSONArray("[2]"));
            server.state().promotion(1).put("giftIds", new JSONArray("[9, 15]"));
        }
        SearchResultPromotion more = start(SearchResultPromotion.class, promotion("0", "去湊單", "3", "71.0元", "128.00", "1"));
        waitFor("mailable goods", () -> titles(more).size() == 2);
        assertEquals(Arrays.asList("優養維生素C咀嚼片", "優養深海魚油軟膠囊"), titles(more));
        // The text joins zongji and lack: "已選購￥" + 128.00 + "，還差" + 71.0元.
        assertEquals("已選購￥128.00，還差71.0元", ((TextView) more.findViewById(R.id.promotion_lack)).getText().toString());
        assertEquals(92.0, ((SearchBean) adapter(more).getItem(0)).price, 0);

        // Promotion type 1 opens the gift picker, which lists the promotion's giftIds in order.
        SearchResultPromotion gifts = start(SearchResultPromotion.class, promotion("1", "挑選贈品", "2", "0件", "256.00", "1"));
        waitFor("gifts", () -> titles(gifts).size() == 2);
        assertEquals(Arrays.asList("貝樂嬰兒柔濕巾 80抽", "森茶綠茶茶包"), titles(gifts));
        assertTrue(screenText(gifts).contains("已選購￥256.00，可挑選贈品"));

        // With promotion id 99, the page only toasts that the activity has ended and lists
        // nothing.
        SearchResultPromotion ended = start(SearchResultPromotion.class, promotion("0", "再逛逛", "2", "1件", "0.00", "99"));
        waitFor("message", () -> "該活動已結束".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, titles(ended).size());
    }

    /** The extras ProDetailPromotion and the cart's promotion buttons send. */
    private static Intent promotion(String promotionType, String type, String shipWay, String lack, String zongji,
            String promotionId) {
        // Only the first six extras vary; the sale tag, its name and saleNumber are the same for
        // every call.
        Intent intent = new Intent();
        intent.putExtra("promotionType", promotionType);
        intent.putExtra("type", type);
        intent.putExtra("shipWay", shipWay);
        intent.putExtra("lack", lack);
        intent.putExtra("zongji", zongji);
        intent.putExtra("promotionId", promotionId);
        intent.putExtra("saleTagName", "滿減");
        intent.putExtra("tagName", "滿199減20");
        intent.putExtra("saleNumber", "");
        return intent;
    }

    /** Taps the list cell that shows text. */
    private void tap(Activity activity, String text) {
        View v = viewWithText(activity, text);
        // The loop climbs from the text view to the first ancestor that has its own click listener
        // or is a row of an AdapterView.
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        // A view's own click listener wins; otherwise the row is clicked through the list at its
        // position, with id 0.
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            list.performItemClick(v, list.getPositionForView(v), 0);
        }
        settle();
    }

    /** Picks the row of list listId that shows text. */
    private void pick(Activity activity, int listId, String text) {
        AdapterView<?> list = activity.findViewById(listId);
        View v = viewWithText(activity, text);
        // The loop climbs to the row that is a direct child of the given list, so
        // getPositionForView gets a row and not a view inside it.
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        list.performItemClick(v, list.getPositionForView(v), 0);
        settle();
    }

    /** Presses Enter in the search box. */
    private void enter(Activity activity) {
        // Only a key-down event is sent; the tests rely on the search box acting on it.
        activity.findViewById(R.id.et_search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    private static Adapter adapter(Activity activity) {
        // Every screen passed to titles or adapter must hold its result grid under the id
        // search_result_item.
        return ((AdapterView<?>) activity.findViewById(R.id.search_result_item)).getAdapter();
    }

    /** The goods titles of the screen's result grid, in order. */
    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<String>();
        Adapter adapter = adapter(activity);
        // Each item is cast to SearchBean, and titles keep the adapter's order, which the sort
        // assertions depend on.
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((SearchBean) adapter.getItem(i)).tradeTitle);
        }
        return titles;
    }
}
