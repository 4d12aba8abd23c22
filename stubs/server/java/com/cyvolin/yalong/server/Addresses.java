package com.cyvolin.yalong.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every user's delivery addresses (also the pickup persons of store orders). A user's first
 * address becomes the default; a new one marked default takes it over. Kept in ShopState.ext,
 * so a reset empties them.
 */
public class Addresses {
    public static class Address {
        public final int id;
        public final int userId;
        public String name, phone, province, city, county, detail, postcode;
        public boolean isDefault;

        Address(int id, int userId) {
            this.id = id;
            this.userId = userId;
        }

        /** As every address answer carries it (the fields of bean.AddressBean). */
        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("phone", phone)
                    .put("province", province).put("city", city).put("county", county)
                    .put("detail", detail).put("postcode", postcode == null ? "" : postcode)
                    .put("isDefault", isDefault ? 1 : 0);
        }
    }

    public final List<Address> list = new ArrayList<Address>();
    private int nextId = 1;

    public static Addresses of(ShopState st) {
        return st.ext(Addresses.class, Addresses::new);
    }

    /** The user's addresses, the default first, then newest first. */
    public List<Address> of(User u) {
        List<Address> mine = new ArrayList<Address>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Address a = list.get(i);
            if (a.userId == u.id) {
                mine.add(a.isDefault ? 0 : mine.size(), a);
            }
        }
        return mine;
    }

    public Address find(User u, int id) {
        for (Address a : list) {
            if (a.userId == u.id && a.id == id) {
                return a;
            }
        }
        return null;
    }

    public Address defaultOf(User u) {
        for (Address a : list) {
            if (a.userId == u.id && a.isDefault) {
                return a;
            }
        }
        return null;
    }

    public Address add(User u, String name, String phone, String province, String city, String county,
            String detail, boolean isDefault) {
        Address a = new Address(nextId++, u.id);
        a.name = name;
        a.phone = phone;
        a.province = province;
        a.city = city;
        a.county = county;
        a.detail = detail;
        Address old = defaultOf(u);
        if (old == null || isDefault) {
            if (old != null) {
                old.isDefault = false;
            }
            a.isDefault = true;
        }
        list.add(a);
        return a;
    }
}
