/*
 * Starts the main activity against the test server and follows what the home tab reaches: settings
 * fetched at start, tab choice by the tabTo extra, ranking, barcode lookup, news, template and
 * banner pages. It also covers the no-network page, analytics log lines and push registration.
 * Checks read rendered text, stored preferences and started intents. A few look into server state
 * under synchronized(server) to confirm a request arrived. Anything loaded after a screen opens is
 * awaited with waitFor before asserting.
 */
package com.cyvolin.yalong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyvolin.yalong.fragment.ClassifyFragment;
import com.cyvolin.yalong.ui.HelpCenter;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.OfficilaDetail;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.ui.ShareFanLiSel;
import com.cyvolin.yalong.ui.Ranking;
import com.cyvolin.yalong.ui.TiaoMaPrice;
import com.cyvolin.yalong.ui.WebH5Container;
import com.cyvolin.yalong.ui.ZiXunDetail;

import org.junit.Test;

import cn.jpush.android.api.JPushInterface;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The start and the jobs reached from the home tab. */
public class HomeTest extends AppTest {
    @Test
    public void startLoadsSettingsAndShowsHomeGoods() {
        ManageFragment main = startApp(null);
        // The start stores systemSet and tuikuanSet in the mySystemPre preferences; each check
        // only looks for one key name inside the stored string.
        assertTrue(main.getSharedPreferences("mySystemPre", 0).getString("systemSet", "").contains("shipWay"));
        assertTrue(main.getSharedPreferences("mySystemPre", 0).getString("tuikuanSet", "").contains("RefundSwitch"));
        String text = screenText(main);
        assertTrue(text, text.contains("精選商品") && text.contains("花語玫瑰保濕面霜 50ml"));
        assertTrue(text, text.contains("換季護膚小貼士"));
        // the dropped goods 14 is never listed
        assertTrue(text, !text.contains("絲滑護髮精油"));
    }

    @Test
    public void tabToPicksTheTabAtStartAndOnReturn() {
        // setup takes the activity through to resumed, but the user tab's fragment is in place
        // only later, hence the wait.
        ActivityController<ManageFragment> controller = Robolectric.buildActivity(ManageFragment.class,
                new Intent(app(), ManageFragment.class).putExtra("tabTo", "user")).setup();
        ManageFragment main = controller.get();
        waitFor("the user tab", () -> main.getFragmentManager().findFragmentById(R.id.main_content) != null);
        assertEquals("UserFragment", main.getFragmentManager().findFragmentById(R.id.main_content).getClass().getSimpleName());
        // newIntent delivers a second tabTo to the running activity, which must switch to the cart
        // without being recreated.
        controller.newIntent(new Intent(app(), ManageFragment.class).putExtra("tabTo", "cart"));
        settle();
        assertEquals("BuyCartFragment", main.getFragmentManager().findFragmentById(R.id.main_content).getClass().getSimpleName());
        main.toHome();
        settle();
        assertEquals("HomeFragment", main.getFragmentManager().findFragmentById(R.id.main_content).getClass().getSimpleName());
    }

    @Test
    public void rankingListsGoodsBySales() {
        ManageFragment main = startApp(null);
        click(main, "銷量排行");
        Ranking ranking = next(main, Ranking.class);
        // The wait names the third-ranked product, because the rows load after the screen opens.
        waitFor("ranking rows", () -> screenText(ranking).contains("艾蕾氨基酸潔面乳"));
        String text = screenText(ranking);
        assertTrue(text, text.contains("銷量排行"));
        // most sold first: 1200, 950, 880
        assertTrue(text, text.indexOf("貝樂嬰兒紙尿褲 M碼") < text.indexOf("貝樂嬰兒紙尿褲 L碼"));
        assertTrue(text, text.indexOf("貝樂嬰兒紙尿褲 L碼") < text.indexOf("艾蕾氨基酸潔面乳"));
    }

    @Test
    public void barcodeLookupFindsAProductOrSaysNone() {
        ManageFragment main = startApp(null);
        click(main, "條碼查價");
        TiaoMaPrice scan = next(main, TiaoMaPrice.class);
        EditText box = (EditText) scan.findViewById(R.id.barcode_search);
        // The search box needs focus and an Enter key-down before it submits the code.
        shadowOf(scan).setCurrentFocus(box);
        box.setText("6900000000011");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("the product", () -> screenText(scan).contains("花語玫瑰保濕面霜 50ml"));
        scan.findViewById(R.id.official_news_box).performClick();
        // Tapping the result starts product 1, passed as the string extra proData.
        assertEquals("1", shadowOf(scan).getNextStartedActivity().getStringExtra("proData"));

        // An unknown code in the same box shows the not-found text on this screen.
        box.setText("123");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("not found", () -> screenText(scan).contains("暫無相關條形碼商品，請重新掃描"));
    }

    @Test
    public void newsOpensItsPage() {
        ManageFragment main = startApp(null);
        click(main, "換季護膚小貼士");
        ZiXunDetail detail = next(main, ZiXunDetail.class);
        WebView web = (WebView) detail.findViewById(R.id.invite_web);
        waitFor("the page", () -> "http://www.app.example/gy/news1.html".equals(shadowOf(web).getLastLoadedUrl()));
        synchronized (server) {
            // Opening the item also counted one click on the server's first news entry.
            assertEquals(1, server.state().home().optJSONArray("news").optJSONObject(0).optInt("clicks"));
        }
    }

