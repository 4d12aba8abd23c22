package com.cyvolin.yalong.server;

import org.json.JSONObject;

/** Sharing: the rebate (discount card) share and its report, the invitation, the red packet of an order. */
final class ShareApi {
    private ShareApi() {
    }

    static void register(BackendServer s) {
        // The rebate settings; with a known userId also the user's rebateId and the link carrying it
        // (ProDetail asks without userId when logged out).
        s.on("GET", "/v1.0/rebate/share/before", req -> {
            Rebates r = Rebates.of(req.state());
            JSONObject data = ShopState.copy(r.rebate);
            User u = req.userById();
            if (u != null) {
                int id = r.shareOf(u).id;
                data.put("rebateId", id + "").put("url", r.rebate.getString("url") + "?rebateId=" + id);
            }
            return BackendServer.ok().put("data", data);
        });

        // Sent after a QQ share of the discount card: counts the share on the user's own rebateId.
        s.on("POST", "/v1.0/rebate/share/after", req -> {
            User u = req.userById();
            Rebates.Share share = u == null ? null : Rebates.of(req.state()).find(u);
            if (share == null || !(share.id + "").equals(req.str("rebateId"))) {
                return BackendServer.result(1, "分享記錄不存在");
            }
            share.shares++;
            return BackendServer.ok();
        });

        // What an invitation sends; its link names the inviting user.
        s.on("GET", "/invite/setting", req -> {
            if (req.state().systemSet().optInt("openInviteFlag") == 0) {
                return BackendServer.result(1, "邀請活動已結束");
            }
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            JSONObject data = ShopState.copy(Rebates.of(req.state()).invite);
            data.put("url", data.getString("url") + "?userId=" + u.id);
            return BackendServer.ok().put("data", data);
        });

        // A paid order gets a red packet to share while the shop's popup offers red packets (popup type 2).
        s.on("GET", "/cashredpacket/share", req -> {
            JSONObject set = req.state().systemSet();
            Orders.Order o = Orders.of(req.state()).find(req.intParam("orderId", -1));
            if (set.optInt("openPopupFlag") != 1 || set.optInt("popupType") != 2 || o == null || !PayApi.paid(o)) {
                return BackendServer.result(1, "該訂單沒有紅包");
            }
            return BackendServer.ok();
        });
    }
}
