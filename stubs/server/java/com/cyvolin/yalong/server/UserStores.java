package com.cyvolin.yalong.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Each user's default pickup store (a store id of ShopState.stores()); none until the user sets
 * one. Kept in ShopState.ext, so a reset forgets them.
 */
public class UserStores {
    private final Map<Integer, Integer> byUser = new HashMap<Integer, Integer>();

    public static UserStores of(ShopState st) {
        return st.ext(UserStores.class, UserStores::new);
    }

    /** The user's default store id, 0 for none. */
    public int defaultOf(User u) {
        return u == null || !byUser.containsKey(u.id) ? 0 : byUser.get(u.id);
    }

    public void set(User u, int storeId) {
        byUser.put(u.id, storeId);
    }
}
