package com.cyvolin.yalong.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every user's orders of both delivery ways (shipWay 3 direct mail, 2 store pickup), placed from
 * cart lines. Kept in ShopState.ext, so a reset empties them; the fee rules and texts come from
 * backend/orders.json.
 *
 * Status numbers are the ones the app reads: 1 unpaid (cancelled by itself PAY_MINUTES after it
 * was placed), 2 paid; direct mail 7, 19, 20 still to ship, 8 shipped, 9 signed for (to review);
 * store pickup 19-21 to pack, 22-23 to pick up, 24 picked up (to review); 25 done, 26 cancelled.
 */
public class Orders {
    public static final int UNPAID = 1, PAID = 2, SHIPPED = 8, SIGNED = 9, PICKED_UP = 24, DONE = 25,
            CANCELLED = 26;
    public static final int PAY_MINUTES = 30;
    /** OrderDetail's progress bar, one name per step reached (its orderLogistics rows). */
    private static final String[] PROGRESS = {"已付款", "雅龙出單", "已揀貨", "已發貨"};

    /** One ordered goods, with its price when ordered. */
    public static class Line {
        public final int goodsId;
        public final String title, image;
        public final double price;
        public final int quantity;
        /** The warehouse a direct-mail goods ships from; null for store pickup. */
        public final String warehouse;
        /** 1 once the user reviewed it. */
        public int commentFlag;
        /** After-sales: 0 none, 1 applied, 2 done, 3 refused (may apply again). */
        public int saleAfterFlag;
        public String saleAfterReason;

        Line(JSONObject g, double price, int quantity, String warehouse) {
            this.goodsId = g.optInt("id");
            this.title = g.optString("title");
            this.image = g.optString("imgpath");
            this.price = price;
            this.quantity = quantity;
            this.warehouse = warehouse;
        }
    }

    /** The money of an order, as /order/settlement answers it before the order is placed. */
    public static class Bill {
        public double goodsPrice, savePrice, activitySavePrice, freight, taxPrice, overseaPrice, actualPrice;
    }

    public static class Order {
        public final int id, userId, shipWay;
        public final String outOrderNo;
        public long createTime;
        /** The consignee {name, phone, province, city, county, detail} as it was when ordered. */
        public final JSONObject address;
        public final Bill bill;
        public final List<Line> lines = new ArrayList<Line>();
        public int status = UNPAID, refundStatus, printFlag;
        /** Steps of PROGRESS reached: 1 paid ... 4 shipped. */
        public int progress;
        public String waybillNo, carrier, refundReason;
        public long shipTime, applyRefundTime, dealRefundTime;
        public double refundMoney;
        public boolean deleted;

        Order(int id, int userId, int shipWay, long createTime, JSONObject address, Bill bill) {
            this.id = id;
            this.userId = userId;
            this.shipWay = shipWay;
            this.createTime = createTime;
            this.address = address;
            this.bill = bill;
            this.outOrderNo = new SimpleDateFormat("yyyyMMdd").format(new Date(createTime)) + String.format("%05d", id);
        }

        public int pieces() {
            int n = 0;
            for (Line l : lines) {
                n += l.quantity;
            }
            return n;
        }

        public Line line(int goodsId) {
            for (Line l : lines) {
                if (l.goodsId == goodsId) {
                    return l;
                }
            }
            return null;
        }
    }

    /** /orderanalysis/insert reports: {orderId, model, channel, versionNum}. */
    public final List<JSONObject> analytics = new ArrayList<JSONObject>();
    /** Reviews written: {userId, orderId, goodsId, content, time}. */
    public final List<JSONObject> comments = new ArrayList<JSONObject>();
    public final List<Order> list = new ArrayList<Order>();
    public final double customsLimit, freeFreightAbove, freight, taxRate;
    public final JSONObject popups;
    private final JSONArray traces;
    private final ShopState st;
    private int nextId = 1;

    private Orders(ShopState st) {
        this.st = st;
        try {
            JSONObject data = ShopState.readJson("orders.json");
            customsLimit = data.getDouble("customsLimit");
            freeFreightAbove = data.getDouble("freeFreightAbove");
            freight = data.getDouble("freight");
            taxRate = data.getDouble("taxRate");
            popups = data.getJSONObject("popups");
            traces = data.getJSONArray("traces");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read backend/orders.json", e);
        }
    }

