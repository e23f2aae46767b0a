package com.callalin.tk.util;

/**
 * Base64 without line wraps, for purchase data and the billing public key.
 */
public class Base64 {

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/** Throws IllegalArgumentException when s is not Base64. */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
