/*
 * Gathers device and account details, packs them into one tab-separated line, and adds that line
 * with a phone number and a mail address as hidden inputs to the contact form loaded in a WebView.
 * injectDeviceParameterToCsForm fills missing arguments from LineNoticeConfig and has
 * getDeviceStatusInfo assemble the line from build data, package info, carrier, network type and a
 * local IP address. It then sends three scripts built by makeCsParameterValueInjectionJs through
 * executeJavascript. The URL checks let a caller decide beforehand whether a page is such a form.
 * Every member is static and the class keeps no mutable state.
 */
package jp.quatenex.common.android.notice.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Pattern;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.commons.StringUtils;
import jp.quatenex.common.android.notice.util.security.MessageDigestUtils;

/**
 * WebViewに端末情報を注入するためのユーティリティ。
 */
public class DeviceParameterInjectionUtils {

    private static final String TAG = DeviceParameterInjectionUtils.class.getSimpleName();
    /**
     * Compared with the active mobile network's extra info to recognise one specific carrier.
     */
    private static final String ACCESS_POINT_NAME_MVNO_LINE_MOBILE_JP = "line.me";

    @Deprecated
    private static final Pattern LEGACY_CONTACT_US_URL_PATTERN_BETA = Pattern.compile(
            "^https://((line|line-web)[.]beta[.]naver[.]jp/cs/|contact[.]line-beta[.]me/|beta[.]m[.]help[.]naver[.]com/lineapp/).*");
    @Deprecated
    private static final Pattern LEGACY_CONTACT_US_URL_PATTERN_REAL = Pattern.compile(
            "^https://((line|line-web)[.]naver[.]jp/cs/|contact[.]line[.]me/|m[.]help[.]naver[.]com/lineapp/).*");

    /**
     * Only the scheme and authority of these URIs are used, by isCsForm20Url.
     */
    private static final Uri CS_FORM_2_0_URL_BETA = Uri.parse("https://contact-cc.line-beta.me/");
    private static final Uri CS_FORM_2_0_URL_REAL = Uri.parse("https://contact-cc.line.me/");

    private DeviceParameterInjectionUtils() {
        // Private constructor
    }

    /**
     * True when the URL fully matches either legacy pattern, each of which accepts any suffix
     * after its prefix, or passes isCsForm20Url.
     */
    public static boolean isCsFormUrl(final String url) {
        return LEGACY_CONTACT_US_URL_PATTERN_BETA.matcher(url).matches()
                || LEGACY_CONTACT_US_URL_PATTERN_REAL.matcher(url).matches()
                || isCsForm20Url(url);
    }

    /**
     * Path, query and fragment are ignored, so any page under either host counts; an explicit port
     * changes the authority and no longer matches, and a URL without a scheme never matches
     * because its scheme is null.
     */
    public static boolean isCsForm20Url(final String url) {
        final Uri uri = Uri.parse(url);
        if (CS_FORM_2_0_URL_REAL.getScheme().equals(uri.getScheme()) &&
                CS_FORM_2_0_URL_REAL.getAuthority().equals(uri.getAuthority())) {
            return true;
        }
        return CS_FORM_2_0_URL_BETA.getScheme().equals(uri.getScheme()) &&
                CS_FORM_2_0_URL_BETA.getAuthority().equals(uri.getAuthority());
    }

    /**
     * Inject phone number, mail address and device information to CS form url.
     *
     * @param webView web view
     * @param mid member ID
     * @param normalizedPhoneNumber 電話番号(Nullの場合はブランクを入れる。)
     * @param mailAddress メールアドレス(Nullの場合はブランクを入れる。)
     * @param appUserHash User hash
     * @param udid 端末ID(空の場合は端末から算出する。)
     */
    public static void injectDeviceParameterToCsForm(WebView webView,
                                                     String mid,
                                                     String normalizedPhoneNumber,
                                                     String mailAddress,
                                                     String appUserHash,
                                                     String udid) {
        if (webView == null) {
            return;
        }

        // Fallback chain: mid takes the configured user id, which itself becomes "unknown" when
        // unset; an empty appUserHash takes the cached hash, which may still be empty and is then
        // written as an empty field.
        String userId = LineNoticeConfig.getUserId();
        if (TextUtils.isEmpty(userId)) {
            userId = "unknown";
        }

        if (TextUtils.isEmpty(mid)) {
            mid = userId;
        }

        if (TextUtils.isEmpty(appUserHash)) {
            appUserHash = LineNoticeConfig.getUserHashCache();
        }

        final Context context = webView.getContext();
        // An empty udid is derived inside getDeviceStatusInfo from ANDROID_ID, and that path
        // throws a RuntimeException when the id is rejected.
        final String deviceInfo = getDeviceStatusInfo(context, mid, appUserHash, udid);

        if (LineNoticeConfig.isDebug()) {
            Log.d(TAG, "Device Info: " + deviceInfo);
        }
        String base64EncodedDeviceInfo;
        try {
            final byte[] deviceInfoBytes = deviceInfo.getBytes("UTF-8");
            // NO_WRAP keeps the Base64 text on one line, and the Base64 alphabet has no quote or
            // backslash, so the value sits in a single-quoted JavaScript literal unchanged.
            base64EncodedDeviceInfo = Base64.encodeToString(deviceInfoBytes, Base64.NO_WRAP);
        } catch (final UnsupportedEncodingException ueEx) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(ueEx);
        }

