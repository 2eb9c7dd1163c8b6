package jp.quatenex.common.android.notice;

import android.content.Context;

import java.util.Locale;
import java.util.Map;

import jp.quatenex.common.android.notice.model.CSFormData;

/**
 * The environment every notice request reads. An app sets it once, before any other call: at least
 * the context, the app id and the host of the notice server (scheme, host and port, with no
 * trailing slash, for example "http://127.0.0.1:8080").
 */
public final class LineNoticeConfig {

    private static Context context;
    private static String host;
    private static String appId;
    private static String language;
    private static String country;
    private static String userId;
    private static String userHashCache;
    private static boolean newly;
    private static boolean debug;
    private static boolean cs20Enable;
    private static boolean sendStatisticEnable = true;
    private static Map<String, String> extras;
    private static CSFormData csFormData;
    private static AbstractLineNoticeListener listener;
    private static LineNoticeStatListener lineNoticeStatListener;

    private LineNoticeConfig() {
    }

    /**
     * @throws IllegalStateException when no context was set.
     */
    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("LineNoticeConfig context is not set");
        }
        return context;
    }

    /**
     * The application context of the given one is kept; null clears it.
     */
    public static void setContext(Context context) {
        LineNoticeConfig.context = context == null ? null : context.getApplicationContext();
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        LineNoticeConfig.host = host;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        LineNoticeConfig.appId = appId;
    }

    /**
     * The language set, or the device's when none was set.
     */
    public static String getLanguage() {
        return language != null ? language : Locale.getDefault().getLanguage();
    }

    public static void setLanguage(String language) {
        LineNoticeConfig.language = language;
    }

    /**
     * The country set, or the device's when none was set.
     */
    public static String getCountry() {
        return country != null ? country : Locale.getDefault().getCountry();
    }

    public static void setCountry(String country) {
        LineNoticeConfig.country = country;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        LineNoticeConfig.userId = userId;
        userHashCache = null;
    }

    /**
     * The hash that {@link jp.quatenex.common.android.notice.api.ApiHelper#makeUserHash()} made
     * last for the current user; null before that.
     */
    public static String getUserHashCache() {
        return userHashCache;
    }

    public static void setUserHashCache(String userHashCache) {
        LineNoticeConfig.userHashCache = userHashCache;
    }

    public static boolean isNewly() {
        return newly;
    }

    public static void setNewly(boolean newly) {
        LineNoticeConfig.newly = newly;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        LineNoticeConfig.debug = debug;
    }

    public static boolean isCs20Enable() {
        return cs20Enable;
    }

    public static void setCs20Enable(boolean cs20Enable) {
        LineNoticeConfig.cs20Enable = cs20Enable;
    }

    public static CSFormData getCsFormData() {
        return csFormData;
    }

    public static void setCsFormData(CSFormData csFormData) {
        LineNoticeConfig.csFormData = csFormData;
    }

    /**
     * Whether the notice screens send their statistic logs; on unless set off.
     */
    public static boolean getSendStatisitcEnable() {
        return sendStatisticEnable;
    }

    public static void setSendStatisitcEnable(boolean sendStatisticEnable) {
        LineNoticeConfig.sendStatisticEnable = sendStatisticEnable;
    }

    /**
     * Extra query parameters the board pages get, already URL-safe.
     */
    public static Map<String, String> getExtras() {
        return extras;
    }

    public static void setExtras(Map<String, String> extras) {
        LineNoticeConfig.extras = extras;
    }

    public static AbstractLineNoticeListener getListener() {
        return listener;
    }

    public static void setListener(AbstractLineNoticeListener listener) {
        LineNoticeConfig.listener = listener;
    }

    public static LineNoticeStatListener getLineNoticeStatListener() {
        return lineNoticeStatListener;
    }

    public static void setLineNoticeStatListener(LineNoticeStatListener lineNoticeStatListener) {
        LineNoticeConfig.lineNoticeStatListener = lineNoticeStatListener;
    }
}
