package jp.quatenex.common.android.notice.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Cookies of the board WebView: syncing while the board is shown, and clearing them (the user hash
 * cookie that LanLinkUtil.setCookieNLoadUrl sets among them) when it stops.
 */
public class NoticeCookieManager {
    public static void createCookieSyncManager(Context context) {
        CookieSyncManager.createInstance(context);
    }

    public static void startCookieSync() {
        CookieSyncManager.getInstance().startSync();
    }

    public static void stopCookieSync() {
        CookieSyncManager.getInstance().stopSync();
    }

    public static void clearNoticeCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
