/*
 * Robolectric tests of the share flows: the discount-card and invitation sheet, the product share
 * selector, the app and product posters, the red packet after payment, and copying a slogan. Tests
 * seed the in-process server's state or the "proInfo" preferences, start screens from the intents
 * that fired, and check toasts, saved picture files, chooser intents and the server's rebate share
 * count. Before each test external storage is mounted and FileProvider's cached roots are cleared,
 * so saved posters resolve under that test's storage directory. Shares aimed at WeChat end in the
 * real SDK refusing, which is read back from the log.
 */
package com.cyvolin.yalong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.cyvolin.yalong.server.Addresses;
import com.cyvolin.yalong.server.Carts;
import com.cyvolin.yalong.server.Orders;
import com.cyvolin.yalong.server.Rebates;
import com.cyvolin.yalong.server.ShopState;
import com.cyvolin.yalong.server.User;
import com.cyvolin.yalong.ui.LoginActivity;
import com.cyvolin.yalong.ui.ManageFragment;
import com.cyvolin.yalong.ui.OrderDetail;
import com.cyvolin.yalong.ui.PayFinish;
import com.cyvolin.yalong.ui.ShareExplainsSel;
import com.cyvolin.yalong.ui.ShareFanLiSel;
import com.cyvolin.yalong.ui.SharePageApp;
import com.cyvolin.yalong.ui.SharePageGoods;
import com.cyvolin.yalong.ui.ProDetail;
import com.cyvolin.yalong.ui.SharePageSel;
import com.cyvolin.yalong.ui.SharePriceChange;
import com.cyvolin.yalong.ui.UserInvite;
import com.cyvolin.yalong.ui.WebH5Container;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Share the discount card or an invitation, choose what to share from a product, the
 * app poster, a product poster with my own price, the red packet of an order, copy a
 * product's slogan. No WeChat app is installed here, Weibo has no client and QQ is the stand-in.
 */
public class ShareTest extends AppTest {
    @Before
    public void mountStorage() {
        // The poster screens save their pictures to external storage, which must report as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test gets another external storage directory, but FileProvider keeps the roots it
        // resolved once per process; a device's storage does not move, so let it resolve again.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<Object, Object>());
    }

    /** What ProDetail stores in proInfo.proData once /goodinfo/appdetail answers for this goods. */
    private JSONObject viewProduct(int goodsId) throws Exception {
        // Parsing the server's goods text gives an independent JSON copy, wrapped as the detail
        // answer with result 0.
        JSONObject answer;
        synchronized (server) {
            answer = new JSONObject().put("result", 0)
                    .put("goodinfo", new JSONObject(server.state().goods(goodsId).toString()));
        }
        // commit writes synchronously, so a screen started right after reads the product.
        app().getSharedPreferences("proInfo", 0).edit().putString("proData", answer.toString()).commit();
        return answer.getJSONObject("goodinfo");
    }

    private void setPopup(int popupType) throws Exception {
        synchronized (server) {
            // openPopupFlag 1 turns the popup on, and popupType chooses it: these tests use 3 for
            // the discount card and 2 for the red packet.
            server.state().systemSet().put("openPopupFlag", 1).put("popupType", popupType);
        }
    }

    /** PayFinish as the payment screen opens it after a paid order. */
    private PayFinish payFinish(String orderId) {
        // The extras a paid order carries; the payment number is the order id with a "P" prefix,
        // for example "P7".
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        intent.putExtra("payStatus", "success");
        intent.putExtra("paySucOrderNo", "P" + orderId);
        intent.putExtra("payWay", "post");
        return start(PayFinish.class, intent);
    }

