package com.cyvolin.yalong.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state of the backend replacement. BackendServer.reset() builds a new one from the data
 * files in stubs/server/resources/backend/ (read from the class path), so every test starts the
 * same. Other parts keep their own state in classes reached through ext(), which start afresh
 * with each ShopState.
 */
public class ShopState {
    final JSONObject systemSet;
    final JSONObject tuikuanSet;
    final JSONObject home;
    final JSONObject appinfo;
    final List<String> keywords = new ArrayList<String>();
    final JSONArray categories;
    final Map<Integer, JSONObject> brands = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> goods = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> stores = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> promotions = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, User> tokens = new HashMap<String, User>();
    /** SMS codes by phone + "|" + type. */
    final Map<String, String> smsCodes = new HashMap<String, String>();
    final long loadedAt = System.currentTimeMillis();
    int nextUserId = 10001;
    private final Map<Class<?>, Object> extensions = new HashMap<Class<?>, Object>();
    private final SecureRandom random = new SecureRandom();

    ShopState() throws JSONException, IOException {
        JSONObject shop = readJson("shop.json");
        systemSet = shop.getJSONObject("systemSet");
        tuikuanSet = shop.getJSONObject("tuikuanSet");
        appinfo = shop.getJSONObject("appinfo");
        home = shop.getJSONObject("home");
        JSONArray words = shop.getJSONArray("keywords");
        for (int i = 0; i < words.length(); i++) {
            keywords.add(words.getString(i));
        }
        categories = shop.getJSONArray("categories");
        putAllById(shop.getJSONArray("brands"), brands);
        putAllById(shop.getJSONArray("stores"), stores);
        putAllById(shop.getJSONArray("promotions"), promotions);

        JSONObject countries = shop.getJSONObject("countries");
        JSONObject defaults = shop.getJSONObject("goodsDefaults");
        JSONArray list = shop.getJSONArray("goods");
        for (int i = 0; i < list.length(); i++) {
            JSONObject g = list.getJSONObject(i);
            for (Iterator<String> keys = defaults.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!g.has(key)) {
                    g.put(key, copyValue(defaults.get(key)));
                }
            }
            JSONObject brand = brands.get(g.getInt("brandId"));
            g.put("brand", new JSONObject().put("id", brand.getInt("id")).put("name", brand.getString("name")));
            if (!g.has("brandStory")) {
                g.put("brandStory", brand.optString("story"));
            }
            g.put("country", copy(countries.getJSONObject(g.getString("countryCode"))));
            JSONArray tags = new JSONArray();
            JSONArray ids = g.getJSONArray("promotionIds");
            for (int j = 0; j < ids.length(); j++) {
                JSONObject p = promotions.get(ids.getInt(j));
                tags.put(new JSONObject().put("id", p.getInt("id")).put("tagName", p.getString("tagName"))
                        .put("saleTagName", p.getString("saleTagName")));
            }
            g.put("promotionTags", tags);
            JSONObject sf = g.getJSONObject("salesFeatures");
            sf.put("beginTime", time(sf.opt("beginTime"), loadedAt));
            sf.put("endTime", time(sf.opt("endTime"), loadedAt));
            goods.put(g.getInt("id"), g);
        }