        // Three separate scripts run in the order lineInfo, phone, mail, each appending its own
        // hidden input.
        executeJavascript(webView, makeCsParameterValueInjectionJs("lineInfo", base64EncodedDeviceInfo));

        // Null or empty values become an empty string because escapeJsString calls replace on its
        // argument and cannot take null.
        if (TextUtils.isEmpty(normalizedPhoneNumber)) {
            normalizedPhoneNumber = "";
        }

        if (LineNoticeConfig.isDebug()) {
            Log.v(TAG, "Phone number: " + normalizedPhoneNumber);
        }

        executeJavascript(webView, makeCsParameterValueInjectionJs("phone", normalizedPhoneNumber));

        if (TextUtils.isEmpty(mailAddress)) {
            mailAddress = "";
        }

        if (LineNoticeConfig.isDebug()) {
            Log.v(TAG, "Mail address: " + mailAddress);
        }

        executeJavascript(webView, makeCsParameterValueInjectionJs("mail", mailAddress));
    }

    private static String makeCsParameterValueInjectionJs(String injectElementName, String injectValue) {
        // For name phone and value 0312 this yields javascript:var i =
        // document.createElement('input');i.type='hidden';i.name='phone';i.value='0312';var f =
        // document.getElementsByName('inquiryForm')[0];f.appendChild(i); if the page has no
        // element named inquiryForm, f is undefined and the script stops before appending. Only
        // the value is escaped; every caller passes a fixed name.
        return "javascript:"
                + "var i"
                + " = document.createElement('input');"
                + "i.type='hidden';"
                + ("i.name='" + injectElementName + "';")
                + ("i.value='" + escapeJsString(injectValue) + "';")
                + "var f = document.getElementsByName('inquiryForm')[0];"
                + "f.appendChild(i);";
    }

    /**
     * シングルクォートで囲まれたJavaScript文字列リテラル用にエスケープする。
     */
    private static String escapeJsString(String value) {
        // Backslashes must be doubled before quotes are escaped, otherwise the backslash added in
        // front of each quote would be doubled as well: it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Field order is mid, OS release, model, app versionName, device token, user hash, Base64
     * carrier name, network type name and IP address, joined by tabs; only the model has tabs
     * stripped, and the carrier name is Base64 so it cannot contain one.
     */
    static String getDeviceStatusInfo(final Context context,
                                      final String mid,
                                      final String userHash,
                                      final String deviceToken) {
        String utilUserHash = userHash;
        if (TextUtils.isEmpty(utilUserHash)) {
            utilUserHash = "";
        }

        final String osVersion = Build.VERSION.RELEASE;
        final String device = Build.MODEL;
        String utilDeviceToken = deviceToken;
        if (TextUtils.isEmpty(utilDeviceToken)) {
            utilDeviceToken = DeviceParameterInjectionUtils.getDeviceTokenNew(context);
        }
        String lineVersion = "";
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the package lookup fails, versionName stays an empty field instead of aborting
            // the whole line.
            lineVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String carrierName = getCarrierName(context);
        String base64EncodedCarrierName;
        try {
            final byte[] carrierNameBytes = carrierName.getBytes("UTF-8");
            base64EncodedCarrierName = Base64.encodeToString(carrierNameBytes, Base64.NO_WRAP);
        } catch (final UnsupportedEncodingException ueEx) {
            throw new RuntimeException(ueEx);
        }

        NetworkType networkType;
        // Wi-Fi is checked first; with no active network both checks are false and UNKNOWN is
        // written.
        if (isWifi(context)) {
            networkType = NetworkType.WIFI;
        } else if (isMobileNetwork(context)) {
            networkType = NetworkType.CELLULAR;
        } else {
            networkType = NetworkType.UNKNOWN;
        }

        String ipAddress = getIpAddress();
        StringBuilder builder = new StringBuilder()
                .append(mid).append("\t")
                .append(osVersion).append("\t")
                .append(device.replaceAll("\t", "")).append("\t")
                .append(lineVersion).append("\t")
                .append(utilDeviceToken).append("\t")
                .append(utilUserHash).append("\t")
                .append(base64EncodedCarrierName).append("\t")
                .append(networkType.getTypeName()).append("\t")
                .append(ipAddress);

        return builder.toString();
    }

    /**
     * 新しいデバイストークン。内部でMD5ハッシュ化される。
     */
    public static String getDeviceTokenNew(final Context context) {
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // An id that StringUtils.isNotEmpty rejects throws a RuntimeException instead of being
        // hashed.
        if (!StringUtils.isNotEmpty(deviceId)) {
            throw new RuntimeException("device id is null...!!!");
        }

        return MessageDigestUtils.getMD5Hash(deviceId);
    }

    /**
     * Returns the first IP address that is neither wildcard, loopback nor link-local.
     */
    public static String getLocalIPAddress() {
        try {
            // Returns the first qualifying address in enumeration order, IPv4 or IPv6, and null
            // when none qualifies or the interfaces cannot be listed.
            for (final Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
                    niEnum.hasMoreElements();) {
                final NetworkInterface nInterface = niEnum.nextElement();
                for (final Enumeration<InetAddress> inetEnum = nInterface.getInetAddresses();
                        inetEnum.hasMoreElements();) {
                    final InetAddress inetAddress = inetEnum.nextElement();
                    if (!inetAddress.isAnyLocalAddress()
                            && !inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            if (LineNoticeConfig.isDebug()) {
                Log.w(TAG, e);
            }
        }
        return null;
    }

    /**
     * モバイルネットワークのステータス
     * @param context このメソッドをコールしたコンテキスト
     * @return {@code true}はモバイルネットワークに接続中、{@code false}は接続していない
     */
    public static boolean isMobileNetwork(final Context context) {
        // WiMAX counts as mobile here; a missing connectivity service or no active network yields
        // false.
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && (info.getType() == ConnectivityManager.TYPE_MOBILE
                    || info.getType() == ConnectivityManager.TYPE_WIMAX);
        }
        return false;
    }

    /**
     * Wi-fiネットワークのステータス
     * @param context このメソッドをコールしたコンテキスト
     * @return {@code true}はWi-fiネットワークに接続中、{@code false}は接続していない
     */
    public static boolean isWifi(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && (info.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return false;
    }

    private static String getCarrierName(final Context context) {
        String carrierName = null;

        final TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The operator name is read only when the SIM is ready; otherwise, or when the name comes
        // back empty, OPERATOR_NAME_UNKNOWN is returned.
        if (tManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // A match in isMaybeLineMobile replaces the operator name with a fixed carrier label.
            if (isMaybeLineMobile(context)) {
                carrierName = "LINE Mobile";
            } else {
                carrierName = tManager.getSimOperatorName();
            }
        }

        if (TextUtils.isEmpty(carrierName)) {
            carrierName = OPERATOR_NAME_UNKNOWN;
        }
        return carrierName;
    }

    private static boolean isMaybeLineMobile(final Context context) {
        final ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }

        final int networkType = networkInfo.getType();
        // Only mobile and WiMAX networks have their extra info compared with the access point
        // constant; on Wi-Fi this returns false and the SIM operator name is used instead.
        if (networkType == ConnectivityManager.TYPE_MOBILE || networkType == ConnectivityManager.TYPE_WIMAX) {
            return ACCESS_POINT_NAME_MVNO_LINE_MOBILE_JP.equals(networkInfo.getExtraInfo());
        }

        return false;
    }

    private static String getIpAddress() {
        String ipAddress = getLocalIPAddress();
        if (TextUtils.isEmpty(ipAddress)) {
            // A missing local address is written as the loopback address, so the IP field is never
            // empty.
            ipAddress = "127.0.0.1";
        }
        return ipAddress;
    }

    private static void executeJavascript(final WebView webView, final String url) {
        // evaluateJavascript is used from KitKat on with no result callback; the leading
        // javascript: text then parses as a statement label, so the same string works on both
        // paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(url, null);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Package-visible so code in the same package can compare against the fallback carrier name.
     */
    static final String OPERATOR_NAME_UNKNOWN = "UNKNOWN";

    /**
     * The label, not the constant itself, is written into the device info line; each label equals
     * its constant's name.
     */
    enum NetworkType {
        CELLULAR("CELLULAR"),
        WIFI("WIFI"),
        UNKNOWN("UNKNOWN");

        private final String networkType;

        NetworkType(final String value) {
            networkType = value;
        }

        String getTypeName() {
            return networkType;
        }
    }

}
