package com.cyvolin.yalong.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Placing orders from the cart and what a user does with them afterwards (Orders holds them):
 * confirm screens, order lists, detail, search, logistics, refund, review and after-sales.
 */
final class OrderApi {
    private OrderApi() {
    }

    /** 400 with the text the newer screens show for it. */
    static JSONObject relogin() {
        return BackendServer.result(400, "当前账号在其他设备登录或登录失效，请重新登录！");
    }

    /** The user's cart lines of the ids in param (comma separated), or null when one is not theirs or they mix ways. */
    static List<Carts.Line> cartLines(Request req, User u, String param) {
        List<Carts.Line> lines = new ArrayList<Carts.Line>();
        String ids = req.str(param);
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            Carts.Line l = null;
            try {
                l = Carts.of(req.state()).byId(u, Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                // not a cart id
            }
            if (l == null || (!lines.isEmpty() && l.shipWay != lines.get(0).shipWay)) {
                return null;
            }
            lines.add(l);
        }
        return lines.isEmpty() ? null : lines;
    }

    /** Whether a direct-mail order shows under an OrderList tab: orderType 1 all, 4 unpaid, 5 to ship, 2 to receive, 3 to review. */
    static boolean inTab(Orders.Order o, int orderType) {
        switch (orderType) {
            case 4:
                return o.status == Orders.UNPAID;
            case 5:
                return o.status == Orders.PAID || o.status == 7 || o.status == 19 || o.status == 20;
            case 2:
                return o.status == Orders.SHIPPED;
            case 3:
                return o.status == Orders.SIGNED;
            default:
                return true;
        }
    }

