package com.cyvolin.yalong.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The uploaded avatars and every user's real-name (ID card) records. Kept in ShopState.ext, so a
 * reset empties them.
 */
public class Profiles {
    /** One real-name record; a user with records has exactly one default. */
    public static class RealName {
        public final int id;
        public final int userId;
        public String realname;
        public String idcard;
        public boolean isDefault;

        RealName(int id, int userId) {
            this.id = id;
            this.userId = userId;
        }

        /** As /user/auth/default and /user/auth/list send it. */
        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("realname", realname).put("idcard", idcard)
                    .put("isDefault", isDefault ? 1 : 0);
        }
    }

    /** Uploaded avatars by file name (userId-n.png or .jpg). */
    public final Map<String, BackendServer.FileAnswer> avatars = new HashMap<String, BackendServer.FileAnswer>();
    public final List<RealName> realNames = new ArrayList<RealName>();
    private int nextId = 1;

    public static Profiles of(ShopState st) {
        return st.ext(Profiles.class, Profiles::new);
    }

    /** u's records in the order added. */
    public List<RealName> realNames(User u) {
        List<RealName> mine = new ArrayList<RealName>();
        for (RealName r : realNames) {
            if (r.userId == u.id) {
                mine.add(r);
            }
        }
        return mine;
    }

    /** u's record with this id, or null. */
    public RealName realName(User u, int id) {
        for (RealName r : realNames(u)) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** A new record of u; the first one is the default. */
    public RealName addRealName(User u) {
        RealName r = new RealName(nextId++, u.id);
        r.isDefault = realNames(u).isEmpty();
        realNames.add(r);
        return r;
    }

    /** Makes r its user's default. */
    public void makeDefault(RealName r) {
        for (RealName other : realNames) {
            if (other.userId == r.userId) {
                other.isDefault = other == r;
            }
        }
    }

    /** Removes r; when it was the default, the earliest remaining record becomes the default. */
    public void remove(RealName r) {
        realNames.remove(r);
        if (r.isDefault) {
            for (RealName other : realNames) {
                if (other.userId == r.userId) {
                    other.isDefault = true;
                    break;
                }
            }
        }
    }
}