    @Test
    public void templateMoreOpensItsGoodsPage() {
        ManageFragment main = startApp(null);
        click(main, "更多");
        OfficilaDetail page = next(main, OfficilaDetail.class);
        waitFor("template goods", () -> screenText(page).contains("花語玫瑰保濕面霜 100ml"));
        assertTrue(screenText(page).contains("精選商品"));
    }

    @Test
    public void bannersOpenProductGoodsPageAndH5Page() throws Exception {
        ManageFragment main = startApp(null);
        ViewPager pager = null;
        // The banner's ViewPager is found among the banner's direct children rather than by id.
        ViewGroup banner = (ViewGroup) main.findViewById(R.id.home_banner);
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof ViewPager) {
                pager = (ViewPager) banner.getChildAt(i);
            }
        }
        assertNotNull(pager);
        List<Intent> started = new ArrayList<Intent>();
        // Each of the three pages is shown and every pager child clicked, because the pager also
        // keeps neighbouring pages as children. All started intents are drained into started, so
        // the order of pages does not matter.
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page, false);
            settle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                pager.getChildAt(i).performClick();
                Intent intent;
                while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
                    started.add(intent);
                }
            }
        }
        boolean product = false, goodsPage = false, h5 = false;
        for (Intent intent : started) {
            String cls = intent.getComponent().getClassName();
            // The |= folds over all intents: the product banner must open product 3, while the
            // other two need only the right activity.
            product |= cls.equals(ProDetail.class.getName()) && "3".equals(intent.getStringExtra("proData"));
            goodsPage |= cls.equals(OfficilaDetail.class.getName());
            h5 |= cls.equals(WebH5Container.class.getName());
        }
        assertTrue(product && goodsPage && h5);
        // Logged in, an H5 container started with no intent loads the invite page.
        login("13600000021");
        WebH5Container web = start(WebH5Container.class, null);
        WebView view = (WebView) web.findViewById(R.id.invite_web);
        assertEquals("http://www.app.example/gy/invite.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(screenText(web).contains("邀請好友"));
        // The page is fetched again to check that it calls the three methods of the js bridge.
        String page = new String(fetch(shadowOf(view).getLastLoadedUrl()), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("js.inviteFriends()") && page.contains("js.inviteRebate()") && page.contains("js.acllJs()"));
        // The bridge methods are called directly from Java: inviteRebate starts the rebate share
        // with shareType fanli, and acllJs closes the container.
        WebH5Container.WebHost js = (WebH5Container.WebHost) shadowOf(view).getJavascriptInterface("js");
        js.inviteRebate();
        Intent share = shadowOf(web).getNextStartedActivity();
        assertEquals(ShareFanLiSel.class.getName(), share.getComponent().getClassName());
        assertEquals("fanli", share.getStringExtra("shareType"));
        js.acllJs();
        assertTrue(web.isFinishing());
    }

    @Test
    public void withoutNetworkTheStartShowsItsNoNetworkPageUntilAReload() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so the test can go back online later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ManageFragment main = start(ManageFragment.class, null);
        click(main, "分類");
        // A reload while still offline must keep the no-network page and show no tab fragment.
        click(main, "重新加載");
        assertTrue(main.findViewById(R.id.no_network_page).isShown());
        assertNull(main.getFragmentManager().findFragmentById(R.id.main_content));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Once online, the reload shows the category tab chosen earlier and fetches the settings
        // too.
        click(main, "重新加載");
        waitFor("the category tab", () -> main.getFragmentManager().findFragmentById(R.id.main_content) instanceof ClassifyFragment);
        assertTrue(main.getSharedPreferences("mySystemPre", 0).getString("systemSet", "").contains("shipWay"));

        shadowOf(cm).setActiveNetworkInfo(null);
        HelpCenter help = start(HelpCenter.class, null);
        // HelpCenter's own reload button answers an offline tap with a toast.
        help.findViewById(R.id.reload_btn).performClick();
        assertEquals("網絡出錯!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesAndProductViewsAreReportedToAnalytics() {
        // Clearing the log first means only this test's TCAgent lines are read.
        ShadowLog.clear();
        ManageFragment main = startApp(null);
        click(main, "花語玫瑰保濕面霜 50ml");
        // The product page is built from the intent the tap started and then paused, so it logs
        // both its start and its end.
        Robolectric.buildActivity(ProDetail.class, shadowOf(main).getNextStartedActivity()).setup().pause();
        settle();
        boolean page = false, item = false;
        List<String> detail = new ArrayList<String>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("TCAgent")) {
            page |= log.msg.equals("onPageStart 首頁");
            item |= log.msg.startsWith("onViewItem 1 商品 花語玫瑰保濕面霜 50ml");
            if (log.msg.contains("商品详情页")) {
                detail.add(log.msg);
            }
        }
        assertTrue(page && item);
        // Exactly one start and one end for the detail page, in that order.
        assertEquals(List.of("onPageStart 商品详情页", "onPageEnd 商品详情页"), detail);
    }

    @Test
    public void loginRegistersTheDeviceForPush() {
        synchronized (server) {
            // A user with this phone must exist before the SMS login.
            server.state().newUser().phone = "13900000001";
        }
        ManageFragment main = startApp("user");
        click(main, R.id.userManName);
        LoginActivity login = next(main, LoginActivity.class);
        smsLogin(login, "13900000001");
        // The id the push library reports for this device must reach the server's user record; the
        // poll reads it under the server lock.
        String regId = JPushInterface.getRegistrationID(app());
        waitFor("the push registration", () -> {
            synchronized (server) {
                return regId.equals(server.state().userByPhone("13900000001").registrationId);
            }
        });
    }
}
