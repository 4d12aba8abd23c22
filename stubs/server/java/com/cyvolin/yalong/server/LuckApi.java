package com.cyvolin.yalong.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lucky draws (LuckPage's tabs, LuckDetail, LuckListOld, LuckReceiveNum and the user centre's
 * 抽獎 entry): the draw lists, a draw's detail, chances for store receipts, joining, the claim
 * code of a won prize and the "new" bubble. The state is Draws.
 */
final class LuckApi {
    private LuckApi() {
    }

    private static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /** {id, luckdrawPrizeId, level, receiveFlag}: one entry as the lists and LuckDetail read it. */
    private static JSONObject info(Draws.Entry e) throws JSONException {
        return new JSONObject().put("id", e.id).put("luckdrawPrizeId", e.prizeId).put("level", e.level)
                .put("receiveFlag", e.receiveFlag);
    }

    /**
     * A draw as seen by userId: its status, times, the user's join count, unused chances
     * (luckDrawQualifications) and entries (luckDrawInfos, the winning one first).
     */
    private static JSONObject item(Draws ds, Draws.Draw d, int userId, long now) throws JSONException {
        List<Draws.Entry> mine = ds.entries(d.id, userId);
        Set<Integer> joined = new HashSet<Integer>();
        for (Draws.Entry e : ds.entries(d.id, -1)) {
            joined.add(e.userId);
        }
        JSONArray chances = new JSONArray();
        for (Draws.Chance c : ds.chancesLeft(userId, d.id)) {
            chances.put(new JSONObject().put("id", c.id));
        }
        JSONArray infos = new JSONArray();
        for (Draws.Entry e : mine) {
            infos.put(info(e));
        }
        JSONObject o = new JSONObject();
        for (String key : new String[] {"number", "title", "subTitle", "rule", "imgpath"}) {
            o.put(key, d.data.optString(key));
        }
        return o.put("id", d.id).put("status", ds.status(d, now))
                .put("drawTime", format(d.startTime, "yyyy-MM-dd HH:mm"))
                .put("openTime", format(d.endTime, "yyyy-MM-dd HH:mm"))
                .put("lastObtainTime", format(d.lastObtainTime, "yyyy-MM-dd HH:mm:ss"))
                .put("joinCount", mine.size()).put("totalDrawCount", joined.size())
                .put("luckDrawQualifications", chances).put("luckDrawInfos", infos);
    }

    static void register(BackendServer s) {
        // LuckListFragment (type 1: the draws not drawn yet, by start) and LuckListOld (type 2:
        // the drawn ones, the latest first).
        s.on("GET", "/luckdraw/applist", req -> {
            Draws ds = Draws.of(req.state());
            long now = System.currentTimeMillis();
            boolean past = req.intParam("type", 1) == 2;
            List<Draws.Draw> list = new ArrayList<Draws.Draw>();
            for (Draws.Draw d : ds.draws.values()) {
                if ((ds.status(d, now) == 4) == past) {
                    list.add(d);
                }
            }
            list.sort((a, b) -> past ? Long.compare(b.endTime, a.endTime) : Long.compare(a.startTime, b.startTime));
            JSONArray page = req.page(list, 15);
            JSONArray items = new JSONArray();
            for (int i = 0; i < page.length(); i++) {
                items.put(item(ds, (Draws.Draw) page.get(i), req.intParam("userId", -1), now));
            }
            return BackendServer.ok().put("nowtime", now).put("luckDraws", items);
        });

        // LuckMineFragment: type 1 the draws the user joined, the latest joined first; type 2 the
        // ones among them the user won.
        s.on("GET", "/luckdraw/userapplist", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            Draws ds = Draws.of(req.state());
            long now = System.currentTimeMillis();
            ds.settle(now);
            List<Draws.Draw> joined = new ArrayList<Draws.Draw>();
            List<Draws.Draw> won = new ArrayList<Draws.Draw>();
            for (int i = ds.entries.size() - 1; i >= 0; i--) {
                Draws.Draw d = ds.draws.get(ds.entries.get(i).drawId);
                if (ds.entries.get(i).userId == u.id && !joined.contains(d)) {
                    joined.add(d);
                    if (ds.entries(d.id, u.id).get(0).prizeId > 0) {
                        won.add(d);
                    }
                }
            }
            JSONArray page = req.page(req.intParam("type", 1) == 2 ? won : joined, 15);
            JSONArray items = new JSONArray();
            for (int i = 0; i < page.length(); i++) {
                items.put(item(ds, (Draws.Draw) page.get(i), u.id, now));
            }
            return BackendServer.ok().put("nowtime", now).put("luckDraws", items)
                    .put("luckDrawCount", joined.size()).put("obtainLuckDrawCount", won.size());
        });

