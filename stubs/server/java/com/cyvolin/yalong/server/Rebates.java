package com.cyvolin.yalong.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The sharing part's state: its settings (backend/share.json) and each user's rebate share, the
 * one rebateId a user's shared discount card carries, with how often it was reported shared.
 * Kept in ShopState.ext, so a reset starts it afresh.
 */
public class Rebates {
    /** A user's rebate share. */
    public static class Share {
        public final int id;
        public final int userId;
        public int shares;

        Share(int id, int userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    final JSONObject rebate;
    final JSONObject invite;
    private final Map<Integer, Share> byUser = new LinkedHashMap<Integer, Share>();
    private int nextId = 1;

    Rebates() {
        try {
            JSONObject data = ShopState.readJson("share.json");
            rebate = data.getJSONObject("rebate");
            invite = data.getJSONObject("invite");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read backend/share.json", e);
        }
    }

    public static Rebates of(ShopState st) {
        return st.ext(Rebates.class, Rebates::new);
    }

    /** The user's rebate share, made on first ask. */
    public Share shareOf(User u) {
        Share s = byUser.get(u.id);
        if (s == null) {
            s = new Share(nextId++, u.id);
            byUser.put(u.id, s);
        }
        return s;
    }

    /** The user's rebate share, or null when none was made yet. */
    public Share find(User u) {
        return byUser.get(u.id);
    }
}
