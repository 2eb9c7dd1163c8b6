package jp.quatenex.common.android.notice.notification.control;

import java.util.List;

import jp.quatenex.common.android.notice.notification.model.NotificationData;

/**
 * Holds the last notice list: the notices in the order they are shown, then the banners. The
 * notice screen removes each notice from it once it is done with it.
 */
public class NotificationDataManager {

    private static List<NotificationData> lastNoticeList = null;

    /**
     * @return the last list, or null before any notice request has finished.
     */
    public static List<NotificationData> getLastNoticeList() {
        return lastNoticeList;
    }

    public static void setLastNoticeList(List<NotificationData> noticeList) {
        lastNoticeList = noticeList;
    }
}