        // LuckDetail: the draw as the user sees it, with the winners (grouped by level) in place
        // of the user's entries and the user's result as luckDrawInfo (null: did not join).
        s.on("GET", "/luckdraw/appdetail", req -> {
            Draws ds = Draws.of(req.state());
            Draws.Draw d = ds.draws.get(req.intParam("id", -1));
            if (d == null) {
                return BackendServer.result(1, "抽獎活動不存在");
            }
            long now = System.currentTimeMillis();
            int userId = req.intParam("userId", -1);
            JSONObject o = item(ds, d, userId, now);
            List<Draws.Entry> winners = new ArrayList<Draws.Entry>();
            for (Draws.Entry e : ds.entries(d.id, -1)) {
                if (e.prizeId > 0) {
                    winners.add(e);
                }
            }
            winners.sort((a, b) -> a.level - b.level);
            JSONArray list = new JSONArray();
            for (Draws.Entry e : winners) {
                User w = req.state().user(e.userId);
                // LuckDetail hands the image to Picasso, which refuses an empty path: a user
                // without a picture gets the server's plain one.
                String image = w.image.isEmpty() ? BackendServer.BASE_URL + "/img/grey.png" : w.image;
                list.put(info(e).put("user", new JSONObject().put("image", image).put("phoneNumber", w.phone)));
            }
            o.put("luckDrawInfos", list);
            List<Draws.Entry> mine = ds.entries(d.id, userId);
            return BackendServer.ok().put("nowtime", now).put("luckDraw", o)
                    .put("luckDrawInfo", mine.isEmpty() ? JSONObject.NULL : info(mine.get(0)));
        });

        // The user centre's 抽獎 bubble: 0 ("new") while a draw not drawn yet was published after
        // the user last opened the entry (type 4 of addluckdrawrktime).
        s.on("GET", "/luckdraw/showornoluckicon", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1);
            }
            Draws ds = Draws.of(req.state());
            long now = System.currentTimeMillis();
            Long read = ds.readTimes.get(u.id + "|4");
            for (Draws.Draw d : ds.draws.values()) {
                if (ds.status(d, now) != 4 && (read == null || d.createTime > read)) {
                    return BackendServer.ok();
                }
            }
            return BackendServer.result(1);
        });

        s.on("PUT", "/luckdraw/addluckdrawrktime", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            Draws.of(req.state()).readTimes.put(u.id + "|" + req.intParam("type", 0), System.currentTimeMillis());
            return BackendServer.ok();
        });

        // LuckInviteFragment: a store receipt number gives one chance, once, at the running draw
        // that ends first. The screen shows msg on every answer.
        s.on("PUT", "/luckdrawqualification/storeadd", req -> {
            User u = req.userById();
            if (u == null) {
                return BackendServer.result(1, "用戶不存在");
            }
            Draws ds = Draws.of(req.state());
            String number = req.str("outOrderNo");
            long now = System.currentTimeMillis();
            if (!ds.receipts.contains(number)) {
                return BackendServer.result(1, "銷售單號不存在");
            }
            if (ds.usedNumbers.contains(number)) {
                return BackendServer.result(2, "該銷售單號已使用");
            }
            Draws.Chance c = ds.addChance(u.id, number, now);
            if (c == null) {
                return BackendServer.result(3, "暫無進行中的抽獎活動");
            }
            return BackendServer.result(0, "恭喜您獲得一次抽獎機會")
                    .put("luckDraws", new JSONArray().put(new JSONObject().put("id", c.drawId)));
        });

        // LuckDetail's 立即抽獎: spends the chance on its draw while the draw runs.
        s.on("PUT", "/luckdrawinfo/add", req -> {
            Draws ds = Draws.of(req.state());
            Draws.Chance c = ds.chance(req.intParam("qualificationId", -1));
            if (c == null || c.drawId != req.intParam("luckdrawId", -1)) {
                return BackendServer.result(1, "抽獎機會無效");
            }
            if (c.entryId != 0) {
                return BackendServer.result(2, "該抽獎機會已使用");
            }
            long now = System.currentTimeMillis();
            int status = ds.status(ds.draws.get(c.drawId), now);
            if (status != 3) {
                return BackendServer.result(3, status == 2 ? "本期抽獎暫未開始" : "本期抽獎已結束");
            }
            ds.join(c, now);
            return BackendServer.result(0, "參與成功");
        });

        // LuckReceiveNum: the claim code of the user's won entry, until it is claimed or its
        // claim time is over.
        s.on("GET", "/luckdrawinfo/detail", req -> {
            Draws ds = Draws.of(req.state());
            long now = System.currentTimeMillis();
            ds.settle(now);
            Draws.Entry e = ds.entry(req.intParam("id", -1));
            if (e == null || e.userId != req.intParam("userId", -1) || e.prizeId < 0) {
                return BackendServer.result(1, "領獎碼不存在");
            }
            Draws.Draw d = ds.draws.get(e.drawId);
            if (e.receiveFlag == 1) {
                return BackendServer.result(2, "獎品已領取");
            }
            if (now > d.lastObtainTime) {
                return BackendServer.result(3, "獎品已過期，無法領取");
            }
            JSONObject o = info(e).put("prizeName", ds.prize(d, e.prizeId).name).put("receiveCode", e.receiveCode)
                    .put("lastObtainTime", format(d.lastObtainTime, "yyyy-MM-dd HH:mm:ss"))
                    .put("luckDraw", new JSONObject().put("title", d.data.optString("title")).put("number", d.data.optString("number")));
            return BackendServer.ok().put("luckDrawInfo", o);
        });
    }
}
