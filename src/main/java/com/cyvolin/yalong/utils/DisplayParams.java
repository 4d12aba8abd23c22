package com.cyvolin.yalong.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display values read once from the resources of the first context asked for them.
 */
public class DisplayParams {
	private static DisplayParams singleInstance;

	/**
	 * Pixels per sp: the density times the user's font size setting, e.g. 3.0 at density 3 with
	 * the normal font size.
	 */
	public float fontScale;

	private DisplayParams(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		fontScale = dm.scaledDensity;
	}

	public static DisplayParams getInstance(Context context) {
		if (singleInstance == null) {
			singleInstance = new DisplayParams(context);
		}
		return singleInstance;
	}
}
