package com.cyvolin.yalong.server;

import org.json.JSONObject;

/** Adding to the cart (product detail and every goods list) and the cart badge count. */
final class CartApi {
    private CartApi() {
    }

    /** The stock a delivery way sells from: the store stock for pickup, the warehouse for direct mail. */
    static int stock(JSONObject g, int shipWay) {
        return shipWay == 2 ? g.optInt("warestock2") : g.optInt("warestock1");
    }

    static void register(BackendServer s) {
        s.on("GET", "/user/shopping", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            return BackendServer.ok().put("total", Carts.of(req.state()).total(u));
        });

        s.on("PUT", "/user/shopping", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            ShopState st = req.state();
            JSONObject g = st.goods(req.intParam("goodsId", 0));
            if (g == null || g.optInt("dropFlag") == 1) {
                return BackendServer.result(1, "商品不存在");
            }
            int shipWay = req.intParam("shipWay", st.systemSet().optInt("shipWay"));
            int quantity = Math.max(1, req.intParam("quantity", 1));
            if (shipWay == 3 && st.systemSet().optInt("openOverseaFlag") != 1) {
                return BackendServer.result(7);
            }
            if (shipWay == 3 && g.optInt("overseaFlag") == 0) {
                return BackendServer.result(8);
            }
            if (shipWay == 2 && !CartScreenApi.ways(g).contains(2)) {
                return BackendServer.result(1, "該商品不支持門店自提");
            }
            if (stock(g, 2) <= 0 && stock(g, 3) <= 0) {
                return BackendServer.result(5);
            }
            Carts carts = Carts.of(st);
            Carts.Line line = carts.find(u, g.getInt("id"), shipWay);
            int wanted = quantity + (line == null ? 0 : line.quantity);
            if (wanted > stock(g, shipWay)) {
                return BackendServer.result(3);
            }
            int limit = st.systemSet().optInt(shipWay == 2 ? "storeLimitNum" : "overSeaLimitNum");
            JSONObject sf = g.optJSONObject("salesFeatures");
            if (g.optInt("limitBuyFlag") != 0 && sf != null && sf.optInt("limitQty") > 0) {
                limit = Math.min(limit, sf.optInt("limitQty"));
            }
            if (limit > 0 && wanted > limit) {
                return BackendServer.result(4, "超過限量" + limit + "件");
            }
            if (line == null) {
                line = carts.add(u, g.getInt("id"), shipWay);
            }
            line.quantity = wanted;
            line.promotionId = req.intParam("promotionId", 0);
            return BackendServer.ok().put("total", carts.total(u));
        });
    }
}
