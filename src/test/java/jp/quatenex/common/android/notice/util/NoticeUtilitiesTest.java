/*
 * Checks the library's small utilities: Base64 without line breaks, plain and salted digests, a
 * platform text value, the model-to-string dump, contact-form URL matching, the script that fills
 * contact forms and the tab-separated device status string.
 */
package jp.quatenex.common.android.notice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.PlatformType;
import jp.quatenex.common.android.notice.util.codec.Base64Utils;
import jp.quatenex.common.android.notice.util.codec.ByteUtils;
import jp.quatenex.common.android.notice.util.security.MessageDigestUtils;

@RunWith(RobolectricTestRunner.class)
public class NoticeUtilitiesTest {

    /**
     * Digests first and then second, which equals hashing the two byte arrays joined in that
     * order, and returns the result as hex.
     */
    private static String sha256(String first, String second) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(first.getBytes());
        return ByteUtils.bytesToHex(sha.digest(second.getBytes()));
    }

    @Test
    public void utilitiesGiveTheirValues() {
        // 200 bytes encode to 268 characters, more than a line-wrapping encoder puts on one line,
        // so the absence of "\n" shows no wrapping.
        String encoded = Base64Utils.encodeToString(new byte[200]);
        assertFalse(encoded.contains("\n"));
        assertEquals(200, Base64Utils.decode(encoded).length);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MessageDigestUtils.getMD5Hash("abc"));
        assertEquals("wearos", PlatformType.WEAR_OS.getText());
        BoardNewCount count = new BoardNewCount();
        count.count = 3;
        // The dump puts each field as name:value between braces, with no quotes and newlines
        // around each part.
        assertEquals("\n{\ncount:3\n}\n", ModeToString.Mode2String(count));
    }

    @Test
    public void digestsHashTheValueBeforeTheSalt() throws Exception {
        // The salted SHA-256 hashes the value followed by the salt; the reverse order gives a
        // different digest.
        assertEquals(sha256("value", "salt"), MessageDigestUtils.getSHA256HashWithSalt("value".getBytes(), "salt".getBytes()));
        assertNotEquals(sha256("salt", "value"), MessageDigestUtils.getSHA256HashWithSalt("value".getBytes(), "salt".getBytes()));
        // A null salt gives the plain MD5 of the value, while any salt changes it.
        assertEquals(MessageDigestUtils.getMD5Hash("value"), MessageDigestUtils.getMD5HashWithSalt("value", null));
        assertNotEquals(MessageDigestUtils.getMD5Hash("value"), MessageDigestUtils.getMD5HashWithSalt("value", "s".getBytes()));
    }

    @Test
    public void csFormUrlsMatchOnSchemeHostAndLegacyPath() {
        // Any https path on the listed hosts matches.
        assertTrue(DeviceParameterInjectionUtils.isCsFormUrl("https://contact-cc.line.me/any/path?q=1"));
        assertTrue(DeviceParameterInjectionUtils.isCsFormUrl("https://contact-cc.line-beta.me/"));
        // On this host only paths under /cs/ match, as the /help/ case below shows.
        assertTrue(DeviceParameterInjectionUtils.isCsFormUrl("https://line.naver.jp/cs/form"));
        assertTrue(DeviceParameterInjectionUtils.isCsFormUrl("https://beta.m.help.naver.com/lineapp/x"));
        // Plain http and a host with an extra suffix both fail.
        assertFalse(DeviceParameterInjectionUtils.isCsFormUrl("http://contact-cc.line.me/"));
        assertFalse(DeviceParameterInjectionUtils.isCsFormUrl("https://line.naver.jp/help/form"));
        assertFalse(DeviceParameterInjectionUtils.isCsFormUrl("https://contact-cc.line.me.example.com/"));
    }

    @Test
    public void injectionEscapesValuesAndFallsBackToTheConfiguredUser() {
        Application app = RuntimeEnvironment.getApplication();
        LineNoticeConfig.setUserId(null);
        WebView webView = new WebView(app);
        // The Java literal is a, backslash, b, quote, c; in the script the backslash is doubled
        // and the quote escaped so the value stays inside its single-quoted string.
        DeviceParameterInjectionUtils.injectDeviceParameterToCsForm(webView, null, null, "a\\b'c", "hash", "device-1");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("i.name='mail';i.value='a\\\\b\\'c';"));

        String info = DeviceParameterInjectionUtils.getDeviceStatusInfo(app, "unknown", "hash", "device-1");
        // Nine tab-separated fields: the first is the passed value, the fifth the device id, the
        // sixth the hash and the seventh a Base64 text.
        String[] fields = info.split("\t");
        assertEquals(9, fields.length);
        assertEquals("unknown", fields[0]);
        assertEquals("device-1", fields[4]);
        assertEquals("hash", fields[5]);
        assertEquals("UNKNOWN", new String(Base64.decode(fields[6], Base64.DEFAULT)));
    }
}
