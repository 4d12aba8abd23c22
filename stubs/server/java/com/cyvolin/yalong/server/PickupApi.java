package com.cyvolin.yalong.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store-pickup orders (Orders with shipWay 2): OrderStoreList's tabs, the pickup code and its QR
 * image (made with zxing), the user tab's pickup counters, and what the confirm screens may take
 * off (coupons for both ways, discount cards and rebate value for store pickup). The stores
 * themselves are StoreApi's.
 */
final class PickupApi {
    private PickupApi() {
    }

    /** Whether a pickup order shows under an OrderStoreList tab: orderType 1 all, 4 unpaid, 5 to pack, 2 to pick up, 3 done. */
    static boolean inTab(Orders.Order o, int orderType) {
        switch (orderType) {
            case 4:
                return o.status == Orders.UNPAID;
            case 5:
                return o.status == Orders.PAID || (o.status >= 19 && o.status <= 21);
            case 2:
                return o.status == 22 || o.status == 23;
            case 3:
                return o.status == Orders.PICKED_UP || o.status == Orders.DONE;
            default:
                return true;
        }
    }

    /** The order (orderId) whose pickup code may be shown: paid, not yet picked up nor refunded; else null. */
    private static Orders.Order withCode(Request req) throws Exception {
        Orders.Order o = Orders.of(req.state()).find(req.intParam("orderId", -1));
        return o == null || o.shipWay != 2 || o.status < Orders.PAID || o.status > 23 || o.refundStatus != 0 ? null : o;
    }

    /** A PNG of the QR code of text. */
    private static byte[] qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                image.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JSONArray json(List<Coupons.Coupon> coupons) throws Exception {
        JSONArray a = new JSONArray();
        for (Coupons.Coupon c : coupons) {
            a.put(c.toJson());
        }
        return a;
    }

    static void register(BackendServer s) {
        StoreApi.register(s);
        s.onUserData((st, u, data) -> {
            int toPay = 0, toPickUp = 0;
            for (Orders.Order o : Orders.of(st).of(u, 2)) {
                toPay += inTab(o, 4) ? 1 : 0;
                toPickUp += inTab(o, 2) ? 1 : 0;
            }
            data.put("storeToPay", toPay).put("toPickUpOrders", toPickUp);
        });

        s.on("GET", "/order/userstorelist", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            Orders orders = Orders.of(req.state());
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (Orders.Order o : orders.of(u, 2)) {
                if (inTab(o, req.intParam("orderType", 1))) {
                    rows.add(orders.toJson(o));
                }
            }
            return BackendServer.ok().put("orderlist", req.page(rows, 20));
        });

        // TwoDimensionCode: the code of a paid order not yet picked up (nor refunded), and its QR image.
        s.on("GET", "/order/selfcode", req -> {
            Orders.Order o = withCode(req);
            if (o == null) {
                return BackendServer.result(1, "該訂單暫無提取碼");
            }
            return BackendServer.ok().put("order", Orders.of(req.state()).toJson(o)).put("selfOrder", new JSONObject()
                    .put("outOrderNo", o.outOrderNo).put("createTime", Orders.time(o.createTime))
                    .put("veriCodePath", BackendServer.BASE_URL + "/order/selfcode/qr.png?orderId=" + o.id)
                    .put("verificationCode", o.verificationCode));
        });

        // The QR image holds what the screen prints under it: outOrderNo$verificationCode.
        s.onFile("GET", "/order/selfcode/qr.png", req -> {
            Orders.Order o = withCode(req);
            return o == null ? null : new BackendServer.FileAnswer("image/png", qr(o.outOrderNo + "$" + o.verificationCode));
        });

        // ConfirmOrderByself: what may be taken off, with the card it suggests (the one chosen,
        // else the best; none after the user cleared it: useRebateCard 0). Cards and rebate value
        // do not apply to goods in a promotion.
        s.on("GET", "/v1.8/rebate/default", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            List<Carts.Line> lines = OrderApi.cartLines(req, u, "cartids");
            if (lines == null) {
                return BackendServer.result(1, "購物車商品不存在");
            }
            Orders orders = Orders.of(req.state());
            List<Coupons.Coupon> coupons = orders.coupons(u, lines);
            List<Coupons.Card> cards = orders.cards(u, lines);
            Coupons.Card card = null;
            JSONArray cardList = new JSONArray();
            for (Coupons.Card c : cards) {
                cardList.put(c.toJson());
                if (req.intParam("useRebateCard", 1) == 1 && (card == null || c.id == req.intParam("rebateCardId", -1))) {
                    card = c;
                }
            }
            double left = orders.bill(lines, coupons.isEmpty() ? null : coupons.get(0), card, 0, 2).orderBasePrice;
            double rebate = orders.inActivity(lines) ? 0 : Math.min(u.rebateValue, left);
            return BackendServer.ok().put("data", new JSONObject()
                    .put("goodsInActivity", orders.inActivity(lines) ? 1 : 0)
                    .put("usableCouponCount", coupons.size()).put("couponList", json(coupons))
                    .put("usableRebateCardCount", cards.size()).put("rebateCardList", cardList)
                    .put("defaultRebateCardId", card == null ? "" : card.id + "")
                    .put("savePercent", card == null ? "" : BigDecimal.valueOf(card.savePercent).stripTrailingZeros().toPlainString() + "%")
                    .put("usableRebateValue", rebate));
        });

        // ConfirmOrderPost: the coupons usable on the direct-mail lines.
        s.on("GET", "/v1.3/user/usablecoupon", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            List<Carts.Line> lines = OrderApi.cartLines(req, u, "cartIds");
            if (lines == null) {
                return BackendServer.result(1, "購物車商品不存在");
            }
            List<Coupons.Coupon> coupons = Orders.of(req.state()).coupons(u, lines);
            return BackendServer.ok().put("couponList", new JSONObject().put("unusedCount", coupons.size())
                    .put("couponList", json(coupons)));
        });
    }
}
