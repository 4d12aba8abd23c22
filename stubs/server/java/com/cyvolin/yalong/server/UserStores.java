package com.cyvolin.yalong.server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Every user's default pickup store. Kept in ShopState.ext, so a reset forgets them. */
public class UserStores {
    private final Map<Integer, Integer> defaults = new HashMap<Integer, Integer>();

    public static UserStores of(ShopState st) {
        return st.ext(UserStores.class, UserStores::new);
    }

    /** The id of u's default store, or 0 when u (or null) has none. */
    public int defaultStore(User u) {
        Integer id = u == null ? null : defaults.get(u.id);
        return id == null ? 0 : id;
    }

    public void setDefault(User u, int storeId) {
        defaults.put(u.id, storeId);
    }

    /** All stores as /address/userstorelist lists them: {id, name, ..., phone, isDefault} (1 for u's default). */
    public JSONArray list(ShopState st, User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : st.stores()) {
            list.put(ShopState.copy(s).put("isDefault", s.getInt("id") == defaultStore(u) ? 1 : 0));
        }
        return list;
    }
}
