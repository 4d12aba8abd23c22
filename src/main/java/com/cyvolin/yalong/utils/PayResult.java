package com.cyvolin.yalong.utils;

import android.text.TextUtils;

import java.util.Map;

/**
 * Reads the result map that the Alipay PayTask.payV2 call returns.
 */
public class PayResult {
	/** "9000" paid, "8000" still being confirmed, anything else not paid. */
	private String resultStatus;
	/** The signed result text that the server should verify. */
	private String result;
	/** The description that comes with the status. */
	private String memo;

	/**
	 * A null map leaves all three values null.
	 */
	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String key : rawResult.keySet()) {
			if (TextUtils.equals(key, "resultStatus")) {
				resultStatus = rawResult.get(key);
			} else if (TextUtils.equals(key, "result")) {
				result = rawResult.get(key);
			} else if (TextUtils.equals(key, "memo")) {
				memo = rawResult.get(key);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
