/*
 * Saves and reads values in one private SharedPreferences file named by PREFERENCE_NAME. Each call
 * opens it again through LineNoticeConfig's context, so that context must be set before any call.
 */
package jp.quatenex.common.android.notice.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.common.android.notice.LineNoticeConfig;

/**
 * The notice library's own SharedPreferences file.
 */
public final class NoticePreference {

    public static final String PREFERENCE_NAME = "line_notice";

    private NoticePreference() {
    }

    private static SharedPreferences getPreferences() {
        return LineNoticeConfig.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveLong(String key, long value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getLong right after this already sees the value.
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void saveInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }
}
