package com.cyvolin.yalong.utils;

import java.security.MessageDigest;

/**
 * MD5 of the password, as sent to the server in the register, bind and reset requests.
 */
public class MD5Util {

	/**
	 * Returns the MD5 of the UTF-8 bytes of s as 32 lower-case hex digits, e.g. "123456" gives
	 * e10adc3949ba59abbe56e057f20f883e. Returns null if the digest cannot be made.
	 */
	public static String MD5(String s) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			byte[] btInput = s.getBytes("UTF-8");
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			byte[] md = mdInst.digest();
			char str[] = new char[md.length * 2];
			int k = 0;
			for (int i = 0; i < md.length; i++) {
				byte byte0 = md[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
