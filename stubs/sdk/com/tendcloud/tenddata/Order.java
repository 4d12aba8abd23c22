/*
 * Keeps an order's fields and item lines only for toString, which TCAgent writes to the log.
 */
package com.tendcloud.tenddata;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for TalkingData's order record (the vendor ships no Maven artifact): it only holds what the app adds. */
public class Order {
    private final String orderId;
    private final int total;
    private final String currency;
    private final List<String> items = new ArrayList<String>();

    private Order(String orderId, int total, String currency) {
        this.orderId = orderId;
        this.total = total;
        this.currency = currency;
    }

    public static Order createOrder(String orderId, int total, String currency) {
        return new Order(orderId, total, currency);
    }

    public Order addItem(String itemId, String category, String name, int unitPrice, int amount) {
        items.add(itemId + " " + category + " " + name + " " + unitPrice + "x" + amount);
        return this;
    }

    @Override
    public String toString() {
        return "Order " + orderId + " " + total + " " + currency + " " + items;
    }
}
