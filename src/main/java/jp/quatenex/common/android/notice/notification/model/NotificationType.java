package jp.quatenex.common.android.notice.notification.model;

/**
 * The kinds of notice; the names are the "type" values the server sends.
 */
public enum NotificationType {
    system, page, banner, banner2, bannerlg, update, forceupdate, maintenance
}
