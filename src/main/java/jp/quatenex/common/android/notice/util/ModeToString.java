/*
 * Renders an object's declared fields as text through reflection, one name:value line each between
 * braces; a null object gives just the braces.
 */
package jp.quatenex.common.android.notice.util;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * お知らせで使用するModeオブジェクトの文字列表現への変換ユーティリティクラス
 */
public final class ModeToString {

	private ModeToString() {
		// ユーティリティクラスには不要
	}


	/**
	 * Modeオブジェクトを文字列表現へと変換する。
	 * 
	 * @param obj
	 *            変換対象Beanオブジェクト
	 * @return 文字列表現
	 */
	public static String Mode2String(Object obj) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\n{\n");

		if (obj == null) {
			return buffer.append("}\n").toString();
		}

		Class clazz = obj.getClass();
		if (clazz == null) {
			return buffer.append("}\n").toString();
		}

		// Only fields declared by the runtime class itself are listed, static ones included;
		// inherited fields are skipped.
		Field[] fields = clazz.getDeclaredFields();
		for (Field f : fields) {
			String key = f.getName();
			Object value = null;
			try {
				f.setAccessible(true);
				value = f.get(obj);
			} catch (Exception e) {
				Log.e("ModeToString", "e:" + e);
			}
			// A field that cannot be read is logged and printed with the value null.
			buffer.append(key).append(":").append(value).append("\n");
		}
		return buffer.append("}\n").toString();
	}


}
