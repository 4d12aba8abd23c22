package com.alipay.sdk.app;

/**
 * Test code alone: makes the Alipay stand-in (PayTask) answer paid, to follow the app's success
 * branch, and puts back its unpaid answer. Tests that set it paid must call unpaid() after.
 */
public final class AlipayAnswer {
    private AlipayAnswer() {
    }

    public static void paid() {
        PayTask.resultStatus = "9000";
    }

    public static void unpaid() {
        PayTask.resultStatus = "6001";
    }
}
