/*
 * Wraps Android's Base64 with fixed flags, converting between bytes or text and Base64 text using
 * the platform default charset.
 */
package jp.quatenex.common.android.notice.util.codec;

import android.util.Base64;

/**
 * BASE64によるエンコード・デコードを行うクラスです。
 */
public class Base64Utils {
	
	private Base64Utils() {
	}
	
	public static String encodeToString(byte[] bytes) {
		return new String(encode(bytes));
	}
	
	public static byte[] encode(byte[] bytes) {
		// NO_WRAP keeps the encoded output on a single line.
		return Base64.encode(bytes, Base64.NO_WRAP);
	}

	public static String decodeToString(String text) {
		return new String(decode(text));
	}
	
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
