package com.cyvolin.yalong.server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shop settings, app version, search-box keywords and push registration. */
final class SystemApi {
    private SystemApi() {
    }

    static void register(BackendServer s) {
        // The settings every screen reads from mySystemPre.systemSet, and beside them the refund
        // switches the app keeps as mySystemPre.tuikuanSet.
        s.on("GET", "/systemset/detail", req -> BackendServer.ok()
                .put("systemSet", ShopState.copy(req.state().systemSet()))
                .put("tuikuanSet", ShopState.copy(req.state().tuikuanSet())));

        s.on("GET", "/appinfo/last", req -> BackendServer.ok()
                .put("appinfo", ShopState.copy(req.state().appinfo())));

        // ClassifyFragment sends a random pageNo (1-100) and shows keywords[0]; each page starts
        // the keyword list at another place.
        s.on("GET", "/keyword/applist", req -> {
            List<String> words = req.state().keywords();
            JSONArray keywords = new JSONArray();
            int start = words.isEmpty() ? 0 : Math.floorMod(req.intParam("pageNo", 1) - 1, words.size());
            for (int i = 0; i < words.size(); i++) {
                keywords.put(words.get((start + i) % words.size()));
            }
            return BackendServer.ok().put("keywords", keywords);
        });

        // Sent after every login; the app never reads the answer.
        s.on("POST", "/jpush/device", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            u.registrationId = req.str("registrationId");
            return BackendServer.ok();
        });
    }
}