    /** Like next(), keeping the controller (for results that come back through onNewIntent). */
    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        // Used where the share answer comes back through newIntent, which needs the controller.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(expected, intent).setup();
        settle();
        return c;
    }

    /** Whether the share screen's file (named by the content URI it handed on) is a PNG picture. */
    private static boolean savedPng(Uri uri) throws Exception {
        // The URI must come from the app's FileProvider, and its last segment names the file under
        // "gangyan".
        assertEquals("com.cyvolin.yalong.fileProvider", uri.getAuthority());
        File file = new File(Environment.getExternalStorageDirectory(), "gangyan/" + uri.getLastPathSegment());
        // copyOf pads a file shorter than four bytes with zeros, so it fails the check against the
        // PNG signature 0x89 'P' 'N' 'G'.
        byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 4);
        return Arrays.equals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    private static File[] savedPictures() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "gangyan").listFiles();
        // listFiles returns null when the folder is missing; that counts as no saved pictures.
        return files == null ? new File[0] : files;
    }

    /** The system chooser a poster share starts, with the WeChat screen it targets. */
    private static Intent chooserTo(Activity from, String wechatScreen) {
        // The chooser must wrap an ACTION_SEND with an explicit target class; the inner intent is
        // returned so callers can check the attached picture stream.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享图片", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(wechatScreen, send.getComponent().getClassName());
        return send;
    }

    /** Waits for the share sheet's content from the server (it marks the share type then). */
    private void waitForContent(ShareFanLiSel sel, String shareType) {
        // The sheet writes shareSucType into the "rebateId" preferences once the server's content
        // arrives; waiting on it keeps clicks from running before the content is loaded.
        waitFor("the share content", () -> shareType.equals(
                sel.getSharedPreferences("rebateId", 0).getString("shareSucType", "")));
    }

    /** The real WeChat SDK finds no WeChat app here: it logs so and hands nothing on. */
    private static void assertWeChatRefused(Activity from) {
        // Any log line under the SDK's tag starting with "sendReq failed" counts; |= keeps the
        // flag true once one is found.
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            refused |= item.msg.startsWith("sendReq failed");
        }
        assertTrue("the WeChat SDK refuses the share", refused);
        assertNull("nothing goes to WeChat", shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void payFinishPopupSharesTheDiscountCardOverQq() throws Exception {
        User u = login("13900000001");
        // Popup type 3 makes PayFinish open the discount card sheet for the just-paid order.
        setPopup(3);
        startApp(null);
        ShareFanLiSel sel = next(payFinish("7"), ShareFanLiSel.class);
        String text = screenText(sel);
        assertTrue(text, text.contains("分享折扣卡给好友") && text.contains("好友下自提訂單我得獎勵"));
        waitForContent(sel, "fanli");
        String rebateId;
        synchronized (server) {
            rebateId = Rebates.of(server.state()).find(u).id + "";
        }
        // The sheet stores the id of the rebate the server keeps for this user.
        assertEquals(rebateId, sel.getSharedPreferences("rebateId", 0).getString("rebateId", ""));

        click(sel, R.id.share2Weibo); // the third button runs the QQ share
        // The sheet finishes once the share is reported, and the server counts one share.
        waitFor("the report", sel::isFinishing);
        assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            assertEquals(1, Rebates.of(server.state()).find(u).shares);
        }
    }

    @Test
    public void userTabInvitationFindsNoWeChat() throws Exception {
        User u = login("13900000002");
        ManageFragment main = startApp("user");
        ((View) viewWithText(main, "邀請好友").getParent()).performClick(); // the grid item
        settle();
        UserInvite invite = next(main, UserInvite.class);
        // The page's JavaScript is not run, so the bridge method its button would call is invoked
        // directly.
        callPage(invite, "inviteFriends");
        ShareFanLiSel sel = next(invite, ShareFanLiSel.class);
        String text = screenText(sel);
        // The invite sheet shows the cancel button but not the discount card title.
        assertTrue(text, text.contains("取消") && !text.contains("分享折扣卡给好友")); // the invite sheet
        waitForContent(sel, "invite");

        click(sel, R.id.share2Weixin);
        // The sheet closes even though the SDK refuses, and no rebate is created for this user.
        assertTrue(sel.isFinishing());
        assertWeChatRefused(sel);
        synchronized (server) {
            assertNull(Rebates.of(server.state()).find(u));
        }
    }

    @Test
    public void loginForTheRebateShareOpensIt() throws Exception {
        synchronized (server) {
            // The user exists only on the server; the SMS login below signs in with this phone
            // number.
            server.state().newUser().phone = "13900000003";
        }
        startApp(null);
        // the target a push notice leaves for after login
        app().getSharedPreferences("afterLogin", 0).edit().putString("whichClass", "share_fanli").commit();
        LoginActivity login = start(LoginActivity.class, null);
        smsLogin(login, "13900000003");
        // peek leaves the intent in place, so next below still finds it.
        waitFor("the login", () -> shadowOf(login).peekNextStartedActivity() != null);
        ShareFanLiSel sel = next(login, ShareFanLiSel.class);
        assertTrue(screenText(sel).contains("分享折扣卡给好友"));
    }

    @Test
    public void productShareIconOffersTheAppPoster() throws Exception {
        ManageFragment main = startApp(null);
        click(main, "花語玫瑰保濕面霜 50ml");
        ProDetail detail = next(main, ProDetail.class);
        // Waits until ProDetail has stored this product's data, then reads the title the poster
        // must show.
        waitFor("the product", () -> detail.getSharedPreferences("proInfo", 0).getString("proData", "").contains("花語玫瑰"));
        JSONObject goods = new JSONObject(detail.getSharedPreferences("proInfo", 0).getString("proData", "")).getJSONObject("goodinfo");
        click(detail, R.id.pro_detail_share_icon);
        SharePageSel sel = next(detail, SharePageSel.class);
        click(sel, "分享APP");
        SharePageApp poster = next(sel, SharePageApp.class);
        String text = screenText(poster);
        assertTrue(text, text.contains(goods.getString("title")) && text.contains("￥ 128.0"));

        // Saving writes one picture into the "gangyan" folder.
        click(poster, R.id.share_save_img);
        assertEquals("图片已经保存到手机", ShadowToast.getTextOfLatestToast());
        assertEquals(1, savedPictures().length);

        // The share saves a PNG, hands it to the chooser and closes the poster screen.
        click(poster, R.id.share_to_weixin_btn);
        Intent send = chooserTo(poster, "com.tencent.mm.ui.tools.ShareImgUI");
        assertTrue(savedPng((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue(poster.isFinishing());
    }

    @Test
    public void productPosterWithMyOwnPrice() throws Exception {
        startApp(null);
        // The product screen is not opened; its stored data is seeded directly.
        viewProduct(1);
        SharePageSel sel = start(SharePageSel.class, null);
        click(sel, "分享商品");
        SharePageGoods poster = next(sel, SharePageGoods.class);
        GridView photos = poster.findViewById(R.id.proDetail_pic_list);
        assertEquals(View.VISIBLE, photos.getVisibility());
        // Goods 1 has two photos in the poster's grid.
        assertEquals(2, photos.getAdapter().getCount());
        assertTrue(screenText(poster).contains("￥ 128.0"));

        click(poster, "改價");
        // peek keeps the request intent for receiveResult below, while next consumes it to start
        // the price screen.
        Intent asked = shadowOf(poster).peekNextStartedActivity();
        SharePriceChange change = next(poster, SharePriceChange.class);
        click(change, "確定");
        // An empty price is refused and the price screen stays open.
        assertEquals("亲~还没填写价格哦！", ShadowToast.getTextOfLatestToast());
        assertTrue(!change.isFinishing());
        type(change, R.id.changePriceIn, "99.5");
        click(change, "確定");
        assertTrue(change.isFinishing());
        // The two screens are built separately, so the price screen's result is handed back to the
        // poster by hand.
        shadowOf(poster).receiveResult(asked, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        settle();
        assertTrue(screenText(poster).contains("￥ 99.5"));

        click(poster, R.id.share_to_pengyouquan_btn);
        Intent send = chooserTo(poster, "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        assertTrue(savedPng((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void payFinishRedPacketFindsNoWeChat() throws Exception {
        User u = login("13900000004");
        setPopup(2);
        startApp(null);
        String orderId;
        synchronized (server) { // a paid order: the red packet goes with paid orders
            ShopState st = server.state();
            // The line's quantity is set to 1 before the order is placed.
            Carts.Line line = Carts.of(st).add(u, 8, 3);
            line.quantity = 1;
            Orders.Order o = Orders.of(st).place(u, Arrays.asList(line),
                    Addresses.of(st).add(u, "林家豪", "13911112222", "廣東省", "深圳市", "福田區", "示例路8號", false));
            Orders.of(st).pay(o);
            orderId = o.id + "";
        }
        PayFinish pay = payFinish(orderId);
        assertTrue(screenText(pay).contains("獲得一個手氣紅包"));
        click(pay, "發紅包");
        // The share type is recorded as "hongbao" before the SDK refuses.
        assertEquals("hongbao", pay.getSharedPreferences("rebateId", 0).getString("shareSucType", ""));
        assertWeChatRefused(pay);

        // the order's page offers the same red packet through its floating icon
        click(pay, "查看訂單");
        OrderDetail order = next(pay, OrderDetail.class);
        // The order page shows the floating red packet icon once its data arrives.
        waitFor("the red packet icon", () -> order.findViewById(R.id.move_iv).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sloganCopiedFromTheList() throws Exception {
        startApp(null);
        JSONObject goods = viewProduct(2);
        // The first slogan of goods 2; the clipboard must hold exactly this text.
        String slogan = goods.getJSONArray("explains").getString(0);
        ShareExplainsSel sel = start(ShareExplainsSel.class, null);
        assertTrue(screenText(sel).contains(slogan));
        click(sel, "複製");
        assertEquals("複制成功！", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(slogan, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ---- rules and error paths --------------------------------------------------------------

    /** Calls a JS bridge method of a web page screen, as its page's button does. */
    private static void callPage(Activity web, String method) throws Exception {
        // Looks up the object registered as "js" on R.id.invite_web and calls the named
        // no-argument public method by reflection.
        Object bridge = shadowOf((WebView) web.findViewById(R.id.invite_web)).getJavascriptInterface("js");
        bridge.getClass().getMethod(method).invoke(bridge);
    }

    @Test
    public void onlyTheDiscountCardShareIsReported() throws Exception {
        User u = login("13900000005");
        ManageFragment main = startApp(null);
        // The banner container fills after the server answers; its first child is the ViewPager.
        waitFor("banners", () -> ((ViewGroup) main.findViewById(R.id.home_banner)).getChildCount() > 0);
        ViewPager banners = (ViewPager) ((ViewGroup) main.findViewById(R.id.home_banner)).getChildAt(0);
        // Index 2 is the H5 banner; false skips the scroll animation.
        banners.setCurrentItem(2, false); // the H5 banner 邀請好友
        settle();
        // The ViewPager also lays out neighbouring pages, so the shown one is found as the child
        // whose left edge equals the scroll position.
        for (int i = 0; i < banners.getChildCount(); i++) {
            if (banners.getChildAt(i).getLeft() == banners.getScrollX()) {
                banners.getChildAt(i).performClick();
            }
        }
        WebH5Container page = next(main, WebH5Container.class);

        // The discount card share is reported and the invite share is not, so the count ends at 1.
        callPage(page, "inviteRebate");
        ShareFanLiSel card = next(page, ShareFanLiSel.class);
        waitForContent(card, "fanli");
        click(card, R.id.share2Weibo);
        waitFor("the report", card::isFinishing);
        callPage(page, "inviteFriends");
        ShareFanLiSel invite = next(page, ShareFanLiSel.class);
        waitForContent(invite, "invite");
        click(invite, R.id.share2Weibo);
        assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(invite.isFinishing());
        settle();
        synchronized (server) {
            assertEquals(1, Rebates.of(server.state()).find(u).shares);
        }
    }

    @Test
    public void weiboPosterShareFailsWithoutAClient() throws Exception {
        startApp(null);
        viewProduct(1);
        SharePageSel sel = start(SharePageSel.class, null);
        click(sel, "分享APP");
        // The controller is kept so Weibo's answer can be delivered through newIntent.
        ActivityController<SharePageApp> app = open(sel, SharePageApp.class);
        click(app.get(), R.id.share_to_weibo_btn);
        app.newIntent(shadowOf(app.get()).getNextStartedActivity()); // Weibo's answer comes back
        settle();
        // The app poster and the product poster show different failure texts.
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        sel = start(SharePageSel.class, null);
        click(sel, "分享商品");
        ActivityController<SharePageGoods> goods = open(sel, SharePageGoods.class);
        click(goods.get(), R.id.share_to_weibo_btn);
        goods.newIntent(shadowOf(goods.get()).getNextStartedActivity());
        settle();
        assertEquals("对不起，分享失败~", ShadowToast.getTextOfLatestToast());
    }
}
