package com.cyvolin.yalong.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The coupons area: coupon templates (backend/coupons.json), the coupons each user claimed or
 * got by a code, rebate points (返利值, User.rebateValue with its records) and discount cards
 * (優惠卡). Kept in ShopState.ext, so a reset starts it afresh from the data file.
 *
 * A template: id, name, type (0 whole shop, 1 brand, 2 category, 3 one goods; targetId names the
 * brand, second-level category or goods), pointer (0 any way, 1 store pickup = shipWay 2, 2 direct
 * mail = shipWay 3), money, condition (the amount the coupon's goods must reach; 0 none),
 * description, validTime and invalidTime (data-file times), claimable (1: offered in the claim
 * lists), total (how many users can claim it; 0 unlimited), code (optional exchange code).
 */
public class Coupons {
    /** A coupon a user holds: one per user and template. */
    public static class Coupon {
        public final int id;
        public final int userId;
        public final JSONObject template;
        public boolean used;

        Coupon(int id, int userId, JSONObject template) {
            this.id = id;
            this.userId = userId;
            this.template = template;
        }

        public double money() {
            return template.optDouble("money");
        }

        public boolean expired(long now) {
            return template.optLong("invalidTime") < now;
        }

        /** The coupon as the app's CouponBean reads it; flag 0 usable, 1 used, 2 expired. */
        public JSONObject toJson() throws Exception {
            return shown(template).put("id", id).put("coupon_id", template.getInt("id"))
                    .put("flag", used ? 1 : expired(System.currentTimeMillis()) ? 2 : 0);
        }
    }

    /** A change of a user's rebate value. */
    public static class Rebate {
        public final int userId;
        public final double value;
        public final String content;
        public final long time;

        Rebate(int userId, double value, String content, long time) {
            this.userId = userId;
            this.value = value;
            this.content = content;
            this.time = time;
        }
    }

    /** A discount card: savePercent off the goods total of one store-pickup order until it ends. */
    public static class Card {
        public final int id;
        public final int userId;
        public final double savePercent;
        public final String content;
        public final long from;
        public final long until;
        public boolean used;

        Card(int id, int userId, double savePercent, String content, long from, long until) {
            this.id = id;
            this.userId = userId;
            this.savePercent = savePercent;
            this.content = content;
            this.from = from;
            this.until = until;
        }

        /** As the app's CouponCardBean reads it. */
        public JSONObject toJson() throws Exception {
            return new JSONObject().put("id", id).put("savePercent", savePercent).put("content", content)
                    .put("validTime", day(from) + "至" + day(until)).put("isUsed", used);
        }
    }

    public final Map<Integer, JSONObject> templates = new LinkedHashMap<Integer, JSONObject>();
    public final List<Coupon> coupons = new ArrayList<Coupon>();
    public final List<Rebate> rebates = new ArrayList<Rebate>();
    public final List<Card> cards = new ArrayList<Card>();
    private int nextId = 1;

    Coupons(ShopState st) {
        try {
            JSONArray list = ShopState.readJson("coupons.json").getJSONArray("coupons");
            for (int i = 0; i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                t.put("validTime", ShopState.time(t.opt("validTime"), st.loadedAt()));
                t.put("invalidTime", ShopState.time(t.opt("invalidTime"), st.loadedAt()));
                templates.put(t.getInt("id"), t);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read backend/coupons.json", e);
        }
    }

    public static Coupons of(ShopState st) {
        return st.ext(Coupons.class, () -> new Coupons(st));
    }

    static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    /** A template as the app shows it: the CouponBean keys, times as dates. */
    static JSONObject shown(JSONObject t) throws Exception {
        return new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name"))
                .put("type", t.getInt("type")).put("pointer", t.optInt("pointer"))
                .put("money", t.getString("money")).put("condition", t.getString("condition"))
                .put("description", t.getString("description"))
                .put("validTime", day(t.getLong("validTime"))).put("invalidTime", day(t.getLong("invalidTime")));
    }

    public List<Coupon> of(User u) {
        List<Coupon> mine = new ArrayList<Coupon>();
        for (Coupon c : coupons) {
            if (c.userId == u.id) {
                mine.add(c);
            }
        }
        return mine;
    }

    public Coupon find(User u, int templateId) {
        for (Coupon c : of(u)) {
            if (c.template.optInt("id") == templateId) {
                return c;
            }
        }
        return null;
    }

    /** Whether template t is for goods g (type 0 for all goods). */
    public static boolean applies(JSONObject t, JSONObject g) {
        int target = t.optInt("targetId");
        switch (t.optInt("type")) {
            case 1:
                return g.optInt("brandId") == target;
            case 2:
                return g.optInt("typeId") == target;
            case 3:
                return g.optInt("id") == target;
            default:
                return true;
        }
    }

    /** The claimable templates still running, those for goods g only when g is not null. */
    public List<JSONObject> offered(JSONObject g) {
        long now = System.currentTimeMillis();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject t : templates.values()) {
            if (t.optInt("claimable") == 1 && t.optLong("validTime") <= now && t.optLong("invalidTime") >= now
                    && (g == null || applies(t, g))) {
                list.add(t);
            }
        }
        return list;
    }

    /** Gives u the coupon of template t: 0 done, 2 already held, 3 none left. */
    public int give(User u, JSONObject t) {
        if (find(u, t.optInt("id")) != null) {
            return 2;
        }
        int claimed = 0;
        for (Coupon c : coupons) {
            if (c.template == t) {
                claimed++;
            }
        }
        if (t.optInt("total") > 0 && claimed >= t.optInt("total")) {
            return 3;
        }
        coupons.add(new Coupon(nextId++, u.id, t));
        return 0;
    }

    /**
     * The coupons u can use on an order of this ship way (2 store pickup, 3 direct mail), given the
     * amount of each goods id in it: unused, running, of this way, and their goods reaching the
     * condition. Largest money first.
     */
    public List<Coupon> usable(ShopState st, User u, int shipWay, Map<Integer, Double> amounts) {
        long now = System.currentTimeMillis();
        List<Coupon> list = new ArrayList<Coupon>();
        for (Coupon c : of(u)) {
            int pointer = c.template.optInt("pointer");
            if (c.used || c.expired(now) || c.template.optLong("validTime") > now
                    || (pointer != 0 && pointer + 1 != shipWay)) {
                continue;
            }
            double amount = 0;
            boolean any = false;
            for (Map.Entry<Integer, Double> e : amounts.entrySet()) {
                JSONObject g = st.goods(e.getKey());
                if (g != null && applies(c.template, g)) {
                    amount += e.getValue();
                    any = true;
                }
            }
            if (any && amount >= c.template.optDouble("condition")) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Double.compare(b.money(), a.money()));
        return list;
    }

    /** Marks u's coupon couponId used; null when u holds no such unused coupon. */
    public Coupon markUsed(User u, int couponId) {
        for (Coupon c : of(u)) {
            if (c.id == couponId && !c.used) {
                c.used = true;
                return c;
            }
        }
        return null;
    }

    /** Adds value (negative to spend) to u's rebate value and records why. */
    public void addRebate(User u, double value, String content) {
        u.rebateValue = Math.round((u.rebateValue + value) * 100) / 100.0;
        rebates.add(new Rebate(u.id, value, content, System.currentTimeMillis()));
    }

    /** Opens a discount card for u, valid for days; UserFragment tells the user once (newRebateCard). */
    public Card openCard(User u, double savePercent, String content, int days) {
        long now = System.currentTimeMillis();
        Card c = new Card(nextId++, u.id, savePercent, content, now, now + days * 86400000L);
        cards.add(c);
        u.newRebateCard++;
        return c;
    }

    public List<Card> cardsOf(User u) {
        List<Card> mine = new ArrayList<Card>();
        for (Card c : cards) {
            if (c.userId == u.id) {
                mine.add(c);
            }
        }
        return mine;
    }
}
