package com.cyvolin.yalong.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browsing: the category tree with its brand walls, goods of a category, search (by name, brand,
 * category, sorted by price or sales), a promotion's goods or gifts, barcode lookup and the
 * rankings. Goods dropped from the app (dropFlag 1) are left out of the lists; the barcode lookup
 * still finds them.
 */
final class BrowseApi {
    private BrowseApi() {
    }

    static void register(BackendServer s) {
        // id 0: the first level; otherwise the second level under that id. Each row {id, name};
        // a second-level row with id -2 is the brand wall, whose brands come beside the rows as
        // brandList: each brand ({id, name, Fpinyin, pinyin, logo, story}) with goods listed under
        // that first level, in goods order.
        s.on("GET", "/type/sonlist", req -> {
            int id = req.intParam("id", 0);
            JSONArray categories = req.state().categories();
            JSONArray typelist = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.getJSONObject(i);
                if (id == 0) {
                    typelist.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")));
                } else if (c.getInt("id") == id) {
                    JSONArray children = c.getJSONArray("children");
                    for (int j = 0; j < children.length(); j++) {
                        typelist.put(ShopState.copy(children.getJSONObject(j)));
                    }
                }
            }
            if (id == 0) {
                return BackendServer.ok().put("typelist", typelist);
            }
            Set<Integer> types = new HashSet<Integer>();
            types.add(id);
            Set<Integer> seen = new HashSet<Integer>();
            JSONArray brandList = new JSONArray();
            for (JSONObject g : listed(req.state())) {
                if (inTypes(req.state(), g, types) && seen.add(g.getInt("brandId"))) {
                    brandList.put(ShopState.copy(req.state().brand(g.getInt("brandId"))));
                }
            }
            return BackendServer.ok().put("typelist", typelist).put("brandList", brandList);
        });

