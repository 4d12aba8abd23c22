package com.cyvolin.yalong.server;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user centre: favourites and footprints (Collects), goods bought, feedback, the message
 * centre (Messages) and the coupons area (Coupons), and their counts in /user/data; the help and
 * invite pages the WebViews open (backend/gy/). Screens that send a token get 400 when it is not
 * the user's current one; the others name the user by userId and get 1 for an unknown one.
 */
final class UserCentreApi {
    private UserCentreApi() {
    }

    static void register(BackendServer s) {
        registerCollects(s);
        registerMessages(s);
        registerCoupons(s);
        // The unread messages make the 消息中心 bubble; a newly opened card is told once.
        s.onUserData((st, u, data) -> {
            data.put("msgCount", Messages.of(st).unread(u, null));
            u.newRebateCard = 0;
        });
        // The invite page names its inviting user (userId; none: 404).
        s.onFile("GET", "/gy/{name}", req -> {
            User u = req.userById();
            String name = req.pathVar("name");
            InputStream in = name.contains("..") || (name.equals("inviteRegister.html") && u == null) ? null
                    : UserCentreApi.class.getClassLoader().getResourceAsStream("backend/gy/" + name);
            if (in == null) {
                return null;
            }
            try {
                String page = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{inviter}", u == null ? ""
                        : u.toJson().getString("nickname").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                return new BackendServer.FileAnswer("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        });
    }

    private static JSONObject unknownUser() {
        return BackendServer.result(1, "用戶不存在");
    }

    private static void registerCollects(BackendServer s) {
        // MyCollect: newest first, each {id, goodInfo: the goods}.
        s.on("GET", "/goodcollect/listbyuser", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (Collects.Entry e : Collects.of(Collects.of(req.state()).favourites, u)) {
                list.add(0, new JSONObject().put("id", e.id).put("goodInfo", ShopState.copy(req.state().goods(e.goodsId))));
            }
            return BackendServer.ok().put("goodcollectlist", req.page(list, 50));
        });

        // CollectAdapter (with token) and ProDetail (without): 1 when the goods is not a favourite.
        s.on("POST", "/goodcollect/cancel", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            Collects c = Collects.of(req.state());
            Collects.Entry e = Collects.find(c.favourites, u, req.intParam("goodinfoId", 0));
            if (e == null) {
                return BackendServer.result(1, "未收藏該商品");
            }
            c.favourites.remove(e);
            return BackendServer.ok();
        });

        // The goods of the user's paid orders (either way), the latest bought first, each once.
        s.on("GET", "/goodinfo/buy", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            List<Orders.Order> paid = new ArrayList<Orders.Order>();
            for (int shipWay : new int[] {2, 3}) {
                for (Orders.Order o : Orders.of(req.state()).of(u, shipWay)) {
                    if (PayApi.paid(o)) {
                        paid.add(o);
                    }
                }
            }
            paid.sort((a, b) -> b.id - a.id);
            List<Integer> ids = new ArrayList<Integer>();
            JSONArray list = new JSONArray();
            for (Orders.Order o : paid) {
                for (Orders.Line l : o.lines) {
                    if (!ids.contains(l.goodsId)) {
                        ids.add(l.goodsId);
                        list.put(req.state().goods(l.goodsId));
                    }
                }
            }
            return BackendServer.ok().put("goodInfoList", list);
        });

        // MyFoot: newest first, 15 goods a page, grouped by day; each item is the goods with
        // goodsId and id = the footprint's id.
        s.on("GET", "/V1.6/footprint", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            List<Collects.Entry> mine = Collects.of(Collects.of(req.state()).footprints, u);
            List<Collects.Entry> newest = new ArrayList<Collects.Entry>();
            for (Collects.Entry e : mine) {
                newest.add(0, e);
            }
            JSONArray page = req.page(newest, 15);
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray data = new JSONArray();
            JSONObject group = null;
            for (int i = 0; i < page.length(); i++) {
                Collects.Entry e = (Collects.Entry) page.get(i);
                String date = day.format(new Date(e.time));
                if (group == null || !group.getString("browseDate").equals(date)) {
                    group = new JSONObject().put("browseDate", date).put("goodsList", new JSONArray());
                    data.put(group);
                }
                group.getJSONArray("goodsList").put(ShopState.copy(req.state().goods(e.goodsId))
                        .put("goodsId", e.goodsId).put("id", e.id));
            }
            return BackendServer.ok().put("data", data);
        });

        // ids: footprint ids (a comma list); 1 when none of them is the user's.
        s.on("DELETE", "/V1.6/footprint", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            List<Collects.Entry> footprints = Collects.of(req.state()).footprints;
            boolean removed = false;
            for (String id : (req.str("ids") == null ? "" : req.str("ids")).split(",")) {
                for (Collects.Entry e : Collects.of(footprints, u)) {
                    if (String.valueOf(e.id).equals(id.trim())) {
                        removed = footprints.remove(e);
                    }
                }
            }
            return removed ? BackendServer.ok() : BackendServer.result(1, "足跡不存在");
        });

