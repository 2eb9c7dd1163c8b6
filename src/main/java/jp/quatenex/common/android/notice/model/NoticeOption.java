package jp.quatenex.common.android.notice.model;

import java.util.ArrayList;

import jp.quatenex.common.android.notice.notification.model.NotificationType;

/**
 * Decides what type of notice data to check. Only notices whose type is in {@link #getTypes()}
 * are kept.
 */
public class NoticeOption {

    private final ArrayList<NotificationType> types = new ArrayList<NotificationType>();

    /**
     * Adds every type a notice request checks by default: popups, pages and banners.
     */
    public void addDefaultType() {
        types.add(NotificationType.system);
        types.add(NotificationType.page);
        types.add(NotificationType.update);
        types.add(NotificationType.forceupdate);
        types.add(NotificationType.maintenance);
        types.add(NotificationType.banner);
        types.add(NotificationType.banner2);
        types.add(NotificationType.bannerlg);
    }

    /**
     * The types to check. The list may be changed before the option is passed on.
     */
    public ArrayList<NotificationType> getTypes() {
        return types;
    }
}
