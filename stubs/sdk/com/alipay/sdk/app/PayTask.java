/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), which no package registry serves.
 * It is a billing stand-in: it takes no payment and answers unpaid. payV2 records the order
 * string in the log and returns the map the app reads (resultStatus, result, memo) with
 * resultStatus "6001", user cancelled.
 *
 * No setting, date or class of the app can make it answer paid. The answer is the package-private
 * static field resultStatus; only code in package com.alipay.sdk.app can change it, which in this
 * project is test code alone (src/test/java/com/alipay/sdk/app/). A test sets
 * PayTask.resultStatus = "9000" to stand for a paid order, and puts "6001" back afterwards.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String TAG = "PayTask";

    /** The status payV2 answers; package-private so that only tests in this package can change it. */
    static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = resultStatus;
        Log.i(TAG, "payV2 " + orderInfo + " -> " + status);
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "6001".equals(status) ? "用户中途取消" : "");
        return result;
    }
}
