/*
 * Registers the address routes on BackendServer. Lookups by userId answer result 0 with a null
 * address when the user or address is not found. List and add need req.user() and otherwise return
 * OrderApi.relogin(), and add answers result 1 if any of its six fields is blank. The pickers walk
 * the provinces of address.json, numbering entries from 1 by position, and keep cities or counties
 * only under the matching provinceCode or cityCode.
 */
package com.cyvolin.yalong.server;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delivery addresses (the confirm screens, AddressAdministration, AddNewAddress, the destination
 * city of product detail) and the regions of the address pickers (backend/address.json).
 */
final class AddressApi {
    private AddressApi() {
    }

    static void register(BackendServer s) {
        // Read by screens that send userId (some without a token) and handle only result 0.
        s.on("GET", "/address/default", req -> {
            User u = req.userById();
            Addresses.Address a = u == null ? null : Addresses.of(req.state()).defaultOf(u);
            return BackendServer.ok().put("address", a == null ? JSONObject.NULL : a.toJson());
        });

        // An address that is not (or no longer) the user's answers null, as no address.
        s.on("GET", "/address/{id}", req -> {
            User u = req.userById();
            Addresses.Address a = null;
            try {
                a = u == null ? null : Addresses.of(req.state()).find(u, Integer.parseInt(req.pathVar("id")));
            } catch (NumberFormatException e) {
                // not an address id
            }
            return BackendServer.ok().put("address", a == null ? JSONObject.NULL : a.toJson());
        });

        s.on("GET", "/address/list", req -> {
            User u = req.user();
            if (u == null) {
                return OrderApi.relogin();
            }
            JSONArray list = new JSONArray();
            for (Addresses.Address a : Addresses.of(req.state()).of(u)) {
                list.put(a.toJson());
            }
            return BackendServer.ok().put("addressList", list);
        });

        s.on("PUT", "/address/add", req -> {
            User u = req.user();
            if (u == null) {
                return OrderApi.relogin();
            }
            String[] fields = {"name", "phone", "province", "city", "county", "detail"};
            for (String f : fields) {
                if (req.str(f) == null || req.str(f).trim().isEmpty()) {
                    return BackendServer.result(1, "請填寫完整的收貨地址");
                }
            }
            Addresses.Address a = Addresses.of(req.state()).add(u, req.str("name").trim(), req.str("phone").trim(),
                    req.str("province"), req.str("city"), req.str("county"), req.str("detail").trim(),
                    req.intParam("isDefault", 0) == 1);
            return BackendServer.ok().put("address", a.toJson());
        });

        // The region pickers: provinces, the cities of one, the counties of one city.
        s.on("GET", "/address/province", req -> {
            JSONArray list = new JSONArray();
            JSONArray provinces = regions();
            for (int i = 0; i < provinces.length(); i++) {
                JSONObject p = provinces.getJSONObject(i);
                list.put(new JSONObject().put("id", i + 1).put("province", p.getString("name"))
                        .put("code", p.getString("code")));
            }
            return BackendServer.ok().put("provinceList", list);
        });

        s.on("GET", "/address/city", req -> {
            JSONArray list = new JSONArray();
            JSONArray provinces = regions();
            for (int i = 0; i < provinces.length(); i++) {
                JSONObject p = provinces.getJSONObject(i);
                JSONArray cities = p.getJSONArray("cities");
                for (int j = 0; j < cities.length() && p.getString("code").equals(req.str("provinceCode")); j++) {
                    JSONObject c = cities.getJSONObject(j);
                    list.put(new JSONObject().put("id", j + 1).put("name", c.getString("name"))
                            .put("code", c.getString("code")).put("province_code", p.getString("code")));
                }
            }
            return BackendServer.ok().put("cityList", list);
        });

        s.on("GET", "/address/county", req -> {
            JSONArray list = new JSONArray();
            JSONArray provinces = regions();
            for (int i = 0; i < provinces.length(); i++) {
                JSONArray cities = provinces.getJSONObject(i).getJSONArray("cities");
                for (int j = 0; j < cities.length(); j++) {
                    JSONObject c = cities.getJSONObject(j);
                    JSONArray counties = c.getJSONArray("counties");
                    for (int k = 0; k < counties.length() && c.getString("code").equals(req.str("cityCode")); k++) {
                        list.put(new JSONObject().put("id", k + 1).put("name", counties.getJSONArray(k).getString(1))
                                .put("code", counties.getJSONArray(k).getString(0)).put("city_code", c.getString("code")));
                    }
                }
            }
            return BackendServer.ok().put("countyList", list);
        });
    }

    private static JSONArray regions() throws Exception {
        return ShopState.readJson("address.json").getJSONArray("provinces");
    }
}
