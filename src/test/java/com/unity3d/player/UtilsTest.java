/*
 * Checks the time zone, country and language helpers of Utils_AOS under the fr-rCA qualifier,
 * which gives the language fr and the locale country CA.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rCA")
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void timeZoneIsTheLocalOffset() {
        TimeZone before = TimeZone.getDefault();
        try {
            // A zone of GMT-03:30 comes out as the signed offset "-0330"; the default zone is
            // restored in finally so later tests keep their own.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            assertEquals("-0330", Utils_AOS.getTimeZone());
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void countryFromSimFirstThenLocale() {
        assertEquals("CA", Utils_AOS.getCountryCode(app));
        assertEquals("fr", Utils_AOS.getLanguageCode(app));

        // Once a SIM country is set, it wins over the locale and is upper-cased, so "jp" becomes
        // "JP".
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("jp");
        assertEquals("JP", Utils_AOS.getCountryCode(app));
    }
}
