/*
 * Static helpers that return the device's time-zone offset, country code and language code as
 * strings.
 */
package com.unity3d.player;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils_AOS {
    /**
     * The formatter uses the default time zone, not the GMT calendar's, so the result is the
     * device's current offset in RFC 822 form, such as "+0900". The calendar only supplies the
     * current instant.
     */
    public static String getTimeZone() {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(tz, Locale.getDefault());
        Date current = calendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("Z");

        return formatter.format(current);
    }

    /**
     * Prefers the SIM's country code, upper-cased, so "jp" becomes "JP". With no SIM code, it
     * falls back to the first configured locale's country. If an exception is logged, whatever
     * value was read before it is returned, which may be null. An empty locale country comes back
     * as an empty string.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String value = null;
        try {
            if (tm != null) {
                value = tm.getSimCountryIso();
                if (value != null && !value.isEmpty()) {
                    return value.toUpperCase(Locale.US);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                value = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                value = context.getResources().getConfiguration().locale.getCountry();
            }
        } catch (Exception e) {
            Log.e("Utils_AOS", "getCountryCode error", e);
        }

        return value != null ? value.toUpperCase(Locale.US) : null;
    }

    /**
     * Returns the language of the first configured locale, or null if reading it throws.
     */
    public static String getLanguageCode(Context context) {
        String value = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                value = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                value = context.getResources().getConfiguration().locale.getLanguage();
            }
        } catch (Exception e) {
            Log.e("Utils_AOS", "getLanguageCode error", e);
        }

        return value;
    }
}
