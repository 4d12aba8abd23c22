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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J14 categories, J15 brand wall and brand goods, J23 open a product from a list.
 */
public class BrowseTest extends AppTest {

    @Test
    public void categoryTabListsTheChosenClassGoodsAndOpensOne() {
        ManageFragment main = startApp("classify");
        waitFor("goods of the first class", () -> screenText(main).contains("花語玫瑰保濕面霜 50ml"));
        String text = screenText(main);
        assertTrue(text, text.contains("艾蕾氨基酸潔面乳") && text.contains("彩妝") && !text.contains("艾蕾絲絨啞光口紅"));

        pick(main, R.id.first_classify, "母嬰用品");
        waitFor("goods of 紙尿褲", () -> screenText(main).contains("貝樂嬰兒紙尿褲 L碼"));
        text = screenText(main);
        assertTrue(text, text.contains("貝樂嬰兒紙尿褲 M碼") && text.contains("洗護") && !text.contains("面部護膚"));

        pick(main, R.id.second_classify, "洗護");
        waitFor("goods of 洗護", () -> screenText(main).contains("貝樂嬰兒柔濕巾 80抽")
                && !screenText(main).contains("貝樂嬰兒紙尿褲 L碼"));
        tap(main, "貝樂嬰兒柔濕巾 80抽");
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ProDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("9", detail.getStringExtra("proData"));
    }

    @Test
    public void categoryTabOfflineShowsReloadPage() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ManageFragment main = startApp("classify");
        assertTrue(main.findViewById(R.id.no_network_page).isShown());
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
        assertTrue(text, text.indexOf("艾蕾") < text.indexOf("安沐") && text.indexOf("安沐") < text.indexOf("花語"));
        assertFalse(text, text.contains("貝樂"));
        View bar = main.findViewById(R.id.sidebar);
        float y = bar.getHeight() * 8.5f / 28;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("H", ((TextView) main.findViewById(R.id.dialog)).getText().toString());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));

        tap(main, "花語");
        synchronized (server) {
            server.state().goods(2).put("sales", 999);
        }
        BrandDetail brand = next(main, BrandDetail.class);
        waitFor("brand goods", () -> titles(brand).size() == 2);
        assertEquals(Arrays.asList("花語玫瑰保濕面霜 50ml", "花語玫瑰保濕面霜 100ml"), titles(brand));
        tap(brand, "銷量");
        waitFor("by sales", () -> titles(brand).get(0).equals("花語玫瑰保濕面霜 100ml"));
        tap(brand, "價格");
        waitFor("cheapest first", () -> titles(brand).get(0).equals("花語玫瑰保濕面霜 50ml"));
        tap(brand, "價格");
        waitFor("dearest first", () -> titles(brand).get(0).equals("花語玫瑰保濕面霜 100ml"));
    }

    /** Taps the list cell that shows text. */
    private void tap(Activity activity, String text) {
        View v = viewWithText(activity, text);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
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
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        list.performItemClick(v, list.getPositionForView(v), 0);
        settle();
    }

    /** Presses Enter in the search box. */
    private void enter(Activity activity) {
        activity.findViewById(R.id.et_search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
    }

    private static Adapter adapter(Activity activity) {
        return ((AdapterView<?>) activity.findViewById(R.id.search_result_item)).getAdapter();
    }

    /** The goods titles of the screen's result grid, in order. */
    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<String>();
        Adapter adapter = adapter(activity);
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((SearchBean) adapter.getItem(i)).tradeTitle);
        }
        return titles;
    }
}