    public static Orders of(ShopState st) {
        return st.ext(Orders.class, () -> new Orders(st));
    }

    public static String time(long millis) {
        return millis == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    static String stockKey(int shipWay) {
        return shipWay == 2 ? "warestock2" : "warestock1";
    }

    /** Direct-mail goods ship from the warehouse of their country. */
    static String warehouse(JSONObject g) {
        return g.optJSONObject("country").optString("cnName") + "倉";
    }

    /** The money of these cart lines (all of one way): promotions reached, and for direct mail the fees. */
    public Bill bill(List<Carts.Line> lines) {
        Bill b = new Bill();
        int shipWay = lines.get(0).shipWay;
        Map<Integer, Double> byPromotion = new LinkedHashMap<Integer, Double>();
        double taxable = 0;
        for (Carts.Line l : lines) {
            JSONObject g = st.goods(l.goodsId);
            double amount = ShopState.price(g, shipWay) * l.quantity;
            b.goodsPrice += amount;
            if (l.promotionId > 0) {
                byPromotion.merge(l.promotionId, amount, Double::sum);
            }
            if (g.optInt("dutyFreeFlag") == 0) {
                taxable += amount;
            }
        }
        for (Map.Entry<Integer, Double> e : byPromotion.entrySet()) {
            JSONObject p = st.promotion(e.getKey());
            if (p != null && e.getValue() >= p.optDouble("fullAmount")) {
                b.activitySavePrice += p.optDouble("reduceAmount");
            }
        }
        double goods = b.goodsPrice - b.savePrice - b.activitySavePrice;
        if (shipWay == 3) {
            b.freight = goods >= freeFreightAbove ? 0 : freight;
            b.taxPrice = taxable > 0 ? round(taxRate * (taxable + b.freight)) : 0;
            b.overseaPrice = round(st.systemSet().optDouble("overseaCost") * (goods + b.freight + b.taxPrice));
        }
        b.goodsPrice = round(b.goodsPrice);
        b.actualPrice = round(goods + b.freight + b.taxPrice + b.overseaPrice);
        return b;
    }

    /**
     * Places an order of these cart lines (all of one way, stock checked by the caller) for the
     * consignee at address: takes the stock and removes the lines from the cart.
     */
    public Order place(User u, List<Carts.Line> lines, Addresses.Address address) throws JSONException {
        int shipWay = lines.get(0).shipWay;
        Order o = new Order(nextId++, u.id, shipWay, System.currentTimeMillis(), address.toJson(), bill(lines));
        for (Carts.Line l : lines) {
            JSONObject g = st.goods(l.goodsId);
            o.lines.add(new Line(g, ShopState.price(g, shipWay), l.quantity, shipWay == 3 ? warehouse(g) : null));
            g.put(stockKey(shipWay), g.optInt(stockKey(shipWay)) - l.quantity);
        }
        Carts.of(st).lines.removeAll(lines);
        list.add(o);
        return o;
    }

    /** The order, or null when there is none or it was deleted. An unpaid order past its time is cancelled first. */
    public Order find(int id) throws JSONException {
        for (Order o : list) {
            if (o.id == id && !o.deleted) {
                if (o.status == UNPAID && System.currentTimeMillis() > o.createTime + PAY_MINUTES * 60000L) {
                    cancel(o);
                }
                return o;
            }
        }
        return null;
    }

    /** The user's orders of one way, newest first (see find). */
    public List<Order> of(User u, int shipWay) throws JSONException {
        List<Order> mine = new ArrayList<Order>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Order o = find(list.get(i).id);
            if (o != null && o.userId == u.id && o.shipWay == shipWay) {
                mine.add(o);
            }
        }
        return mine;
    }

    /** Cancels an order and gives its goods back to the stock they came from. */
    public void cancel(Order o) throws JSONException {
        o.status = CANCELLED;
        for (Line l : o.lines) {
            JSONObject g = st.goods(l.goodsId);
            g.put(stockKey(o.shipWay), g.optInt(stockKey(o.shipWay)) + l.quantity);
        }
    }

    /** Payment received (the payment part calls this). */
    public void pay(Order o) {
        o.status = PAID;
        o.progress = 1;
    }