    private static List<JSONObject> rows(Orders orders, List<Orders.Order> list) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Orders.Order o : list) {
            rows.add(orders.toJson(o));
        }
        return rows;
    }

    /**
     * The money of these lines with what the confirm screens chose: userCouponId (taken off when
     * usable), and for store pickup rebateCardId, rebateValue (up to the user's) and storeType.
     */
    static Orders.Bill bill(Request req, User u, List<Carts.Line> lines) {
        Orders orders = Orders.of(req.state());
        Coupons.Card card = null;
        for (Coupons.Card c : orders.cards(u, lines)) {
            card = c.id == req.intParam("rebateCardId", -1) ? c : card;
        }
        double rebate = orders.inActivity(lines) ? 0 : Math.min(u.rebateValue, req.doubleParam("rebateValue", 0));
        return orders.bill(lines, orders.coupon(u, lines, req.intParam("userCouponId", -1)), card, rebate,
                req.intParam("storeType", 2));
    }

    /** The user's order (orderId), or null. */
    private static Orders.Order mine(Request req, User u) throws Exception {
        Orders.Order o = Orders.of(req.state()).find(req.intParam("orderId", -1));
        return o != null && o.userId == u.id ? o : null;
    }

    static void register(BackendServer s) {
        AddressApi.register(s);
        s.onUserData((st, u, data) -> {
            String[] keys = {"toPay", "toShip", "toSign", "toCommit"};
            int[] types = {4, 5, 2, 3};
            for (int i = 0; i < keys.length; i++) {
                int n = 0;
                for (Orders.Order o : Orders.of(st).of(u, 3)) {
                    n += inTab(o, types[i]) ? 1 : 0;
                }
                data.put(keys[i], n);
            }
        });

        // The lines being ordered. Direct-mail lines above the customs limit together are all invalid.
        s.on("GET", "/order/cart", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            List<Carts.Line> lines = cartLines(req, u, "cartIds");
            if (lines == null) {
                return BackendServer.result(1, "購物車商品不存在");
            }
            Orders orders = Orders.of(req.state());
            boolean over = lines.get(0).shipWay == 3 && orders.bill(lines).goodsPrice > orders.customsLimit;
            JSONArray list = new JSONArray();
            for (Carts.Line l : lines) {
                JSONObject g = req.state().goods(l.goodsId);
                list.put(new JSONObject()
                        .put("goodinfo", new JSONObject().put("id", l.goodsId).put("imgpath", g.optString("imgpath"))
                                .put("title", g.optString("title")).put("priceApp", g.optDouble("priceApp"))
                                .put("priceOverseaVAT", g.optDouble("priceOverseaVAT")))
                        .put("shoppingCart", new JSONObject().put("id", l.id).put("quantity", l.quantity)
                                .put("shipWay", l.shipWay))
                        .put("goodsInActivity", orders.promotion(l) != null ? 1 : 0).put("invalidFlag", over ? 1 : 0));
            }
            return BackendServer.ok().put("orderShoppingCarts", list).put("maxPrice", (int) orders.customsLimit);
        });

        // OrderGoodList: the lines grouped by the warehouse they ship from (sent without a token).
        s.on("GET", "/order/carttariff", req -> {
            Map<String, JSONArray> groups = new LinkedHashMap<String, JSONArray>();
            String ids = "," + req.str("cartIds") + ",";
            for (Carts.Line l : Carts.of(req.state()).lines) {
                if (ids.contains("," + l.id + ",")) {
                    JSONObject g = req.state().goods(l.goodsId);
                    String w = l.shipWay == 3 ? Orders.warehouse(g) : "";
                    groups.computeIfAbsent(w, k -> new JSONArray()).put(new JSONObject()
                            .put("imgpath", g.optString("imgpath")).put("title", g.optString("title"))
                            .put("price", ShopState.price(g, l.shipWay)).put("quantity", l.quantity)
                            .put("goodsInActivity", Orders.of(req.state()).promotion(l) != null ? 1 : 0));
                }
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONArray> e : groups.entrySet()) {
                list.put(new JSONObject().put("warehouseName", e.getKey()).put("shoppingCartModel", e.getValue()));
            }
            return BackendServer.ok().put("shoppingCartTariffs", list);
        });

        // The money before placing; regulations is the rebate rule ConfirmOrderByself shows.
        s.on("GET", "/order/settlement", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            List<Carts.Line> lines = cartLines(req, u, "cartIds");
            if (lines == null) {
                return BackendServer.result(1, "購物車商品不存在");
            }
            Orders.Bill b = bill(req, u, lines);
            return BackendServer.ok().put("goodsPrice", b.goodsPrice).put("savePrice", b.savePrice)
                    .put("activitySavePrice", b.activitySavePrice).put("freight", b.freight)
                    .put("taxPrice", b.taxPrice).put("overseaPrice", b.overseaPrice).put("actualPrice", b.actualPrice)
                    .put("rebateCardPrice", b.rebateCardPrice).put("rebateValue", b.rebateValue)
                    .put("orderBasePrice", b.orderBasePrice).put("servicePrice", b.servicePrice)
                    .put("depositPrice", b.depositPrice).put("regulations", Orders.of(req.state()).rebateRule);
        });

        s.on("GET", "/system/params/apppopup", req -> {
            JSONObject p = Orders.of(req.state()).popups.optJSONObject(String.valueOf(req.str("name")));
            return p == null ? BackendServer.result(1, "無此提示") : BackendServer.ok().put("data", ShopState.copy(p));
        });

        // Results as the confirm screens read them: 3 no such address, 4 short of stock, 5 sold out,
        // 6 the consignee already has a direct-mail order today. Store pickup needs a store (storeId).
        // The coupon, card and rebate value taken off are used up.
        s.on("PUT", "/order/add", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            ShopState st = req.state();
            List<Carts.Line> lines = cartLines(req, u, "cartids");
            if (lines == null) {
                return BackendServer.result(1, "購物車商品不存在");
            }
            Addresses.Address a = Addresses.of(st).find(u, req.intParam("addressId", -1));
            if (a == null) {
                return BackendServer.result(3);
            }
            JSONObject store = st.store(req.intParam("storeId", -1));
            if (lines.get(0).shipWay == 2 && store == null) {
                return BackendServer.result(1, "請選擇提貨門店");
            }
            for (Carts.Line l : lines) {
                JSONObject g = st.goods(l.goodsId);
                int stock = CartApi.stock(g, l.shipWay);
                if (g.optInt("dropFlag") == 1 || stock <= 0) {
                    return BackendServer.result(5);
                }
                if (l.quantity > stock) {
                    return BackendServer.result(4);
                }
            }
            Orders orders = Orders.of(st);
            if (lines.get(0).shipWay == 3) {
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                for (Orders.Order o : orders.of(u, 3)) {
                    if (o.status != Orders.CANCELLED && o.createTime >= today.getTimeInMillis()
                            && o.address.optString("name").equals(a.name) && o.address.optString("phone").equals(a.phone)) {
                        return BackendServer.result(6);
                    }
                }
                boolean realName = false;
                for (Profiles.RealName r : Profiles.of(st).realNames(u)) {
                    realName |= r.isDefault;
                }
                if (!realName) {
                    return BackendServer.result(2);
                }
            }
            Orders.Bill b = bill(req, u, lines);
            Coupons coupons = Coupons.of(st);
            if (b.savePrice > 0) {
                coupons.markUsed(u, req.intParam("userCouponId", -1));
            }
            for (Coupons.Card c : coupons.cardsOf(u)) {
                c.used |= b.rebateCardPrice > 0 && c.id == req.intParam("rebateCardId", -1);
            }
            if (b.rebateValue > 0) {
                coupons.addRebate(u, -b.rebateValue, "門店自提訂單抵扣");
            }
            Orders.Order o = orders.place(u, lines, a, b);
            if (o.shipWay == 2) {
                o.store = ShopState.copy(store);
                o.storeType = req.intParam("storeType", 2) == 1 ? 1 : 2;
            }
            return BackendServer.ok().put("order", orders.toJson(o));
        });

        // The app sends no reply handler for this; it is kept for the shop's own figures.
        s.on("PUT", "/orderanalysis/insert", req -> {
            Orders orders = Orders.of(req.state());
            if (orders.find(req.intParam("orderId", -1)) == null) {
                return BackendServer.result(1, "訂單不存在");
            }
            orders.analytics.add(new JSONObject().put("orderId", req.intParam("orderId", -1))
                    .put("model", req.str("model")).put("channel", req.str("channel"))
                    .put("versionNum", req.str("versionNum")));
            return BackendServer.ok();
        });

        // Detail screens send only orderId. /order/detail answers the same (OrderDetail reloads through it).
        Handler detail = req -> {
            Orders orders = Orders.of(req.state());
            Orders.Order o = orders.find(req.intParam("orderId", -1));
            return o == null ? BackendServer.result(1, "訂單不存在") : orders.detail(o);
        };
        s.on("GET", "/order/overseadetail", detail);
        s.on("GET", "/order/detail", detail);

        s.on("GET", "/order/userlist", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            Orders orders = Orders.of(req.state());
            List<Orders.Order> list = new ArrayList<Orders.Order>();
            for (Orders.Order o : orders.of(u, req.intParam("shipWay", 3))) {
                if (inTab(o, req.intParam("orderType", 1))) {
                    list.add(o);
                }
            }
            return BackendServer.ok().put("orderlist", req.page(rows(orders, list), 20));
        });

        // type 0 searches the store-pickup orders, 1 the direct-mail ones, by order number or goods title.
        s.on("GET", "/order/ordersearch", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            String word = String.valueOf(req.str("search")).trim().toLowerCase();
            Orders orders = Orders.of(req.state());
            List<Orders.Order> found = new ArrayList<Orders.Order>();
            for (Orders.Order o : orders.of(u, req.intParam("type", 0) == 0 ? 2 : 3)) {
                boolean match = o.outOrderNo.contains(word);
                for (Orders.Line l : o.lines) {
                    match |= l.title.toLowerCase().contains(word);
                }
                if (match) {
                    found.add(o);
                }
            }
            return BackendServer.ok().put("data", req.page(rows(orders, found), 20));
        });

        // 26 cancels an unpaid order, 9 confirms receipt of a shipped one.
        s.on("POST", "/order/updatestatus", req -> {
            Orders orders = Orders.of(req.state());
            Orders.Order o = orders.find(req.intParam("orderId", -1));
            int to = req.intParam("orderStatus", 0);
            if (o != null && to == Orders.CANCELLED && o.status == Orders.UNPAID) {
                orders.cancel(o);
            } else if (o != null && to == Orders.SIGNED && o.status == Orders.SHIPPED) {
                o.status = Orders.SIGNED;
                orders.tell(o, o.lines.get(0), 2, "您的訂單已簽收");
            } else {
                return BackendServer.result(1, "訂單狀態已變更");
            }
            return BackendServer.ok();
        });

        s.on("DELETE", "/order/delete", req -> {
            Orders.Order o = Orders.of(req.state()).find(req.intParam("orderId", -1));
            if (o == null || (o.status != Orders.SIGNED && o.status != Orders.PICKED_UP && o.status != Orders.DONE
                    && o.status != Orders.CANCELLED)) {
                return BackendServer.result(1, "該訂單不能刪除");
            }
            o.deleted = true;
            return BackendServer.ok();
        });

        // The order's goods go back into its user's cart, the same way: 7 direct mail is closed,
        // 11 a goods can no longer be bought that way.
        s.on("POST", "/v1.6/user/shopping/again", req -> {
            ShopState st = req.state();
            Orders.Order o = Orders.of(st).find(req.intParam("orderId", -1));
            if (o == null) {
                return BackendServer.result(1, "訂單不存在");
            }
            if (o.shipWay == 3 && st.systemSet().optInt("openOverseaFlag") != 1) {
                return BackendServer.result(7);
            }
            for (Orders.Line l : o.lines) {
                JSONObject g = st.goods(l.goodsId);
                if (g.optInt("dropFlag") == 1 || CartApi.stock(g, o.shipWay) <= 0) {
                    return BackendServer.result(11);
                }
            }
            User u = st.user(o.userId);
            Carts carts = Carts.of(st);
            for (Orders.Line l : o.lines) {
                Carts.Line line = carts.find(u, l.goodsId, o.shipWay);
                if (line == null) {
                    line = carts.add(u, l.goodsId, o.shipWay);
                }
                line.quantity += l.quantity;
            }
            return BackendServer.ok().put("total", carts.total(u));
        });

        // ExpressDetail: the traces of the order's waybill; none before it ships.
        s.on("GET", "/api/wuliunew", req -> {
            Orders orders = Orders.of(req.state());
            Orders.Order o = orders.find(req.intParam("orderId", -1));
            JSONArray traces = o != null && String.valueOf(o.waybillNo).equals(req.str("LogisticCode"))
                    ? orders.traces(o) : new JSONArray();
            return BackendServer.ok().put("data", new JSONObject().put("traces", traces));
        });

        // MoneyBackTip: a refund of a paid order the warehouse has not printed yet.
        s.on("POST", "/order/refund", req -> {
            User u = req.user();
            if (u == null) {
                return relogin();
            }
            Orders.Order o = mine(req, u);
            JSONObject set = req.state().tuikuanSet();
            boolean paid = o != null && (o.status == Orders.PAID || o.status == 7 || o.status == 19 || o.status == 20);
            if (!paid || o.refundStatus != 0 || o.printFlag != 0
                    || set.optInt(o.shipWay == 3 ? "overSeaRefundSwitch" : "storeRefundSwitch") != 1) {
                return BackendServer.result(1, "該訂單已不能申請退款");
            }
            o.refundStatus = 1;
            o.refundReason = req.str("reason");
            o.applyRefundTime = System.currentTimeMillis();
            return BackendServer.ok();
        });

        // The review-writing screen: one review a goods; the order is done once all are reviewed.
        s.on("PUT", "/order/comment", req -> {
            User u = req.user();
            if (u == null) {
                return relogin();
            }
            Orders.Order o = mine(req, u);
            Orders.Line l = o == null ? null : o.line(req.intParam("goodinfoId", -1));
            if (l == null || l.commentFlag != 0 || (o.status != Orders.SIGNED && o.status != Orders.PICKED_UP)) {
                return BackendServer.result(1, "該商品不能評價");
            }
            l.commentFlag = 1;
            Orders.of(req.state()).comments.add(new JSONObject().put("userId", u.id).put("orderId", o.id)
                    .put("goodsId", l.goodsId).put("content", req.str("content")).put("time", System.currentTimeMillis()));
            boolean all = true;
            for (Orders.Line other : o.lines) {
                all &= other.commentFlag == 1;
            }
            if (all) {
                o.status = Orders.DONE;
            }
            return BackendServer.ok();
        });

        // AfterBuyCenter: the user's orders with an after-sales request.
        s.on("GET", "/order/aftersalelist", req -> {
            User u = req.user();
            if (u == null) {
                return relogin();
            }
            Orders orders = Orders.of(req.state());
            List<Orders.Order> list = new ArrayList<Orders.Order>();
            for (Orders.Order o : orders.of(u, 3)) {
                boolean any = false;
                for (Orders.Line l : o.lines) {
                    any |= l.saleAfterFlag != 0;
                }
                if (any) {
                    list.add(o);
                }
            }
            return BackendServer.ok().put("orderlist", new JSONArray(rows(orders, list)));
        });

        // AfterBuyDetail: after-sales for a goods of a signed-for or done order (none yet, or refused before).
        s.on("PUT", "/order/aftersale", req -> {
            User u = req.user();
            if (u == null) {
                return relogin();
            }
            Orders.Order o = mine(req, u);
            Orders.Line l = o == null ? null : o.line(req.intParam("goodinfoId", -1));
            if (l == null || (o.status != Orders.SIGNED && o.status != Orders.DONE)
                    || (l.saleAfterFlag != 0 && l.saleAfterFlag != 3)) {
                return BackendServer.result(1, "該商品不能申請售後");
            }
            l.saleAfterFlag = 1;
            l.saleAfterReason = req.str("reason");
            Orders.of(req.state()).tell(o, l, 6, "售後申請已提交，請等待審核");
            return BackendServer.ok();
        });
    }
}
