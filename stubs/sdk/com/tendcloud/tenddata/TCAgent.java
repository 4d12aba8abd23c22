/*
 * Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata), which no package registry
 * serves (the vendor hands out its own jar). It has only the calls the app makes, records each
 * one in the log and sends nothing anywhere.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TCAgent {
    private static final String TAG = "TCAgent";

    private TCAgent() {
    }

    public static void onPageStart(Context context, String pageName) {
        Log.i(TAG, "onPageStart " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.i(TAG, "onPageEnd " + pageName);
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent " + eventId);
    }

    public static void onViewItem(String itemId, String category, String name, int unitPrice) {
        Log.i(TAG, "onViewItem " + itemId + " " + category + " " + name + " " + unitPrice);
    }

    public static void onLogin(String accountId, TDAccount.AccountType type, String name) {
        Log.i(TAG, "onLogin " + accountId + " " + type + " " + name);
    }

    public static void onRegister(String accountId, TDAccount.AccountType type, String name) {
        Log.i(TAG, "onRegister " + accountId + " " + type + " " + name);
    }

    public static void onOrderPaySucc(String accountId, String payType, Order order) {
        Log.i(TAG, "onOrderPaySucc " + accountId + " " + payType + " " + order);
    }
}