    /** The warehouse printed, picked and handed the order to the carrier. */
    public void ship(Order o) {
        o.status = SHIPPED;
        o.printFlag = 1;
        o.progress = 4;
        o.carrier = "SF";
        o.waybillNo = "SF" + (1000000000L + o.id);
        o.shipTime = System.currentTimeMillis();
        tell(o, o.lines.get(0), 1, "您的訂單已發貨");
    }

    /** The carrier's steps of a shipped order, newest first, each two hours after the one before. */
    public JSONArray traces(Order o) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = traces.length() - 1; o.waybillNo != null && i >= 0; i--) {
            long at = o.shipTime - (traces.length() - 1 - i) * 7200000L;
            list.put(new JSONObject().put("acceptStation", traces.getString(i)).put("acceptTime", time(at)));
        }
        return list;
    }

    /** The order object every order answer carries (list rows, detail, /order/add, orderPayInfo). */
    public JSONObject toJson(Order o) throws JSONException {
        JSONArray goods = new JSONArray();
        for (Line l : o.lines) {
            goods.put(lineJson(l));
        }
        JSONObject a = o.address;
        Bill b = o.bill;
        return new JSONObject().put("id", o.id).put("outOrderNo", o.outOrderNo)
                .put("deliveryType", o.shipWay == 3 ? "post" : "store")
                .put("status", o.status).put("refundStatus", o.refundStatus).put("printFlag", o.printFlag)
                .put("createTime", time(o.createTime)).put("quantity", o.pieces())
                .put("name", a.optString("name")).put("phone", a.optString("phone"))
                .put("province", a.optString("province")).put("city", a.optString("city"))
                .put("country", a.optString("county")).put("addrDetail", a.optString("detail"))
                .put("totalPrice", b.goodsPrice).put("promotionSave", b.savePrice)
                .put("activitySave", b.activitySavePrice).put("freight", b.freight).put("taxCost", b.taxPrice)
                .put("overseaCost", b.overseaPrice).put("actualPrice", b.actualPrice).put("depositPrice", b.actualPrice)
                .put("waybillNo", o.waybillNo == null ? JSONObject.NULL : o.waybillNo)
                .put("carrier", o.carrier == null ? JSONObject.NULL : o.carrier).put("logisticsType", 0)
                .put("applyRefundTime", time(o.applyRefundTime)).put("dealRefundTime", time(o.dealRefundTime))
                .put("refundMoney", o.refundMoney).put("orderGoods", goods);
    }

    /** /order/overseadetail and /order/detail: the order, its progress rows and its goods by warehouse. */
    public JSONObject detail(Order o) throws JSONException {
        JSONArray progress = new JSONArray();
        for (int i = 0; i < o.progress; i++) {
            progress.put(new JSONObject().put("content", PROGRESS[i]));
        }
        Map<String, JSONArray> byWarehouse = new LinkedHashMap<String, JSONArray>();
        for (Line l : o.lines) {
            String w = l.warehouse == null ? "門店自提" : l.warehouse;
            if (!byWarehouse.containsKey(w)) {
                byWarehouse.put(w, new JSONArray());
            }
            byWarehouse.get(w).put(lineJson(l));
        }
        JSONArray groups = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byWarehouse.entrySet()) {
            groups.put(new JSONObject().put("wareHouseName", e.getKey()).put("orderGoods", e.getValue()));
        }
        return BackendServer.ok().put("nowtime", System.currentTimeMillis()).put("orderLogistics", progress)
                .put("order", toJson(o)).put("wareHouseOrderGoods", groups);
    }

    private static JSONObject lineJson(Line l) throws JSONException {
        return new JSONObject().put("goodinfoId", l.goodsId).put("title", l.title).put("image", l.image)
                .put("price", l.price).put("quantity", l.quantity).put("commentFlag", l.commentFlag)
                .put("saleAfterFlag", l.saleAfterFlag);
    }

    /** Posts the order's user a logistics message (status as LogisticAdapter reads it) showing goods l. */
    public void tell(Order o, Line l, int status, String note) {
        try {
            Messages.of(st).post(st.user(o.userId), Messages.LOGISTICS, new JSONObject().put("status", status)
                    .put("note", note).put("orderId", o.id).put("title", l.title).put("imgpath", l.image)
                    .put("carrier", o.carrier).put("waybillNo", o.waybillNo));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
