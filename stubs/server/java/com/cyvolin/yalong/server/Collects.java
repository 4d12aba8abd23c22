package com.cyvolin.yalong.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Every user's favourites and footprints (products viewed), newest last. Kept in ShopState.ext,
 * so a reset empties them.
 */
public class Collects {
    /** A favourite or a footprint: a goods id with the time it was added. */
    public static class Entry {
        public final int id;
        public final int userId;
        public final int goodsId;
        public long time;

        Entry(int id, int userId, int goodsId, long time) {
            this.id = id;
            this.userId = userId;
            this.goodsId = goodsId;
            this.time = time;
        }
    }

    public final List<Entry> favourites = new ArrayList<Entry>();
    public final List<Entry> footprints = new ArrayList<Entry>();
    private int nextId = 1;

    public static Collects of(ShopState st) {
        return st.ext(Collects.class, Collects::new);
    }

    public static List<Entry> of(List<Entry> list, User u) {
        List<Entry> mine = new ArrayList<Entry>();
        for (Entry e : list) {
            if (e.userId == u.id) {
                mine.add(e);
            }
        }
        return mine;
    }

    public static Entry find(List<Entry> list, User u, int goodsId) {
        for (Entry e : list) {
            if (e.userId == u.id && e.goodsId == goodsId) {
                return e;
            }
        }
        return null;
    }

    /** Adds goodsId to list (or moves it to now when there), returning the entry. */
    public Entry put(List<Entry> list, User u, int goodsId) {
        Entry e = find(list, u, goodsId);
        if (e == null) {
            e = new Entry(nextId++, u.id, goodsId, System.currentTimeMillis());
            list.add(e);
        } else {
            list.remove(e);
            e.time = System.currentTimeMillis();
            list.add(e);
        }
        return e;
    }
}
