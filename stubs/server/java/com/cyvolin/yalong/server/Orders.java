package com.cyvolin.yalong.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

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
 * A store-pickup order is paid in full or by a deposit (storeType 2 or 1; the rest is paid at the
 * store) and carries its store and the pickup code the store checks.
 */
public class Orders {
    public static final int UNPAID = 1, PAID = 2, SHIPPED = 8, SIGNED = 9, PICKED_UP = 24, DONE = 25,
            CANCELLED = 26;
    public static final int PAY_MINUTES = 30;
    /** Store pickup: packed (printed, no refund any more) and waiting at the store. */
    public static final int PACKED = 20, AT_STORE = 22;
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

    /**
     * The money of an order, as /order/settlement answers it before the order is placed. Store
     * pickup: orderBasePrice is paid online (the deposit, or everything), servicePrice the fee on
     * it, depositPrice the two together; actualPrice less depositPrice is paid at the store.
     */
    public static class Bill {
        public double goodsPrice, savePrice, activitySavePrice, freight, taxPrice, overseaPrice, actualPrice;
        public double rebateCardPrice, rebateValue, orderBasePrice, servicePrice, depositPrice;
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
        /** Store pickup: 1 deposit, 2 full payment; the store {id, name, province, ...}; the pickup code. */
        public int storeType;
        public JSONObject store;
        public String verificationCode;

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
    /** How rebate value may pay a store-pickup order (the settlement's regulations). */
    public final String rebateRule;
    private final JSONArray traces;
    private final ShopState st;
    private final Random random = new Random();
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
            rebateRule = data.getString("rebateRule");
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
        return bill(lines, null, null, 0, 2);
    }

    /**
     * The money of these lines with a coupon (null for none, see coupon()); for store pickup also a
     * discount card (its percentage of the goods total), rebate value (up to what is left) and
     * storeType 1 (deposit: systemSet.orderFee of it online) or 2 (full); the online part bears
     * systemSet.serviceFee.
     */
    public Bill bill(List<Carts.Line> lines, Coupons.Coupon coupon, Coupons.Card card, double rebate, int storeType) {
        Bill b = new Bill();
        int shipWay = lines.get(0).shipWay;
        Map<JSONObject, List<Carts.Line>> byPromotion = new LinkedHashMap<JSONObject, List<Carts.Line>>();
        double taxable = 0;
        for (Carts.Line l : lines) {
            JSONObject g = st.goods(l.goodsId);
            double amount = ShopState.price(g, shipWay) * l.quantity;
            b.goodsPrice += amount;
            if (promotion(l) != null) {
                byPromotion.computeIfAbsent(promotion(l), p -> new ArrayList<Carts.Line>()).add(l);
            }
            if (g.optInt("dutyFreeFlag") == 0) {
                taxable += amount;
            }
        }
        for (Map.Entry<JSONObject, List<Carts.Line>> e : byPromotion.entrySet()) {
            b.activitySavePrice += saving(e.getKey(), e.getValue());
        }
        b.savePrice = coupon == null ? 0 : coupon.money();
        double goods = b.goodsPrice - b.savePrice - b.activitySavePrice;
        if (shipWay == 3) {
            b.freight = goods >= freeFreightAbove ? 0 : freight;
            b.taxPrice = taxable > 0 ? round(taxRate * (taxable + b.freight)) : 0;
            b.overseaPrice = round(st.systemSet().optDouble("overseaCost") * (goods + b.freight + b.taxPrice));
        } else {
            b.rebateCardPrice = card == null ? 0 : round(Math.min(goods, b.goodsPrice * card.savePercent / 100));
            b.rebateValue = round(Math.min(rebate, goods - b.rebateCardPrice));
            goods = round(goods - b.rebateCardPrice - b.rebateValue);
            b.orderBasePrice = storeType == 1 ? round(goods * st.systemSet().optDouble("orderFee")) : goods;
            b.servicePrice = round(b.orderBasePrice * st.systemSet().optDouble("serviceFee"));
        }
        b.goodsPrice = round(b.goodsPrice);
        b.actualPrice = round(goods + b.freight + b.taxPrice + b.overseaPrice + b.servicePrice);
        b.depositPrice = shipWay == 3 ? b.actualPrice : round(b.orderBasePrice + b.servicePrice);
        return b;
    }

