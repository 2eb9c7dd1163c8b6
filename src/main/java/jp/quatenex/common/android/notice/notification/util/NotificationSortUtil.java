package jp.quatenex.common.android.notice.notification.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.quatenex.common.android.notice.notification.model.NotificationData;

/**
 * Sorts notice lists in place.
 */
public class NotificationSortUtil {

    /**
     * Sorts the list by id, the largest (newest) first.
     */
    public static void sortNotifiactionsByIdDesc(List<NotificationData> notiList) {
        Collections.sort(notiList, new Comparator<NotificationData>() {
            @Override
            public int compare(NotificationData lhs, NotificationData rhs) {
                return Integer.compare(rhs.getId(), lhs.getId());
            }
        });
    }
}
