package com.cyvolin.yalong.server;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payment (PayCenter, PayFinish): the payment ways, the Alipay order string and the WeChat pay
 * request of an unpaid order, the goods recommended after an order and the draw chance a paid
 * order gives. The payments started are kept in Payments. Nothing here marks an order paid: that
 * is the payment's notification, which neither stand-in sends.
 */
final class PayApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    private PayApi() {
    }

    /** Whether the order was paid (whatever came after). */
    static boolean paid(Orders.Order o) {
        return o.status != Orders.UNPAID && o.status != Orders.CANCELLED;
    }

    /** The order of orderId while it waits for payment; null answers refuse it (answer[0]). */
    private static Orders.Order unpaid(Request req, JSONObject[] answer) throws Exception {
        Orders.Order o = Orders.of(req.state()).find(req.intParam("orderId", -1));
        if (o == null || o.status != Orders.UNPAID) {
            answer[0] = o == null ? BackendServer.result(1, "訂單不存在") : BackendServer.result(2, "該訂單無需支付");
            return null;
        }
        return o;
    }

    private static String amount(Request req, Orders.Order o) throws Exception {
        return String.format("%.2f", Orders.of(req.state()).toJson(o).getDouble("depositPrice"));
    }

    static void register(BackendServer s) {
        s.on("GET", "/paymentway/list", req -> {
            JSONArray ways = ShopState.readJson("pay.json").getJSONArray("payWays");
            JSONArray data = new JSONArray();
            for (int i = 0; i < ways.length(); i++) {
                if (ways.getJSONObject(i).getInt("type") == req.intParam("type", 1)) {
                    data.put(ways.getJSONObject(i));
                }
            }
            return BackendServer.ok().put("data", data);
        });

        // The order string the app hands to the Alipay SDK: the amount to pay now, under the order number.
        s.on("POST", "/alipay", req -> {
            JSONObject[] refused = new JSONObject[1];
            Orders.Order o = unpaid(req, refused);
            if (o == null) {
                return refused[0];
            }
            JSONObject set = ShopState.readJson("pay.json").getJSONObject("alipay");
            Map<String, String> fields = new TreeMap<String, String>();
            for (String key : new String[] {"app_id", "method", "charset", "version"}) {
                fields.put(key, set.getString(key));
            }
            fields.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            fields.put("biz_content", new JSONObject().put("out_trade_no", o.outOrderNo)
                    .put("total_amount", amount(req, o)).put("subject", set.getString("subject") + o.outOrderNo)
                    .put("product_code", "QUICK_MSECURITY_PAY").put("timeout_express", Orders.PAY_MINUTES + "m").toString());
            StringBuilder orderStr = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                orderStr.append(orderStr.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            Payments.of(req.state()).list.add(new Payments.Payment(o.id, "alipay", amount(req, o), o.outOrderNo));
            return BackendServer.ok().put("orderStr", orderStr.toString());
        });

        // The fields of WeChat's PayReq for a prepay made for the order, signed with the merchant key.
        s.on("POST", "/weixin/pay", req -> {
            JSONObject[] refused = new JSONObject[1];
            Orders.Order o = unpaid(req, refused);
            if (o == null) {
                return refused[0];
            }
            JSONObject set = ShopState.readJson("pay.json").getJSONObject("wechat");
            Map<String, String> sign = new TreeMap<String, String>();
            sign.put("appid", set.getString("appId"));
            sign.put("partnerid", set.getString("mchId"));
            sign.put("prepayid", "wx" + new SimpleDateFormat("ddHHmmss").format(new Date()) + o.outOrderNo);
            sign.put("package", "Sign=WXPay");
            sign.put("noncestr", new BigInteger(64, RANDOM).toString(16));
            sign.put("timestamp", System.currentTimeMillis() / 1000 + "");
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> e : sign.entrySet()) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
            byte[] md5 = MessageDigest.getInstance("MD5").digest((text + "key=" + set.getString("key"))
                    .getBytes(StandardCharsets.UTF_8));
            JSONObject map = new JSONObject().put("mchId", sign.get("partnerid")).put("prepayId", sign.get("prepayid"))
                    .put("package", sign.get("package")).put("nonceStr", sign.get("noncestr"))
                    .put("timeStamp", sign.get("timestamp"))
                    .put("paySign", String.format("%032X", new BigInteger(1, md5)));
            Payments.of(req.state()).list.add(new Payments.Payment(o.id, "wechat", amount(req, o), sign.get("prepayid")));
            return BackendServer.ok().put("map", map);
        });

        // Under an order (PayFinish, TakeFinish, ExpressDetail): goods of its way it does not hold,
        // those of its goods' categories first, then the best sellers.
        s.on("GET", "/order/apprecommend", req -> {
            ShopState st = req.state();
            Orders.Order o = Orders.of(st).find(req.intParam("orderId", -1));
            if (o == null) {
                return BackendServer.result(1, "訂單不存在");
            }
            List<Integer> types = new ArrayList<Integer>();
            for (Orders.Line l : o.lines) {
                types.add(st.goods(l.goodsId).optInt("typeId"));
            }
            List<JSONObject> goods = new ArrayList<JSONObject>();
            for (JSONObject g : st.goodsList()) {
                JSONArray ways = g.getJSONArray("shipWays");
                for (int i = 0; i < ways.length(); i++) {
                    if (ways.getInt(i) == o.shipWay && g.optInt("dropFlag") != 1 && o.line(g.getInt("id")) == null) {
                        goods.add(g);
                    }
                }
            }
            goods.sort(Comparator.comparing((JSONObject g) -> !types.contains(g.optInt("typeId")))
                    .thenComparing(Comparator.comparingInt((JSONObject g) -> g.optInt("sales")).reversed()));
            JSONArray list = new JSONArray();
            for (int i = 0; i < goods.size() && i < ShopState.readJson("pay.json").getInt("recommendSize"); i++) {
                list.put(goods.get(i));
            }
            return BackendServer.ok().put("goodInfoList", list);
        });

        // PayFinish after a paid order (its number; no user is sent): one chance at the running
        // draw, once per order. luckDrawQualification.id is the draw the chance is for, which
        // PayFinish opens.
        s.on("PUT", "/luckdrawqualification/appadd", req -> {
            Orders.Order order = null;
            for (Orders.Order o : Orders.of(req.state()).list) {
                if (o.outOrderNo.equals(req.str("outOrderNo")) && !o.deleted) {
                    order = o;
                }
            }
            if (order == null || !paid(order)) {
                return BackendServer.result(1, "訂單未支付");
            }
            Draws ds = Draws.of(req.state());
            if (ds.usedNumbers.contains(order.outOrderNo)) {
                return BackendServer.result(2, "該訂單已獲得抽獎機會");
            }
            Draws.Chance c = ds.addChance(order.userId, order.outOrderNo, System.currentTimeMillis());
            if (c == null) {
                return BackendServer.result(3, "暫無進行中的抽獎活動");
            }
            return BackendServer.result(0, "恭喜您獲得一次抽獎機會")
                    .put("luckDrawQualification", new JSONObject().put("id", c.drawId));
        });
    }
}
