package com.cyvolin.yalong.utils;

import android.os.Build;

/**
 * Device facts sent with the order analytics request as "model=brand-model".
 */
public class SystemUtil {

	/**
	 * 获取手机厂商
	 */
	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	/**
	 * 获取手机型号
	 */
	public static String getSystemModel() {
		return Build.MODEL;
	}
}