    /** The promotion line l takes part in, as the cart groups it (CartScreenApi.promotionOf), or null. */
    public JSONObject promotion(Carts.Line l) {
        try {
            return CartScreenApi.promotionOf(st, st.goods(l.goodsId), l.promotionId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What promotion p takes off its lines, as the cart counts its kind (saleAlias): JEMJM
     * discount1 once the goods reach saleNumber; JEMS (saleNumber in money) and SLMS (in pieces)
     * up to discount1 pieces of its gifts free, the rest at their price. Other kinds take nothing.
     */
    private double saving(JSONObject p, List<Carts.Line> lines) {
        try {
            double amount = 0, gifts = 0;
            int pieces = 0, free = p.optInt("discount1");
            for (Carts.Line l : lines) {
                JSONObject g = st.goods(l.goodsId);
                if (CartScreenApi.gift(p, g)) {
                    gifts += ShopState.price(g, l.shipWay) * Math.min(l.quantity, free);
                    free -= Math.min(l.quantity, free);
                } else {
                    amount += ShopState.price(g, l.shipWay) * l.quantity;
                    pieces += l.quantity;
                }
            }
            switch (p.getString("saleAlias")) {
                case "JEMJM":
                    return amount >= p.getDouble("saleNumber") ? p.getDouble("discount1") : 0;
                case "JEMS":
                    return amount >= p.getDouble("saleNumber") ? gifts : 0;
                case "SLMS":
                    return pieces >= p.getInt("saleNumber") ? gifts : 0;
                default:
                    return 0;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The amount of each goods of these lines, as the coupon conditions count it. */
    private Map<Integer, Double> amounts(List<Carts.Line> lines) {
        Map<Integer, Double> amounts = new LinkedHashMap<Integer, Double>();
        for (Carts.Line l : lines) {
            amounts.merge(l.goodsId, ShopState.price(st.goods(l.goodsId), l.shipWay) * l.quantity, Double::sum);
        }
        return amounts;
    }

    /** The coupons u can use on these lines, largest first. */
    public List<Coupons.Coupon> coupons(User u, List<Carts.Line> lines) {
        return Coupons.of(st).usable(st, u, lines.get(0).shipWay, amounts(lines));
    }

    /** u's coupon of this id when it can be used on these lines, else null. */
    public Coupons.Coupon coupon(User u, List<Carts.Line> lines, int couponId) {
        for (Coupons.Coupon c : coupons(u, lines)) {
            if (c.id == couponId) {
                return c;
            }
        }
        return null;
    }

    /** Whether a goods of these lines is in a promotion: discount cards and rebate value then do not apply. */
    public boolean inActivity(List<Carts.Line> lines) {
        for (Carts.Line l : lines) {
            if (promotion(l) != null) {
                return true;
            }
        }
        return false;
    }

    /** u's discount cards usable on these store-pickup lines (unused, running), largest saving first. */
    public List<Coupons.Card> cards(User u, List<Carts.Line> lines) {
        List<Coupons.Card> list = new ArrayList<Coupons.Card>();
        long now = System.currentTimeMillis();
        for (Coupons.Card c : Coupons.of(st).cardsOf(u)) {
            if (!inActivity(lines) && lines.get(0).shipWay == 2 && !c.used && c.from <= now && now <= c.until) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Double.compare(b.savePercent, a.savePercent));
        return list;
    }

    /**
     * Places an order of these cart lines (all of one way, stock checked by the caller) for the
     * consignee at address: takes the stock and removes the lines from the cart.
     */
    public Order place(User u, List<Carts.Line> lines, Addresses.Address address) throws JSONException {
        return place(u, lines, address, bill(lines));
    }

    /** As place, with the money worked out by the caller (coupon, card and rebate taken off). */
    public Order place(User u, List<Carts.Line> lines, Addresses.Address address, Bill bill) throws JSONException {
        int shipWay = lines.get(0).shipWay;
        Order o = new Order(nextId++, u.id, shipWay, System.currentTimeMillis(), address.toJson(), bill);
        o.verificationCode = shipWay == 2 ? String.format("%06d", random.nextInt(1000000)) : null;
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

    /** A paid store-pickup order packed by its store, its list printed: no refund any more. */
    public void pack(Order o) {
        o.status = PACKED;
        o.printFlag = 1;
    }

    /** A packed store-pickup order is waiting at its store: the user gets a pickup notice. */
    public void toStore(Order o) throws JSONException {
        o.status = AT_STORE;
        notice(o, 1, "您的訂單已到店，請憑提取碼到【" + o.store.optString("name") + "】提貨");
    }

    /** The goods were picked up at the store (the rest was paid there). */
    public void pickUp(Order o) throws JSONException {
        o.status = PICKED_UP;
        notice(o, 2, "您的訂單已提貨，歡迎再次光臨");
    }

    /** A pickup message to the order's user, as OrderStoreMessage lists them. */
    private void notice(Order o, int status, String note) throws JSONException {
        Line first = o.lines.get(0);
        long until = o.createTime + st.systemSet().optInt("retainDay") * 86400000L;
        Messages.of(st).post(st.user(o.userId), Messages.PICKUP, new JSONObject().put("status", status)
                .put("note", note).put("orderId", o.id).put("outOrderNo", o.outOrderNo).put("title", first.title)
                .put("imgpath", first.image).put("payWay", o.storeType == 1 ? "定金支付" : "全款支付")
                .put("validPeried", "提貨有效期至" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(until))));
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
        // store pickup: the place is the store's
        JSONObject a = o.store == null ? o.address : new JSONObject().put("province", o.store.optString("province"))
                .put("city", o.store.optString("city")).put("county", o.store.optString("county"))
                .put("detail", o.store.optString("detail"));
        Bill b = o.bill;
        return new JSONObject().put("id", o.id).put("outOrderNo", o.outOrderNo)
                .put("deliveryType", o.shipWay == 3 ? "post" : "store")
                .put("status", o.status).put("refundStatus", o.refundStatus).put("printFlag", o.printFlag)
                .put("createTime", time(o.createTime)).put("quantity", o.pieces())
                .put("name", o.address.optString("name")).put("phone", o.address.optString("phone"))
                .put("postcode", o.address.optString("postcode")).put("storeType", o.storeType)
                .put("storeId", o.store == null ? 0 : o.store.optInt("id"))
                .put("storeName", o.store == null ? "" : o.store.optString("name"))
                .put("province", a.optString("province")).put("city", a.optString("city"))
                .put("country", a.optString("county")).put("addrDetail", a.optString("detail"))
                .put("totalPrice", b.goodsPrice).put("promotionSave", b.savePrice)
                .put("activitySave", b.activitySavePrice).put("freight", b.freight).put("taxCost", b.taxPrice)
                .put("overseaCost", b.overseaPrice).put("actualPrice", b.actualPrice).put("depositPrice", b.depositPrice)
                .put("rebateCardPrice", b.rebateCardPrice).put("rebateValue", b.rebateValue)
                .put("orderBasePrice", b.orderBasePrice).put("servicePrice", b.servicePrice)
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
