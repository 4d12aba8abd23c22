package com.cyvolin.yalong.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product detail: the goods with its styles and coupons, comments, recent buyers and
 * recommendations, favourites and footprints (Collects) and flash-sale reminders. Its pickup
 * stores (StoreApi), destination city (AddressApi) and favourite cancel (UserCentreApi) are
 * answered by the parts that own them.
 */
final class ProductApi {
    private ProductApi() {
    }

    /** The comments and recent buyers of backend/product.json, and the reminders users set. */
    static final class State {
        final List<JSONObject> comments = new ArrayList<JSONObject>();
        final List<JSONObject> fakeSales = new ArrayList<JSONObject>();
        /** userId|goodsId|timesId of every reminder set. */
        final Set<String> reminders = new HashSet<String>();

        State() {
            try {
                JSONObject data = ShopState.readJson("product.json");
                JSONArray list = data.getJSONArray("comments");
                for (int i = 0; i < list.length(); i++) {
                    comments.add(list.getJSONObject(i));
                }
                list = data.getJSONArray("fakeSales");
                for (int i = 0; i < list.length(); i++) {
                    fakeSales.add(list.getJSONObject(i));
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read backend/product.json", e);
            }
        }

        static State of(ShopState st) {
            return st.ext(State.class, State::new);
        }
    }

    /** The paths here name the user by userId; the detail acts only on result 0. */
    private static JSONObject unknownUser() {
        return BackendServer.result(1, "用戶不存在");
    }

    /** The goods shown in the app (not dropped), or null. */
    private static JSONObject listed(ShopState st, int id) {
        JSONObject g = st.goods(id);
        return g == null || g.optInt("dropFlag") == 1 ? null : g;
    }

    static void register(BackendServer s) {
        // The detail; salesFeatures.flag is 1 while the user (userId, may be empty) has set no
        // reminder for a flash sale. goodStyles are the listed goods of its styleGroup, itself
        // included; couponList the coupons on offer for it.
        s.on("GET", "/goodinfo/appdetail", req -> {
            ShopState st = req.state();
            JSONObject g = listed(st, req.intParam("id", 0));
            if (g == null) {
                return BackendServer.result(1, "该商品已下架");
            }
            JSONObject info = ShopState.copy(g);
            JSONObject sf = info.getJSONObject("salesFeatures");
            User u = req.userById();
            if (u != null && State.of(st).reminders.contains(u.id + "|" + g.getInt("id") + "|" + sf.optInt("timesId"))) {
                sf.put("flag", 0);
            }
            JSONArray styles = new JSONArray();
            for (JSONObject other : st.goodsList()) {
                if (other == g || (g.has("styleGroup") && g.getString("styleGroup").equals(other.optString("styleGroup"))
                        && other.optInt("dropFlag") != 1)) {
                    styles.put(new JSONObject().put("id", other.getInt("id")).put("ciqGmodel", other.getString("ciqGmodel")));
                }
            }
            JSONArray coupons = new JSONArray();
            for (JSONObject t : Coupons.of(st).offered(g)) {
                coupons.put(Coupons.shown(t));
            }
            return BackendServer.ok().put("nowtime", System.currentTimeMillis()).put("goodinfo", info)
                    .put("goodStyles", styles).put("couponList", coupons);
        });

        // Comments of a goods, newest first, 8 a page; level 1 (the only one the app sends) is all.
        s.on("GET", "/v1.8/comment/goodlist", req -> {
            int id = req.intParam("goodinfoId", 0);
            List<JSONObject> list = new ArrayList<JSONObject>();
            int good = 0, middle = 0, poor = 0;
            for (JSONObject c : State.of(req.state()).comments) {
                if (c.getInt("goodsId") != id) {
                    continue;
                }
                int stars = c.getInt("stars");
                if (stars >= 80) {
                    good++;
                } else if (stars >= 40) {
                    middle++;
                } else {
                    poor++;
                }
                JSONArray images = new JSONArray();
                JSONArray urls = c.getJSONArray("images");
                for (int i = 0; i < urls.length(); i++) {
                    images.put(new JSONObject().put("image", urls.getString(i)));
                }
                list.add(new JSONObject().put("nickname", c.getString("nickname")).put("image", c.optString("image"))
                        .put("stars", stars).put("content", c.getString("content"))
                        .put("createTime", c.getString("createTime")).put("commentImages", images));
            }
            list.sort((a, b) -> b.optString("createTime").compareTo(a.optString("createTime")));
            return BackendServer.ok().put("goodCount", good).put("middleCount", middle).put("poorCount", poor)
                    .put("records", list.size()).put("commentlist", req.page(list, 8));
        });

        // Recent buyers of the goods with this barCode, 20 a page.
        s.on("GET", "/app/fakesale/list", req -> {
            String barCode = req.str("barCode") == null ? "" : req.str("barCode");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject f : State.of(req.state()).fakeSales) {
                JSONObject g = req.state().goods(f.getInt("goodsId"));
                if (g != null && barCode.equals(g.optString("barCode"))) {
                    list.add(ShopState.copy(f));
                }
            }
            return BackendServer.ok().put("records", list.size()).put("fakeSaleRecords", req.page(list, 20));
        });