        JSONArray seeded = shop.getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject o = seeded.getJSONObject(i);
            User u = new User(o.getInt("id"));
            u.phone = o.has("phone") ? o.getString("phone") : null;
            u.password = o.has("password") ? o.getString("password").toLowerCase() : null;
            u.nickname = o.optString("nickname", u.phone);
            u.image = o.optString("image", "");
            u.gender = o.optInt("gender", 2);
            u.qqOpenid = o.has("qqOpenid") ? o.getString("qqOpenid") : null;
            u.frozen = o.optBoolean("frozen");
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
        }
    }

    // ---- data files ------------------------------------------------------------------------

    /** Reads backend/<name> from the class path as a JSON object. */
    public static JSONObject readJson(String name) throws IOException, JSONException {
        InputStream in = ShopState.class.getClassLoader().getResourceAsStream("backend/" + name);
        if (in == null) {
            throw new IOException("backend/" + name + " is not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    private static final Pattern RELATIVE_TIME = Pattern.compile("now(?:([+-])(\\d+)([smhd]))?");

    /**
     * A time in a data file: a number is epoch milliseconds; "now", "now+2h", "now-30m" (units
     * s, m, h, d) count from the given moment (the reset). Anything else is 0.
     */
    public static long time(Object value, long now) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Matcher m = RELATIVE_TIME.matcher(String.valueOf(value).trim());
        if (!m.matches()) {
            return 0;
        }
        if (m.group(1) == null) {
            return now;
        }
        long amount = Long.parseLong(m.group(2));
        long unit = m.group(3).equals("s") ? 1000L : m.group(3).equals("m") ? 60000L
                : m.group(3).equals("h") ? 3600000L : 86400000L;
        return now + (m.group(1).equals("+") ? 1 : -1) * amount * unit;
    }

    /** A deep copy, for answers that add or change keys of a stored object. */
    public static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copyValue(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            return copy((JSONObject) v);
        }
        if (v instanceof JSONArray) {
            return new JSONArray(v.toString());
        }
        return v;
    }

    private static void putAllById(JSONArray list, Map<Integer, JSONObject> map) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            map.put(o.getInt("id"), o);
        }
    }

    // ---- shop data -------------------------------------------------------------------------

    /** The moment this state was loaded; relative times of the data files count from it. */
    public long loadedAt() {
        return loadedAt;
    }

    public JSONObject systemSet() {
        return systemSet;
    }

    public JSONObject tuikuanSet() {
        return tuikuanSet;
    }

    public JSONObject home() {
        return home;
    }

    public JSONObject appinfo() {
        return appinfo;
    }

    public List<String> keywords() {
        return keywords;
    }

    /** The first-level categories ({id, name, children:[{id, name}]}) in data-file order. */
    public JSONArray categories() {
        return categories;
    }

    /** The stored goods object (all G and detail keys), or null. Changes to it are kept. */
    public JSONObject goods(int id) {
        return goods.get(id);
    }

    /** The price of goods g for a ship way: priceOverseaVAT for 3 (direct mail), else priceApp (store pickup). */
    public static double price(JSONObject g, int shipWay) {
        return g.optDouble(shipWay == 3 ? "priceOverseaVAT" : "priceApp");
    }

    /** Every goods object in data-file order, the dropped ones (dropFlag 1) included. */
    public Collection<JSONObject> goodsList() {
        return goods.values();
    }

    public JSONObject brand(int id) {
        return brands.get(id);
    }

    public Collection<JSONObject> brands() {
        return brands.values();
    }

    /** A pickup store {id, name, province, city, county, detail, phone}, or null. */
    public JSONObject store(int id) {
        return stores.get(id);
    }

    public Collection<JSONObject> stores() {
        return stores.values();
    }

    /** A promotion {id, saleAlias, tagName, saleTagName, saleNumber, discount1, giftIds?}, or null. */
    public JSONObject promotion(int id) {
        return promotions.get(id);
    }

    // ---- users -----------------------------------------------------------------------------

    public User user(int id) {
        return users.get(id);
    }

    public Collection<User> users() {
        return users.values();
    }

    public User userByPhone(String phone) {
        for (User u : users.values()) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    public User userByQq(String openid) {
        for (User u : users.values()) {
            if (openid != null && openid.equals(u.qqOpenid)) {
                return u;
            }
        }
        return null;
    }

    /** The user whose current token this is, or null. */
    public User userByToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public User newUser() {
        User u = new User(nextUserId++);
        users.put(u.id, u);
        return u;
    }

    public void removeUser(User u) {
        users.remove(u.id);
        if (u.token != null) {
            tokens.remove(u.token);
        }
    }

    /** Starts a new session: a fresh token replaces the user's earlier one, which then gets 400. */
    public String login(User u) {
        if (u.token != null) {
            tokens.remove(u.token);
        }
        u.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, u);
        return u.token;
    }

    // ---- SMS codes -------------------------------------------------------------------------

    /** Makes and keeps a new 4-digit code for this phone and type, replacing an earlier one. */
    public String newCode(String phone, String type) {
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone + "|" + type, code);
        return code;
    }

    /** The code last sent to this phone for this type and not used yet, or null. */
    public String lastCode(String phone, String type) {
        return smsCodes.get(phone + "|" + type);
    }

    /** Whether code is the one kept for this phone and type; a matching code is used up. */
    public boolean takeCode(String phone, String type, String code) {
        String key = phone + "|" + type;
        if (code != null && code.equals(smsCodes.get(key))) {
            smsCodes.remove(key);
            return true;
        }
        return false;
    }

    // ---- state of other parts --------------------------------------------------------------

    /**
     * The state object of another part of the server (carts, orders, ...), made with make on
     * first use and dropped with this ShopState at the next reset.
     */
    public <T> T ext(Class<T> type, Supplier<T> make) {
        Object o = extensions.get(type);
        if (o == null) {
            o = make.get();
            extensions.put(type, o);
        }
        return type.cast(o);
    }
}
