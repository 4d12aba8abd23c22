package com.cyvolin.yalong.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * One request to the backend replacement: its method, path, the {name} segments of the matched
 * pattern, the query parameters and the body. The app puts every parameter into the query (only
 * an uploaded image comes as a body), mostly unencoded, and sometimes sends a name twice (token),
 * so each name keeps all its values.
 */
public final class Request {
    private final String method;
    private final String path;
    private final String target;
    private final Map<String, List<String>> params;
    private final byte[] body;
    private Map<String, String> pathVars = Collections.emptyMap();
    private ShopState state;

    Request(String method, String target, byte[] body) {
        this.method = method;
        this.target = target;
        this.body = body;
        int q = target.indexOf('?');
        this.path = decode(q < 0 ? target : target.substring(0, q));
        this.params = parseQuery(q < 0 ? "" : target.substring(q + 1));
    }

    void bind(Map<String, String> pathVars, ShopState state) {
        this.pathVars = pathVars;
        this.state = state;
    }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    /** The request target as received (absolute form already cut to path and query). */
    public String target() {
        return target;
    }

    /** The request body as received (empty when none was sent). */
    public byte[] body() {
        return body;
    }

    /** The value of a {name} segment of the pattern this request matched, or null. */
    public String pathVar(String name) {
        return pathVars.get(name);
    }

    /** The first value of a parameter, or null when it is absent. */
    public String str(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Every value of a parameter in the order sent; empty when absent. */
    public List<String> all(String name) {
        List<String> values = params.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    /** The first value as an int; def when absent, empty or not a whole number. */
    public int intParam(String name, int def) {
        String value = str(name);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The first value as a double; def when absent, empty or not a number. */
    public double doubleParam(String name, double def) {
        String value = str(name);
        if (value == null) {
            return def;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * One page of items as the list screens ask for it: pageNo counts from 1, pageSize falls back
     * to defaultSize. Items may be JSONObjects or anything else a JSONArray holds.
     */
    public JSONArray page(List<?> items, int defaultSize) {
        int size = intParam("pageSize", defaultSize);
        if (size <= 0) {
            size = defaultSize;
        }
        int from = (Math.max(intParam("pageNo", 1), 1) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < items.size() && i < from + size; i++) {
            page.put(items.get(i));
        }
        return page;
    }

    public ShopState state() {
        return state;
    }

    /**
     * The user whose current token is one of the token values sent (some screens send token
     * twice), or null when none matches: the caller then answers 400, the app's "logged in
     * elsewhere or session expired".
     */
    public User user() {
        for (String token : all("token")) {
            User u = state.userByToken(token);
            if (u != null) {
                return u;
            }
        }
        return null;
    }

    /** The user named by the userId parameter, or null. */
    public User userById() {
        return state.user(intParam("userId", -1));
    }

    private static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = map.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                map.put(name, values);
            }
            values.add(value);
        }
        return map;
    }

    /**
     * Lenient decoding: the target arrives as ISO-8859-1 text, one char per byte, holding raw
     * UTF-8 bytes, spaces and, now and then, %XX escapes. Only a % followed by two hex digits
     * is an escape; '+' stays '+'. The bytes are then read as UTF-8.
     */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else {
                out.write((byte) c);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
