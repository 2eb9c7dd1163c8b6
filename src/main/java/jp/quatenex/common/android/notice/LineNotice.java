package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.log.SendLogTask;

/**
 * Entry points shared by the notice screens.<br/>
 * To use this class, you have to set your own environment in {@link LineNoticeConfig} first.
 */
public final class LineNotice {

    private LineNotice() {
    }

    /**
     * Send a statistic log.
     *
     * @param subCategory what happened, for example "showNotice", "notice" or "close".
     * @param id          the notice id.
     * @param callback    receives the raw server answer; may be null.
     */
    public static void sendLog(String subCategory, String id, LineNoticeCallback<String> callback) {
        new SendLogTask(subCategory, id, callback).executeParallel();
    }
}
