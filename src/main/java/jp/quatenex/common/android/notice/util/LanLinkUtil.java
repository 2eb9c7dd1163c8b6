package jp.quatenex.common.android.notice.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Locale;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.commons.StringUtils;
import jp.quatenex.common.android.notice.model.LanSchmePair;

/**
 * Routes the links of notices and board pages: web links to the browser, store links to the Play
 * Store, lan-scheme links ("lan://host?query") by host, and anything else to the app itself.
 */
public class LanLinkUtil {
    private static LogObject log = new LogObject("LAN-Link");

    private static final String LAN_SCHEME = "lan";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    public static boolean isHttpWebLink(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isHttpsWebLink(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isPdfFileLink(Uri uri) {
        return uri.getPath() != null && uri.getPath().toLowerCase(Locale.ENGLISH).endsWith(".pdf");
    }

    public static boolean isMarketLink(Uri uri) {
        return "market".equalsIgnoreCase(uri.getScheme()) || "play.google.com".equalsIgnoreCase(uri.getHost());
    }

    public static boolean isLanLink(Uri uri) {
        return LAN_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isLanHostBrowser(String host) {
        return "browser".equalsIgnoreCase(host);
    }

    public static boolean isLanHostLanUserInfo(String host) {
        return "lanuserinfo".equalsIgnoreCase(host);
    }

    public static boolean isLanHostClose(String host) {
        return "close".equalsIgnoreCase(host);
    }

    /**
     * Splits "lan://host?query" into its host and the whole rest after the first "?" (which may
     * itself be a URL with a query); null when url is no lan link or has no host.
     */
    public static LanSchmePair getLanSchemePair(String url) {
        if (StringUtils.isEmpty(url) || !isLanLink(Uri.parse(url))) {
            return null;
        }
        String rest = url.substring(LAN_SCHEME.length() + 3);
        int q = rest.indexOf('?');
        String host = q < 0 ? rest : rest.substring(0, q);
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        if (StringUtils.isEmpty(host)) {
            return null;
        }
        return new LanSchmePair(host, q < 0 ? "" : rest.substring(q + 1));
    }

    public static void sendToBrowser(Context context, String url) {
        startView(context, url, true);
    }

    public static void sendToBrowserInCurrentTask(Context context, String url) {
        startView(context, url, false);
    }

    /**
     * Hands url to the app itself: a VIEW intent limited to the app's own package.
     */
    public static void sendLinkToApp(String url) {
        Context context = LineNoticeConfig.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log.error("sendLinkToApp no activity for " + url);
        }
    }

    /**
     * Opens a store link in the Play Store app; false when url is no store link or no Play Store is
     * there to take it.
     */
    public static boolean checkAndExecutePlayStore(Context context, String url) {
        if (StringUtils.isEmpty(url) || !isMarketLink(Uri.parse(url))) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(PLAY_STORE_PACKAGE);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /**
     * Opens an http or https link in the browser; false for any other link.
     */
    public static boolean checkAndExecuteWebLink(Context context, String url) {
        Uri uri = Uri.parse(url);
        if (!isHttpWebLink(uri) && !isHttpsWebLink(uri)) {
            return false;
        }
        sendToBrowser(context, url);
        return true;
    }

    /**
     * Runs a lan link: the browser host opens its query in the browser, any other host goes to the
     * app; false for a link that is no lan link.
     */
    public static boolean checkAndExecuteLanLink(Context context, String url) {
        LanSchmePair lanSchemePair = getLanSchemePair(url);
        if (lanSchemePair == null) {
            return false;
        }
        if (isLanHostBrowser(lanSchemePair.host)) {
            sendToBrowser(context, lanSchemePair.query);
        } else {
            sendLinkToApp(lanSchemePair.getFullScheme());
        }
        return true;
    }

    /**
     * Gives the page at url the user's hash as a cookie, then loads it.
     */
    public static void setCookieNLoadUrl(WebView webView, String url) {
        CookieManager.getInstance().setCookie(url, "userHash=" + ApiHelper.makeUserHash());
        webView.loadUrl(url);
    }

    private static void startView(Context context, String url, boolean newTask) {
        if (StringUtils.isEmpty(url)) {
            log.error("no url to open");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log.error("no activity for " + url);
        }
    }
}
