package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.notification.model.NotificationType;

/**
 * Hears each notice the notice screen shows.
 */
public interface LineNoticeStatListener {
    void onDisplayPopup(int id, NotificationType type);
}