        // Goods of a category (ClassifyFragment sends the second-level id, 12 a page).
        s.on("GET", "/goodinfo/searchtype", req -> {
            ShopState st = req.state();
            Set<Integer> types = new HashSet<Integer>();
            types.add(req.intParam("typeid", 0));
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject g : listed(st)) {
                if (inTypes(st, g, types)) {
                    found.add(g);
                }
            }
            return BackendServer.ok().put("records", found.size()).put("goodInfoList", req.page(found, 12));
        });

        // Search: name (raw text; each word of it part of the title or brand name), typeIds and brandIds (comma
        // lists; empty or -1 means any), orderName "" (data order), "price" or "sales",
        // orderType asc or desc, 20 a page.
        s.on("GET", "/goodinfo/appsearch", req -> {
            ShopState st = req.state();
            String name = req.str("name") == null ? "" : req.str("name");
            Set<Integer> types = ids(req.str("typeIds"));
            Set<Integer> brands = ids(req.str("brandIds"));
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject g : listed(st)) {
                if (!matchesName(g, name)) {
                    continue;
                }
                if (!types.isEmpty() && !inTypes(st, g, types)) {
                    continue;
                }
                if (!brands.isEmpty() && !brands.contains(g.getInt("brandId"))) {
                    continue;
                }
                found.add(g);
            }
            String orderName = req.str("orderName") == null ? "" : req.str("orderName");
            final int shipWay = st.systemSet().optInt("shipWay");
            Comparator<JSONObject> order = null;
            if (orderName.equals("price")) {
                order = Comparator.comparingDouble(g -> ShopState.price(g, shipWay));
            } else if (orderName.equals("sales")) {
                order = Comparator.comparingInt(g -> g.optInt("sales"));
            }
            if (order != null) {
                found.sort("asc".equals(req.str("orderType")) ? order : order.reversed());
            }
            return BackendServer.ok().put("records", found.size()).put("goodInfoList", req.page(found, 20));
        });

        // SearchResultPromotion: the goods of promotion promotionId (promotionType 0), or its gifts
        // (promotionType 1: the goods of its optional giftIds), that can be bought by shipWay, 20 a
        // page; 1 when the promotion is unknown.
        s.on("GET", "/goodinfo/promotion", req -> {
            ShopState st = req.state();
            JSONObject p = st.promotion(req.intParam("promotionId", 0));
            if (p == null) {
                return BackendServer.result(1, "該活動已結束");
            }
            JSONArray gifts = p.optJSONArray("giftIds");
            boolean giftMode = req.intParam("promotionType", 0) == 1;
            int shipWay = req.intParam("shipWay", st.systemSet().optInt("shipWay"));
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject g : listed(st)) {
                JSONArray ids = giftMode ? (gifts == null ? new JSONArray() : gifts) : g.getJSONArray("promotionIds");
                int wanted = giftMode ? g.getInt("id") : p.getInt("id");
                if (contains(ids, wanted) && contains(g.getJSONArray("shipWays"), shipWay)) {
                    found.add(g);
                }
            }
            return BackendServer.ok().put("records", found.size()).put("goodInfoList", req.page(found, 20));
        });

        // TiaoMaPrice: the goods with this barcode; 1 when none has it.
        s.on("GET", "/goodinfo/scandetail", req -> {
            String barCode = req.str("barCode") == null ? "" : req.str("barCode").trim();
            for (JSONObject g : req.state().goodsList()) {
                if (barCode.equals(g.optString("barCode"))) {
                    return BackendServer.ok().put("goodinfo", ShopState.copy(g));
                }
            }
            return BackendServer.result(1, "暫無相關條形碼商品");
        });

        // Ranking: type sales or favorites, most first, 15 a page; each item also carries price
        // (the price of the shop's default ship way).
        s.on("GET", "/home/goods/ranking", req -> {
            ShopState st = req.state();
            final String key = "favorites".equals(req.str("type")) ? "favorites" : "sales";
            int shipWay = st.systemSet().optInt("shipWay");
            List<JSONObject> ranked = new ArrayList<JSONObject>(listed(st));
            ranked.sort(Comparator.comparingInt((JSONObject g) -> g.optInt(key)).reversed());
            List<JSONObject> data = new ArrayList<JSONObject>();
            for (JSONObject g : ranked) {
                data.add(ShopState.copy(g).put("price", ShopState.price(g, shipWay)));
            }
            return BackendServer.ok().put("records", data.size()).put("data", req.page(data, 15));
        });
    }

    /** Goods shown in the app's lists, in data order. */
    private static List<JSONObject> listed(ShopState st) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject g : st.goodsList()) {
            if (g.optInt("dropFlag") != 1) {
                list.add(g);
            }
        }
        return list;
    }

    /** Whether every whitespace-separated word of name is in g's title or brand name (case ignored). */
    private static boolean matchesName(JSONObject g, String name) throws Exception {
        String title = g.getString("title").toLowerCase();
        String brand = g.getJSONObject("brand").getString("name").toLowerCase();
        for (String word : name.trim().toLowerCase().split("\\s+")) {
            if (!word.isEmpty() && !title.contains(word) && !brand.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** Whether g's category, or the first-level category above it, is one of types. */
    private static boolean inTypes(ShopState st, JSONObject g, Set<Integer> types) throws Exception {
        int typeId = g.getInt("typeId");
        if (types.contains(typeId)) {
            return true;
        }
        JSONArray categories = st.categories();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (!types.contains(c.getInt("id"))) {
                continue;
            }
            JSONArray children = c.getJSONArray("children");
            for (int j = 0; j < children.length(); j++) {
                if (children.getJSONObject(j).getInt("id") == typeId) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(JSONArray list, int value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    /** The positive ids of a comma list such as "3,5"; "", "-1" and null give none. */
    private static Set<Integer> ids(String list) {
        Set<Integer> ids = new HashSet<Integer>();
        if (list == null) {
            return ids;
        }
        for (String part : list.split(",")) {
            try {
                int id = Integer.parseInt(part.trim());
                if (id > 0) {
                    ids.add(id);
                }
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return ids;
    }
}
