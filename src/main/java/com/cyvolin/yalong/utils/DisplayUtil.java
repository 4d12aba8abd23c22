package com.cyvolin.yalong.utils;

/**
 * Unit conversions with the scale passed in, unlike UiUtils which reads it from a Context.
 */
public class DisplayUtil {

	/**
	 * sp to px, rounded: 27sp at fontScale 3 gives 81.
	 */
	public static int sp2px(float spValue, float fontScale) {
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * px to dip, rounded: 180px at scale 0.5 gives 360.
	 */
	public static int px2dip(float pxValue, float scale) {
		return (int) (pxValue / scale + 0.5f);
	}
}
