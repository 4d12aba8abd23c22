package com.cyvolin.yalong.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The home tab: banners, template goods, news, and the goods pages behind banners and templates. */
final class HomeApi {
    private HomeApi() {
    }

    static void register(BackendServer s) {
        s.on("GET", "/home/index", req -> {
            ShopState st = req.state();
            JSONObject home = st.home();
            JSONArray templates = new JSONArray();
            JSONArray list = home.getJSONArray("templates");
            for (int i = 0; i < list.length(); i++) {
                JSONObject t = ShopState.copy(list.getJSONObject(i));
                JSONArray goods = new JSONArray();
                for (JSONObject g : goodsOf(st, t.getJSONArray("goodsIds"))) {
                    goods.put(g);
                }
                templates.put(t.put("goods", goods));
            }
            return BackendServer.ok()
                    .put("bannerList", new JSONArray(home.getJSONArray("banners").toString()))
                    .put("templates", templates)
                    .put("hotInformation", new JSONArray(home.getJSONArray("news").toString()));
        });

        // OfficilaDetail: the goods behind a banner (type=banner) or a template (type=template).
        s.on("GET", "/home/goods", req -> {
            ShopState st = req.state();
            String key = "template".equals(req.str("type")) ? "templates" : "banners";
            String idKey = key.equals("templates") ? "templateId" : "id";
            JSONArray list = st.home().getJSONArray(key);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (String.valueOf(item.getInt(idKey)).equals(req.str("id")) && item.has("goodsIds")) {
                    int shipWay = st.systemSet().optInt("shipWay");
                    List<JSONObject> data = new ArrayList<JSONObject>();
                    for (JSONObject g : goodsOf(st, item.getJSONArray("goodsIds"))) {
                        data.add(g.put("price", ShopState.price(g, shipWay)).put("limitStatus", g.optInt("limitStatus")));
                    }
                    return BackendServer.ok().put("data", new JSONObject()
                            .put("image", item.optString("imgUrl", BackendServer.BASE_URL + "/img/orange.png"))
                            .put("title", item.getString("title"))
                            .put("goodsList", req.page(data, 20)));
                }
            }
            return BackendServer.result(1, "專題不存在");
        });

        // A news article: counts the click and answers its page URL.
        s.on("POST", "/hotinformation/clicknum", req -> {
            JSONArray news = req.state().home().getJSONArray("news");
            for (int i = 0; i < news.length(); i++) {
                JSONObject n = news.getJSONObject(i);
                if (n.getInt("id") == req.intParam("id", -1)) {
                    n.put("clicks", n.getInt("clicks") + 1);
                    return BackendServer.ok().put("hotInformation", ShopState.copy(n));
                }
            }
            return BackendServer.result(1, "資訊不存在");
        });
    }

    private static List<JSONObject> goodsOf(ShopState st, JSONArray ids) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject g = st.goods(ids.getInt(i));
            if (g != null && g.optInt("dropFlag") != 1) {
                list.add(ShopState.copy(g));
            }
        }
        return list;
    }
}