        s.on("DELETE", "/V1.6/footprint/all", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            Collects.of(req.state()).footprints.removeAll(Collects.of(Collects.of(req.state()).footprints, u));
            return BackendServer.ok();
        });

        // OpinionFeedback: 2 for an empty text.
        s.on("POST", "/feedback/add", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            String content = req.str("content") == null ? "" : req.str("content").trim();
            if (content.isEmpty()) {
                return BackendServer.result(2, "請填寫反饋內容");
            }
            Messages.of(req.state()).feedback.add(new JSONObject().put("userId", u.id).put("content", content)
                    .put("time", System.currentTimeMillis()));
            return BackendServer.result(0, "提交成功，感謝您的反饋");
        });
    }

    private static void registerMessages(BackendServer s) {
        // UserFragment's dot: every unread message.
        s.on("GET", "/msg0", req -> {
            User u = req.user();
            if (u == null) {
                return BackendServer.result(400);
            }
            return BackendServer.ok().put("count", Messages.of(req.state()).unread(u, null));
        });

        // MessageList: the newest official and pickup message with their unread counts, and the
        // logistics messages, which are read by being shown here.
        s.on("GET", "/msg/center", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            Messages m = Messages.of(req.state());
            JSONObject answer = BackendServer.ok();
            for (String kind : new String[] {Messages.OFFICIAL, Messages.PICKUP}) {
                List<Messages.Msg> list = m.of(u, kind);
                JSONObject head = new JSONObject().put("count", m.unread(u, kind));
                if (!list.isEmpty()) {
                    JSONObject newest = list.get(0).toJson();
                    head.put("title", kind.equals(Messages.OFFICIAL) ? newest.getString("title") : newest.getString("note"))
                            .put("time", kind.equals(Messages.OFFICIAL) ? newest.getString("time") : newest.getString("noteTime"));
                }
                answer.put(kind, head);
            }
            JSONArray logistics = new JSONArray();
            List<Messages.Msg> list = m.of(u, Messages.LOGISTICS);
            for (Messages.Msg msg : list) {
                logistics.put(msg.toJson());
            }
            m.read(u, list);
            return answer.put("logisticsList", logistics);
        });

        // MessageOfficial: newest first; the page shown is read.
        s.on("GET", "/msg/sys", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            Messages m = Messages.of(req.state());
            List<Messages.Msg> list = m.of(u, Messages.OFFICIAL);
            JSONArray page = req.page(list, 20);
            JSONArray data = new JSONArray();
            List<Messages.Msg> shown = new ArrayList<Messages.Msg>();
            for (int i = 0; i < page.length(); i++) {
                shown.add((Messages.Msg) page.get(i));
                data.put(shown.get(i).toJson());
            }
            m.read(u, shown);
            return BackendServer.ok().put("data", data);
        });

        // OfficilaDetail (offocial_type news): the message's picture and its goods, priced for
        // the shop's default way, 20 a page.
        s.on("GET", "/msg/sys/{id}", req -> {
            ShopState st = req.state();
            Messages.Msg msg;
            try {
                msg = Messages.of(st).byId(Integer.parseInt(req.pathVar("id")));
            } catch (NumberFormatException e) {
                msg = null;
            }
            if (msg == null || !msg.kind.equals(Messages.OFFICIAL)) {
                return BackendServer.result(1, "消息不存在");
            }
            int shipWay = st.systemSet().optInt("shipWay");
            List<JSONObject> goods = new ArrayList<JSONObject>();
            JSONArray ids = msg.body.optJSONArray("goodsIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject g = st.goods(ids.getInt(i));
                if (g != null && g.optInt("dropFlag") != 1) {
                    goods.add(ShopState.copy(g).put("price", ShopState.price(g, shipWay)));
                }
            }
            return BackendServer.ok().put("data", new JSONObject().put("image", msg.body.optString("image"))
                    .put("goodsSet", req.page(goods, 20)));
        });

        // OrderStoreMessage (tab -1: all): newest first; they are read by being shown.
        s.on("GET", "/msg/ownDeliveryMsg", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            Messages m = Messages.of(req.state());
            List<Messages.Msg> list = m.of(u, Messages.PICKUP);
            JSONArray items = new JSONArray();
            for (Messages.Msg msg : list) {
                items.put(msg.toJson());
            }
            m.read(u, list);
            return BackendServer.ok().put("data", new JSONObject().put("ownDeliveryMsgList", items));
        });
    }

    private static void registerCoupons(BackendServer s) {
        // DiscountCoupon: the user's coupons of one flag (0 usable, 1 used, 2 expired).
        s.on("GET", "/coupon/mine", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            JSONArray list = new JSONArray();
            for (Coupons.Coupon c : Coupons.of(req.state()).of(u)) {
                JSONObject o = c.toJson();
                if (o.getInt("flag") == req.intParam("flag", 0)) {
                    list.put(o);
                }
            }
            return BackendServer.ok().put("couponList", list);
        });

        // CouponPromotionSel: the coupons on offer (for goodId's goods, or all when goodId is
        // empty), each with received 1 when the user (none when logged out) holds it.
        s.on("GET", "/coupon/receivelist", req -> {
            User u = req.userById();
            ShopState st = req.state();
            JSONObject g = null;
            if (req.str("goodId") != null && !req.str("goodId").isEmpty()) {
                g = st.goods(req.intParam("goodId", 0));
                if (g == null) {
                    return BackendServer.result(1, "商品不存在");
                }
            }
            Coupons c = Coupons.of(st);
            JSONArray list = new JSONArray();
            for (JSONObject t : c.offered(g)) {
                list.put(Coupons.shown(t).put("received", u != null && c.find(u, t.getInt("id")) != null ? 1 : 0));
            }
            return BackendServer.ok().put("couponList", list);
        });

        // 1 not on offer, 2 held already, 3 none left.
        s.on("PUT", "/coupon/receive", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            Coupons c = Coupons.of(req.state());
            JSONObject t = c.templates.get(req.intParam("couponId", 0));
            if (t == null || !c.offered(null).contains(t)) {
                return BackendServer.result(1, "優惠券已失效");
            }
            return answer(c.give(u, t), "領取成功", "您已領取過該優惠券");
        });

        // CouponCenter: the coupon of an exchange code. 1 unknown or ended code, 2 held already,
        // 3 none left.
        s.on("POST", "/coupon/exchange", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            String code = req.str("code") == null ? "" : req.str("code").trim();
            Coupons c = Coupons.of(req.state());
            for (JSONObject t : c.templates.values()) {
                if (!code.isEmpty() && code.equalsIgnoreCase(t.optString("code"))
                        && t.optLong("invalidTime") >= System.currentTimeMillis()) {
                    return answer(c.give(u, t), "兌換成功", "您已兌換過該券碼");
                }
            }
            return BackendServer.result(1, "券碼無效");
        });

        // CouponPointCenter: the rebate value and its records, newest first.
        s.on("GET", "/rebate/record", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            List<JSONObject> data = new ArrayList<JSONObject>();
            for (Coupons.Rebate r : Coupons.of(req.state()).rebates) {
                if (r.userId == u.id) {
                    data.add(0, new JSONObject().put("content", r.content).put("value", (r.value > 0 ? "+" : "") + r.value)
                            .put("validTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.time))));
                }
            }
            return BackendServer.ok().put("rebateValue", u.rebateValue).put("data", new JSONArray(data));
        });

        // CouponCardCenter: the user's discount cards, newest first.
        s.on("GET", "/rebatecard/list", req -> {
            User u = req.userById();
            if (u == null) {
                return unknownUser();
            }
            List<JSONObject> data = new ArrayList<JSONObject>();
            for (Coupons.Card card : Coupons.of(req.state()).cardsOf(u)) {
                data.add(0, card.toJson());
            }
            return BackendServer.ok().put("data", new JSONArray(data));
        });
    }

    private static JSONObject answer(int code, String done, String held) {
        return code == 0 ? BackendServer.result(0, done)
                : code == 2 ? BackendServer.result(2, held) : BackendServer.result(3, "優惠券已被領完");
    }
}
