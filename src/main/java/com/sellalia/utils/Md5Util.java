/*
 * Returns the MD5 of a string as 32 lowercase hex digits, or "" if MD5 is unavailable.
 */
package com.sellalia.utils;

import java.security.MessageDigest;

public class Md5Util {
	private  static final String tag = "c0";
	public static  String md5(String str) {

		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			DebugLog.logDebug(tag, "toMD5: ");
			return "";
		}

		byte[] bs = null;
		char[] cs = str.toCharArray();
		bs = new byte[cs.length];
		// Each char is narrowed to its low 8 bits, so characters above 0xFF lose their high byte.
		for (int i = 0; i < cs.length; i++) {
			bs[i] = (byte) cs[i];
		}
		bs =  md5.digest(bs);
		StringBuffer sb = new StringBuffer();
		for (byte b2 : bs) {
			int src = b2 & 0xff;
			// Pads bytes below 16, so 0x0a becomes "0a" and every byte gives two digits.
			if (src < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(src));
		}
		return sb.toString();
	}
}
