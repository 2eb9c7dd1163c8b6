package jp.quatenex.common.android.notice.notification.util;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.notification.db.NotificationPrefDBHelper;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;

/**
 * Date, read mark and white list rules of the notices.
 */
public class NotificationUtil {

    public enum ValidDateOption {
        /** Valid from open up to close, both included. */
        BETWEEN_OPEN_CLOSE
    }

    /**
     * @param open  start of the window, in milliseconds.
     * @param close end of the window, in milliseconds.
     */
    public static boolean isValidDate(long open, long close, ValidDateOption option) {
        long now = System.currentTimeMillis();
        return open <= now && now <= close;
    }

    /**
     * Marks a notice read, so that it is left out of the next lists. A repeat notice is not
     * marked and may come again.
     */
    public static void notifytReadNotification(int id, boolean repeat) {
        if (!repeat) {
            new NotificationPrefDBHelper(LineNoticeConfig.getContext()).insertReadNotification(id);
        }
    }

    public static boolean isReadNotification(int id) {
        return new NotificationPrefDBHelper(LineNoticeConfig.getContext()).isReadNotification(id);
    }

    /**
     * @return whether the notice is a maintenance that the current user may pass.
     */
    public static boolean isWhiteListMaintenance(NotificationData notice) {
        return notice.getType() == NotificationType.maintenance
                && notice.getWhiteList().contains(LineNoticeConfig.getUserId());
    }
}
