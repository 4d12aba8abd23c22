package com.cyvolin.yalong.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pickup stores (ShopState.stores()) and the user's default one (UserStores): product detail's
 * store sheet, StoreSel, StoreAddress and ConfirmOrderByself. These screens send userId only.
 */
final class StoreApi {
    private StoreApi() {
    }

    static void register(BackendServer s) {
        // Logged out: every store.
        s.on("GET", "/address/storelist", req -> BackendServer.ok().put("addressList", stores(req, null)));

        // The stores with the user's default marked (isDefault 1); none is marked for an unknown user.
        s.on("GET", "/address/userstorelist", req -> BackendServer.ok().put("addressList", stores(req, req.userById())));

        s.on("POST", "/address/userstore", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            if (req.state().store(req.intParam("storeId", -1)) == null) {
                return BackendServer.result(1, "門店不存在");
            }
            UserStores.of(req.state()).set(u, req.intParam("storeId", -1));
            return BackendServer.ok();
        });
    }

    private static JSONArray stores(Request req, User u) throws Exception {
        int mine = UserStores.of(req.state()).defaultOf(u);
        JSONArray list = new JSONArray();
        for (JSONObject store : req.state().stores()) {
            list.put(ShopState.copy(store).put("isDefault", store.getInt("id") == mine ? 1 : 0));
        }
        return list;
    }
}
