package jp.quatenex.common.android.notice.api;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.commons.StringUtils;
import jp.quatenex.common.android.notice.util.security.MessageDigestUtils;

/**
 * The notice server's address and the URLs built on it. The board page URLs carry no query: the
 * board adds it.
 */
public final class ApiHelper {

    /** App id, subcategory, notice id. */
    public static final String SEND_LOG_URL = "/v1/%s/android/log/%s/%s?userHash=%s";
    /** App id, category. */
    public static final String BOARD_WEB_URL = "/v1/%s/android/%s/board";
    /** App id, "pc" or "mobile". */
    public static final String BOARD_WEB_HELP_URL = "/v1/%s/android/help/board/%s";
    /** App id, document id. */
    public static final String BOARD_WEB_TERMS_URL = "/v1/%s/android/terms/board/%s";

    private ApiHelper() {
    }

    /**
     * The server set in {@link LineNoticeConfig#setHost(String)}.
     */
    public static String getHost() {
        return LineNoticeConfig.getHost();
    }

    public static String getSendLogUrl(String subCategory, String id) {
        return getHost() + String.format(SEND_LOG_URL, LineNoticeConfig.getAppId(), subCategory, id, makeUserHash());
    }

    public static String getBoardWebUrl(String category) {
        return getHost() + String.format(BOARD_WEB_URL, LineNoticeConfig.getAppId(), category);
    }

    public static String getBoardWebHelpUrl(boolean pcView) {
        return getHost() + String.format(BOARD_WEB_HELP_URL, LineNoticeConfig.getAppId(), pcView ? "pc" : "mobile");
    }

    public static String getBoardWebTermsUrl(String documentId) {
        return getHost() + String.format(BOARD_WEB_TERMS_URL, LineNoticeConfig.getAppId(), documentId);
    }

    /**
     * The SHA-256 of the user id salted with the app id, kept as the config's user hash cache; ""
     * when no user id is set.
     */
    public static String makeUserHash() {
        String userId = LineNoticeConfig.getUserId();
        if (StringUtils.isEmpty(userId)) {
            return "";
        }
        String appId = LineNoticeConfig.getAppId();
        String hash = MessageDigestUtils.getSHA256HashWithSalt(userId.getBytes(), appId == null ? null : appId.getBytes());
        LineNoticeConfig.setUserHashCache(hash);
        return hash;
    }
}
