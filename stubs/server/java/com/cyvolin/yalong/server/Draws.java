package com.cyvolin.yalong.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lucky draws (starting data backend/luck.json), the users' chances to join them and their
 * entries. A draw whose end time has passed is drawn at the next look (settle): its prizes go to
 * entries picked at random, at most one prize per user. Kept in ShopState.ext, so a reset starts
 * afresh.
 */
public class Draws {
    public static class Prize {
        public final int id;
        public final int level;
        public final String name;
        public final int count;

        Prize(int id, int level, String name, int count) {
            this.id = id;
            this.level = level;
            this.name = name;
            this.count = count;
        }
    }

    public static class Draw {
        public final int id;
        public final JSONObject data;
        public final List<Prize> prizes = new ArrayList<Prize>();
        /** When the draw was published: a newer one shows the "new" bubble. */
        public long createTime;
        public long startTime;
        public long endTime;
        /** Prizes must be claimed before this. */
        public long lastObtainTime;
        public boolean drawn;

        Draw(JSONObject data, long now) throws JSONException {
            this.id = data.getInt("id");
            this.data = data;
            createTime = ShopState.time(data.opt("createTime"), now);
            startTime = ShopState.time(data.opt("startTime"), now);
            endTime = ShopState.time(data.opt("endTime"), now);
            lastObtainTime = ShopState.time(data.opt("lastObtainTime"), now);
        }
    }

    /** A chance to join one draw, given for a store receipt or an app order number. */
    public static class Chance {
        public final int id;
        public final int userId;
        public final int drawId;
        public final String outOrderNo;
        /** The entry it was spent on, 0 while unused. */
        public int entryId;

        Chance(int id, int userId, int drawId, String outOrderNo) {
            this.id = id;
            this.userId = userId;
            this.drawId = drawId;
            this.outOrderNo = outOrderNo;
        }
    }

    /** One joining of a draw; after the draw, a winning entry has its prize and claim code. */
    public static class Entry {
        public final int id;
        public final int drawId;
        public final int userId;
        public final long time;
        /** -1 for no prize. */
        public int prizeId = -1;
        public int level;
        public String receiveCode;
        /** 1 once the prize was handed over. */
        public int receiveFlag;

        Entry(int id, int drawId, int userId, long time) {
            this.id = id;
            this.drawId = drawId;
            this.userId = userId;
            this.time = time;
        }
    }

    public final Map<Integer, Draw> draws = new LinkedHashMap<Integer, Draw>();
    public final List<Chance> chances = new ArrayList<Chance>();
    public final List<Entry> entries = new ArrayList<Entry>();
    /** The store receipt numbers the shops' tills issued. */
    public final Set<String> receipts = new HashSet<String>();
    /** Receipt and order numbers that already gave a chance. */
    public final Set<String> usedNumbers = new HashSet<String>();
    /** When each user last opened an entry of the user centre, by userId + "|" + type (4 draws). */
    public final Map<String, Long> readTimes = new HashMap<String, Long>();
    private final SecureRandom random = new SecureRandom();
    private int nextChanceId = 1;
    private int nextEntryId = 1;

    Draws(ShopState st) {
        try {
            JSONObject luck = ShopState.readJson("luck.json");
            JSONArray list = luck.getJSONArray("draws");
            for (int i = 0; i < list.length(); i++) {
                Draw d = new Draw(list.getJSONObject(i), st.loadedAt());
                JSONArray prizes = d.data.getJSONArray("prizes");
                for (int j = 0; j < prizes.length(); j++) {
                    JSONObject p = prizes.getJSONObject(j);
                    d.prizes.add(new Prize(p.getInt("id"), p.getInt("level"), p.getString("name"), p.getInt("count")));
                }
                draws.put(d.id, d);
            }
            JSONArray numbers = luck.getJSONArray("receipts");
            for (int i = 0; i < numbers.length(); i++) {
                receipts.add(numbers.getString(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read backend/luck.json", e);
        }
    }

    public static Draws of(ShopState st) {
        return st.ext(Draws.class, () -> new Draws(st));
    }

    /** 2 not started, 3 running, 4 drawn (as the app reads status). */
    public int status(Draw d, long now) {
        settle(now);
        return d.drawn ? 4 : now < d.startTime ? 2 : 3;
    }

    /** Draws every draw whose end time has passed and that was not drawn yet. */
    public void settle(long now) {
        for (Draw d : draws.values()) {
            if (!d.drawn && now >= d.endTime) {
                d.drawn = true;
                List<Entry> pool = entries(d.id, -1);
                Collections.shuffle(pool, random);
                Set<Integer> winners = new HashSet<Integer>();
                List<Prize> prizes = new ArrayList<Prize>(d.prizes);
                prizes.sort((a, b) -> a.level - b.level);
                int next = 0;
                for (Prize p : prizes) {
                    for (int k = 0; k < p.count; k++) {
                        while (next < pool.size() && winners.contains(pool.get(next).userId)) {
                            next++;
                        }
                        if (next == pool.size()) {
                            break;
                        }
                        Entry e = pool.get(next++);
                        winners.add(e.userId);
                        e.prizeId = p.id;
                        e.level = p.level;
                        e.receiveCode = String.format("%08d", random.nextInt(100000000));
                    }
                }
            }
        }
    }

    /** The running draw that ends first, or null when none runs. */
    public Draw running(long now) {
        Draw first = null;
        for (Draw d : draws.values()) {
            if (status(d, now) == 3 && (first == null || d.endTime < first.endTime)) {
                first = d;
            }
        }
        return first;
    }

    /**
     * Gives userId one chance at the running draw that ends first, for a receipt or order number
     * that gave none yet. Null when the number was used or no draw runs.
     */
    public Chance addChance(int userId, String outOrderNo, long now) {
        Draw d = running(now);
        if (d == null || usedNumbers.contains(outOrderNo)) {
            return null;
        }
        usedNumbers.add(outOrderNo);
        Chance c = new Chance(nextChanceId++, userId, d.id, outOrderNo);
        chances.add(c);
        return c;
    }

    public Chance chance(int id) {
        for (Chance c : chances) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** The user's unused chances for a draw. */
    public List<Chance> chancesLeft(int userId, int drawId) {
        List<Chance> list = new ArrayList<Chance>();
        for (Chance c : chances) {
            if (c.userId == userId && c.drawId == drawId && c.entryId == 0) {
                list.add(c);
            }
        }
        return list;
    }

    /** Spends an unused chance on its draw, which must be running. */
    public Entry join(Chance c, long now) {
        Entry e = new Entry(nextEntryId++, c.drawId, c.userId, now);
        entries.add(e);
        c.entryId = e.id;
        return e;
    }

    public Entry entry(int id) {
        for (Entry e : entries) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** The entries of a draw, of one user (userId -1: of all), the winning ones first. */
    public List<Entry> entries(int drawId, int userId) {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry e : entries) {
            if (e.drawId == drawId && (userId < 0 || e.userId == userId)) {
                list.add(e);
            }
        }
        list.sort((a, b) -> Boolean.compare(b.prizeId > 0, a.prizeId > 0));
        return list;
    }

    public Prize prize(Draw d, int prizeId) {
        for (Prize p : d.prizes) {
            if (p.id == prizeId) {
                return p;
            }
        }
        return null;
    }
}
