package com.cyvolin.yalong.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cart tab: each user's cart by delivery way (type store = shipWay 2, oversea = shipWay 3),
 * grouped by the promotion each line takes part in, quantity and promotion changes, deletes,
 * moves between the ways, the check before checkout, moving goods to favourites, the
 * recommendations under the cart and the lines of an order being placed grouped by warehouse.
 * A line's promotionId is 0 for the goods' first promotion, -1 for none, or one the goods carries
 * or gives (giftIds: the line is then that promotion's gift, originalFlag 1).
 */
final class CartScreenApi {
    private static JSONObject settings;

    private CartScreenApi() {
    }

    /** backend/cart.json: taxRate, recommendSize. */
    private static synchronized JSONObject settings() throws Exception {
        if (settings == null) {
            settings = ShopState.readJson("cart.json");
        }
        return settings;
    }

    static void register(BackendServer s) {
        s.on("GET", "/v1.5/user/shopping", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            return BackendServer.ok().put("nowtime", System.currentTimeMillis())
                    .put("data", cartData(req.state(), u, shipWayOf(req)));
        });

        // Quantity or promotion of one line; the answer carries the tab's list in the same order.
        s.on("POST", "/v1.5/user/shopping", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            ShopState st = req.state();
            Carts.Line line = Carts.of(st).byId(u, req.intParam("id", 0));
            int quantity = req.intParam("quantity", 0);
            int promotionId = req.intParam("promotionId", -1);
            if (line == null || quantity < 1 || (promotionId > 0 && !carries(st.goods(line.goodsId), promotionId))) {
                return BackendServer.result(2);
            }
            int refused = refusal(st, st.goods(line.goodsId), line.shipWay, quantity);
            if (refused != 0) {
                return BackendServer.result(refused);
            }
            line.quantity = quantity;
            line.promotionId = promotionId;
            return BackendServer.ok().put("data", cartData(st, u, line.shipWay));
        });

        s.on("DELETE", "/v1.5/user/shopping", CartScreenApi::delete);
        s.on("DELETE", "/v1.4/user/shopping", CartScreenApi::delete);

        // One line to the other way (the app sends the way it goes to).
        s.on("POST", "/v1.4/user/shopping", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            Carts.Line line = Carts.of(req.state()).byId(u, req.intParam("id", 0));
            if (line == null) {
                return BackendServer.result(2);
            }
            List<Carts.Line> lines = new ArrayList<Carts.Line>();
            lines.add(line);
            return move(req.state(), u, lines, req.intParam("shipWay", 2));
        });

        // The checked lines of a tab to the other way, all or none.
        s.on("POST", "/v1.4/user/shopping/switch", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            List<Carts.Line> lines = lines(req.state(), u, req.str("ids"));
            if (lines.isEmpty()) {
                return BackendServer.result(2);
            }
            return move(req.state(), u, lines, shipWayOf(req) == 2 ? 3 : 2);
        });

        s.on("GET", "/user/shopping/check", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            ShopState st = req.state();
            String ids = req.str("ids") == null ? "" : req.str("ids");
            List<Carts.Line> lines = lines(st, u, ids);
            if (lines.isEmpty() || lines.size() != ids.split(",").length) {
                return BackendServer.result(1);
            }
            int pieces = 0;
            int grams = 0;
            for (Carts.Line l : lines) {
                JSONObject g = st.goods(l.goodsId);
                JSONObject sf = g.getJSONObject("salesFeatures");
                if (g.optInt("dropFlag") == 1) {
                    return BackendServer.result(6);
                }
                if (l.quantity > CartApi.stock(g, l.shipWay)) {
                    return BackendServer.result(1);
                }
                if (sf.optInt("flag") == 1 && sf.optLong("beginTime") > System.currentTimeMillis()) {
                    return BackendServer.result(9);
                }
                if (limitQty(g) > 0 && l.quantity > limitQty(g)) {
                    return BackendServer.result(10);
                }
                pieces += l.quantity;
                grams += l.quantity * g.optInt("weight");
            }
            int shipWay = lines.get(0).shipWay;
            int limit = st.systemSet().optInt(shipWay == 2 ? "storeLimitNum" : "overSeaLimitNum");
            if (limit > 0 && pieces > limit) {
                return BackendServer.result(4);
            }
            if (shipWay == 3 && grams > st.systemSet().optInt("maxOverseaWeight")) {
                return BackendServer.result(2);
            }
            return BackendServer.ok();
        });

        s.on("PUT", "/goodcollect/addlist", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(400);
            }
            Collects collects = Collects.of(req.state());
            for (String id : (req.str("goodinfoIds") == null ? "" : req.str("goodinfoIds")).split(",")) {
                JSONObject g = req.state().goods(parse(id));
                if (g != null) {
                    collects.put(collects.favourites, u, g.getInt("id"));
                }
            }
            return BackendServer.ok();
        });

        // Best sellers, leaving out dropped goods and those already in the user's cart.
        s.on("GET", "/order/shoppingCart/Recommend", req -> {
            ShopState st = req.state();
            User u = req.userById();
            List<JSONObject> goods = new ArrayList<JSONObject>();
            for (JSONObject g : st.goodsList()) {
                if (g.optInt("dropFlag") != 1 && (u == null || (Carts.of(st).find(u, g.getInt("id"), 2) == null
                        && Carts.of(st).find(u, g.getInt("id"), 3) == null))) {
                    goods.add(g);
                }
            }
            goods.sort(Comparator.comparingInt((JSONObject g) -> g.optInt("sales")).reversed());
            JSONArray list = new JSONArray();
            for (int i = 0; i < goods.size() && i < settings().getInt("recommendSize"); i++) {
                list.put(goods.get(i));
            }
            return BackendServer.ok().put("goodInfoList", list);
        });
    }

    private static JSONObject delete(Request req) throws Exception {
        User u = req.user();
        if (u == null) {
            return BackendServer.result(400);
        }
        Carts carts = Carts.of(req.state());
        List<Carts.Line> lines = lines(req.state(), u, req.str("ids"));
        if (lines.isEmpty()) {
            return BackendServer.result(2);
        }
        carts.lines.removeAll(lines);
        return BackendServer.ok().put("data", new JSONObject().put("total", carts.total(u)));
    }

    /**
     * Moves lines to shipWay, joining a line of the same goods already there; nothing moves when
     * one of them cannot go (8 or 1 with the reason, else as refusal()).
     */
    private static JSONObject move(ShopState st, User u, List<Carts.Line> lines, int shipWay) throws Exception {
        Carts carts = Carts.of(st);
        for (Carts.Line l : lines) {
            JSONObject g = st.goods(l.goodsId);
            if (shipWay == 3 && (g.optInt("overseaFlag") == 0 || !ways(g).contains(3))) {
                return BackendServer.result(8, "「" + g.getString("title") + "」暫不支持直郵");
            }
            if (shipWay == 2 && !ways(g).contains(2)) {
                return BackendServer.result(1, "「" + g.getString("title") + "」不支持門店自提");
            }
            Carts.Line there = carts.find(u, l.goodsId, shipWay);
            there = there == l ? null : there;
            int refused = refusal(st, g, shipWay, l.quantity + (there == null ? 0 : there.quantity));
            if (refused != 0) {
                return BackendServer.result(refused);
            }
        }
        for (Carts.Line l : lines) {
            Carts.Line there = carts.find(u, l.goodsId, shipWay);
            if (there == null || there == l) {
                l.shipWay = shipWay;
            } else {
                there.quantity += l.quantity;
                carts.lines.remove(l);
            }
        }
        return BackendServer.ok().put("data", new JSONObject().put("total", carts.total(u)));
    }

    /** 0 when quantity pieces of g may lie in the cart for shipWay, else the result the cart shows. */
    private static int refusal(ShopState st, JSONObject g, int shipWay, int quantity) throws Exception {
        if (g.optInt("dropFlag") == 1 || CartApi.stock(g, shipWay) <= 0) {
            return 6;
        }
        if (quantity > CartApi.stock(g, shipWay)) {
            return 3;
        }
        if (limitQty(g) > 0 && quantity > limitQty(g)) {
            return 10;
        }
        int limit = st.systemSet().optInt(shipWay == 2 ? "storeLimitNum" : "overSeaLimitNum");
        return limit > 0 && quantity > limit ? 4 : 0;
    }

    /** The pieces one user may buy of g (as PUT /user/shopping reckons it), 0 for no limit. */
    private static int limitQty(JSONObject g) throws Exception {
        return g.optInt("limitBuyFlag") != 0 ? g.getJSONObject("salesFeatures").optInt("limitQty") : 0;
    }

    /** The delivery ways g is sold by (shipWays). */
    static List<Integer> ways(JSONObject g) throws Exception {
        List<Integer> ways = new ArrayList<Integer>();
        JSONArray list = g.getJSONArray("shipWays");
        for (int i = 0; i < list.length(); i++) {
            ways.add(list.getInt(i));
        }
        return ways;
    }

    private static int shipWayOf(Request req) {
        return "store".equals(req.str("type")) ? 2 : 3;
    }

    private static int parse(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The user's lines named in a comma list of ids. */
    private static List<Carts.Line> lines(ShopState st, User u, String ids) {
        List<Carts.Line> lines = new ArrayList<Carts.Line>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            Carts.Line l = Carts.of(st).byId(u, parse(id));
            if (l != null && !lines.contains(l)) {
                lines.add(l);
            }
        }
        return lines;
    }

    private static boolean carries(JSONObject g, int promotionId) throws Exception {
        JSONArray ids = g.getJSONArray("promotionIds");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == promotionId) {
                return true;
            }
        }
        return false;
    }

    /** The promotion a line of g with this promotionId takes part in (as goods or gift), or null. */
    static JSONObject promotionOf(ShopState st, JSONObject g, int promotionId) throws Exception {
        JSONArray ids = g.getJSONArray("promotionIds");
        if (promotionId == 0 && ids.length() > 0) {
            return st.promotion(ids.getInt(0));
        }
        JSONObject p = st.promotion(promotionId);
        return p != null && (carries(g, promotionId) || gift(p, g)) ? p : null;
    }

    /** Whether g is one of p's gifts (giftIds) and not one of its goods. */
    static boolean gift(JSONObject p, JSONObject g) throws Exception {
        JSONArray gifts = p.optJSONArray("giftIds");
        for (int i = 0; gifts != null && i < gifts.length(); i++) {
            if (gifts.getInt(i) == g.getInt("id")) {
                return !carries(g, p.getInt("id"));
            }
        }
        return false;
    }

    /**
     * {total, shoppingList}: one group a promotion, in the order of the lines, each with its
     * promotionCart (null for the lines without a promotion), couponFlag and lines.
     */
    private static JSONObject cartData(ShopState st, User u, int shipWay) throws Exception {
        Map<Integer, JSONObject> groups = new LinkedHashMap<Integer, JSONObject>();
        for (Carts.Line l : Carts.of(st).of(u)) {
            if (l.shipWay != shipWay) {
                continue;
            }
            JSONObject g = st.goods(l.goodsId);
            JSONObject p = promotionOf(st, g, l.promotionId);
            JSONObject group = groups.get(p == null ? -1 : p.getInt("id"));
            if (group == null) {
                group = new JSONObject().put("promotionCart", p == null ? JSONObject.NULL : new JSONObject()
                        .put("promotionId", p.getInt("id")).put("saleAlias", p.getString("saleAlias"))
                        .put("saleTagName", p.getString("saleTagName")).put("tagName", p.getString("tagName"))
                        .put("saleNumber", p.getInt("saleNumber")).put("discount1", p.getDouble("discount1")))
                        .put("couponFlag", 0).put("shoppingCartModel", new JSONArray());
                groups.put(p == null ? -1 : p.getInt("id"), group);
            }
            if (!Coupons.of(st).offered(g).isEmpty()) {
                group.put("couponFlag", 1);
            }
            JSONObject sf = g.getJSONObject("salesFeatures");
            double price = ShopState.price(g, l.shipWay);
            group.getJSONArray("shoppingCartModel").put(new JSONObject()
                    .put("id", l.id).put("goodsId", l.goodsId).put("quantity", l.quantity).put("shipWay", l.shipWay)
                    .put("dropFlag", g.optInt("dropFlag")).put("warestock1", g.optInt("warestock1"))
                    .put("warestock2", g.optInt("warestock2")).put("wpStock", g.optInt("wpStock"))
                    .put("bhStock", g.optInt("bhStock")).put("originalFlag", p != null && gift(p, g) ? 1 : 0)
                    .put("promotionId", p == null ? -1 : p.getInt("id"))
                    .put("imgpath", g.getString("imgpath")).put("title", g.getString("title")).put("price", price)
                    .put("promotionTag", p == null ? JSONObject.NULL : new JSONObject().put("id", p.getInt("id"))
                            .put("tagName", p.getString("tagName")).put("saleTagName", p.getString("saleTagName")))
                    .put("promotionTags", g.getJSONArray("promotionTags"))
                    .put("salesFeatueres", new JSONObject().put("limitBuyFlag", sf.optInt("limitBuyFlag"))
                            .put("limitFlag", sf.optInt("limitFlag")).put("limitQty", sf.optInt("limitQty"))
                            .put("beginTime", sf.optLong("beginTime")).put("endTime", sf.optLong("endTime")))
                    .put("overseaFlag", g.optInt("overseaFlag"))
                    .put("tax", g.optInt("dutyFreeFlag") == 1 ? 0
                            : Math.round(price * settings().getDouble("taxRate") * 100) / 100.0));
        }
        return new JSONObject().put("total", Carts.of(st).total(u)).put("shoppingList", new JSONArray(groups.values()));
    }
}
