package com.cyvolin.yalong.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The message centre: official messages (those of backend/messages.json go to every user),
 * store-pickup notices and logistics / after-sale messages, each read or unread per user. Kept in
 * ShopState.ext, so a reset starts it afresh from the data file. Other parts post with post().
 */
public class Messages {
    public static final String OFFICIAL = "official";
    public static final String PICKUP = "pickup";
    public static final String LOGISTICS = "logistics";

    /** Keys of a body sent as text ("" when absent; imgpath then the grey placeholder), by kind. */
    private static String[] textKeys(String kind) {
        return kind.equals(OFFICIAL) ? new String[] {"title", "content", "image"}
                : kind.equals(PICKUP) ? new String[] {"note", "payWay", "refundMoney", "remark", "imgpath", "outOrderNo", "title", "validPeried"}
                : new String[] {"note", "refundMoney", "remark", "imgpath", "title", "carrier", "waybillNo"};
    }

    public static class Msg {
        public final int id;
        /** The addressee; 0 for an official message of the data file, which every user gets. */
        public final int userId;
        public final String kind;
        public final JSONObject body;
        public final long time;
        final Set<Integer> readBy = new HashSet<Integer>();

        Msg(int id, int userId, String kind, JSONObject body, long time) {
            this.id = id;
            this.userId = userId;
            this.kind = kind;
            this.body = body;
            this.time = time;
        }

        /** The body with every key of its kind, its id and its time (noteTime, or time for official). */
        public JSONObject toJson() throws Exception {
            JSONObject o = ShopState.copy(body).put("id", id)
                    .put(kind.equals(OFFICIAL) ? "time" : "noteTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)));
            for (String key : textKeys(kind)) {
                o.put(key, o.optString(key));
            }
            if (!kind.equals(OFFICIAL)) {
                for (String key : new String[] {"status", "dealType", "orderId"}) {
                    o.put(key, o.optInt(key));
                }
                // the rows load it with Picasso, which refuses an empty path
                if (o.getString("imgpath").isEmpty()) {
                    o.put("imgpath", BackendServer.BASE_URL + "/img/grey.png");
                }
            }
            return o;
        }
    }

    public final List<Msg> messages = new ArrayList<Msg>();
    /** What users sent through OpinionFeedback: {userId, content, time}. */
    public final List<JSONObject> feedback = new ArrayList<JSONObject>();
    private int nextId = 1;

    Messages(ShopState st) {
        try {
            JSONArray list = ShopState.readJson("messages.json").getJSONArray("official");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                long time = ShopState.time(o.remove("time"), st.loadedAt());
                messages.add(new Msg(nextId++, 0, OFFICIAL, o, time));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read backend/messages.json", e);
        }
    }

    public static Messages of(ShopState st) {
        return st.ext(Messages.class, () -> new Messages(st));
    }

    /**
     * Posts an unread message of kind to u. Body keys: official {title, content, image (the head
     * picture of its goods page), goodsIds}; pickup, as /msg/ownDeliveryMsg sends them {status (1 and
     * 2 pickup notices, 8 pickup store changed: remark names the store), note, payWay, outOrderNo,
     * orderId, title, imgpath, validPeried, refundMoney, dealType, remark}; logistics, as
     * LogisticAdapter reads them {status (1-2 shipped, 3-4 refunded order, 5-7 after-sale), note,
     * orderId, title, imgpath, carrier, waybillNo, refundMoney, dealType, remark}.
     */
    public Msg post(User u, String kind, JSONObject body) {
        Msg m = new Msg(nextId++, u.id, kind, body, System.currentTimeMillis());
        messages.add(m);
        return m;
    }

    /** u's messages of kind, newest first. */
    public List<Msg> of(User u, String kind) {
        List<Msg> list = new ArrayList<Msg>();
        for (Msg m : messages) {
            if ((m.userId == 0 || m.userId == u.id) && m.kind.equals(kind)) {
                list.add(0, m);
            }
        }
        return list;
    }

    /** How many of u's messages of kind (every kind when null) are unread. */
    public int unread(User u, String kind) {
        int n = 0;
        for (Msg m : messages) {
            if ((m.userId == 0 || m.userId == u.id) && (kind == null || m.kind.equals(kind)) && !m.readBy.contains(u.id)) {
                n++;
            }
        }
        return n;
    }

    public void read(User u, List<Msg> list) {
        for (Msg m : list) {
            m.readBy.add(u.id);
        }
    }

    public Msg byId(int id) {
        for (Msg m : messages) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }
}