        // Recommendations for a goods: the other listed goods, those of its category first.
        s.on("GET", "/goodinfo/apprecommend/page", req -> {
            ShopState st = req.state();
            int id = req.intParam("goodInfoId", 0);
            JSONObject g = st.goods(id);
            List<JSONObject> same = new ArrayList<JSONObject>();
            List<JSONObject> others = new ArrayList<JSONObject>();
            for (JSONObject other : st.goodsList()) {
                if (other.getInt("id") != id && other.optInt("dropFlag") != 1) {
                    (g != null && other.optInt("typeId") == g.optInt("typeId") ? same : others).add(other);
                }
            }
            same.addAll(others);
            return BackendServer.ok().put("records", same.size()).put("goodInfoList", req.page(same, 20));
        });

        // Flash-sale reminder: only for a flash sale (salesFeatures.limitBuyFlag 1) not started yet.
        s.on("PUT", "/openremaindrecord/insert", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            JSONObject g = listed(req.state(), req.intParam("goodsId", 0));
            JSONObject sf = g == null ? null : g.getJSONObject("salesFeatures");
            if (sf == null || sf.optInt("limitBuyFlag") != 1 || sf.optInt("timesId") != req.intParam("timesId", -1)) {
                return BackendServer.result(1, "搶購活動不存在");
            }
            if (sf.optLong("beginTime") <= System.currentTimeMillis()) {
                return BackendServer.result(2, "搶購活動已開始");
            }
            State.of(req.state()).reminders.add(u.id + "|" + g.getInt("id") + "|" + sf.optInt("timesId"));
            return BackendServer.ok();
        });

        // Favourites: one entry a user and goods (UserCentreApi cancels one).
        s.on("GET", "/goodcollect/item", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            Collects.Entry e = Collects.find(Collects.of(req.state()).favourites, u, req.intParam("goodinfoId", 0));
            JSONObject reply = BackendServer.ok();
            if (e != null) {
                reply.put("goodCollect", new JSONObject().put("id", e.id).put("userId", e.userId)
                        .put("goodinfoId", e.goodsId).put("createTime", e.time));
            }
            return reply;
        });

        s.on("PUT", "/goodcollect/add", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            JSONObject g = listed(req.state(), req.intParam("goodinfoId", 0));
            if (g == null) {
                return BackendServer.result(1, "商品不存在");
            }
            Collects.of(req.state()).put(Collects.of(req.state()).favourites, u, g.getInt("id"));
            return BackendServer.ok();
        });

        // A product view (the detail records it for a logged-in user).
        s.on("POST", "/V1.6/footprint", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            JSONObject g = listed(req.state(), req.intParam("goodsId", 0));
            if (g == null) {
                return BackendServer.result(1, "商品不存在");
            }
            Collects.of(req.state()).put(Collects.of(req.state()).footprints, u, g.getInt("id"));
            return BackendServer.ok();
        });
    }
}
