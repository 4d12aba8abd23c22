package com.cyvolin.yalong.server;

import java.util.ArrayList;
import java.util.List;

/** Every user's cart: one line per goods and delivery way. Kept in ShopState.ext, so a reset empties it. */
public class Carts {
    /** One cart row; shipWay 2 is store pickup, 3 direct mail. */
    public static class Line {
        public final int id;
        public final int userId;
        public final int goodsId;
        public int quantity;
        public int shipWay;
        public int promotionId;
        public boolean checked;

        Line(int id, int userId, int goodsId, int shipWay) {
            this.id = id;
            this.userId = userId;
            this.goodsId = goodsId;
            this.shipWay = shipWay;
        }
    }

    public final List<Line> lines = new ArrayList<Line>();
    private int nextId = 1;

    public static Carts of(ShopState st) {
        return st.ext(Carts.class, Carts::new);
    }

    public List<Line> of(User u) {
        List<Line> list = new ArrayList<Line>();
        for (Line l : lines) {
            if (l.userId == u.id) {
                list.add(l);
            }
        }
        return list;
    }

    public Line find(User u, int goodsId, int shipWay) {
        for (Line l : of(u)) {
            if (l.goodsId == goodsId && l.shipWay == shipWay) {
                return l;
            }
        }
        return null;
    }

    public Line byId(User u, int id) {
        for (Line l : of(u)) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    public Line add(User u, int goodsId, int shipWay) {
        Line l = new Line(nextId++, u.id, goodsId, shipWay);
        lines.add(l);
        return l;
    }

    /** The badge count: all pieces in the user's cart, both ways. */
    public int total(User u) {
        int total = 0;
        for (Line l : of(u)) {
            total += l.quantity;
        }
        return total;
    }
}
