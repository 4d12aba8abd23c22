package com.cyvolin.yalong.server;

import java.util.ArrayList;
import java.util.List;

/**
 * The payments the shop started for orders (/alipay, /weixin/pay): what a payment's notification
 * would be matched against. Kept in ShopState.ext, so a reset empties it.
 */
public class Payments {
    public static class Payment {
        public final int orderId;
        /** "alipay" or "wechat". */
        public final String way;
        public final String amount;
        /** Alipay: the order number; WeChat: the prepay id. */
        public final String tradeNo;

        Payment(int orderId, String way, String amount, String tradeNo) {
            this.orderId = orderId;
            this.way = way;
            this.amount = amount;
            this.tradeNo = tradeNo;
        }
    }

    public final List<Payment> list = new ArrayList<Payment>();

    public static Payments of(ShopState st) {
        return st.ext(Payments.class, Payments::new);
    }
}
