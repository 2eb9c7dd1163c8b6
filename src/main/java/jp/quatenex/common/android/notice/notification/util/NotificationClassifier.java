/*
 * Splits one list of notices into an on-screen order and a discard list, all inside the
 * constructor, so both getters only hand back lists that are already built. The loop routes each
 * notice by type: large banners are dropped, maintenance notices go to the front, update and
 * forceupdate notices compete for one slot, and page notices and all other types are collected
 * apart. After the loop the general and page groups are ordered and appended, giving maintenance
 * and the chosen update first, then general notices, then page notices.
 */
package jp.quatenex.common.android.notice.notification.util;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;

public class NotificationClassifier {

	/**
	 * Filled once by the constructor; the getter returns this list itself, so a caller's changes
	 * show up in later calls.
	 */
	private final List<NotificationData> sortedNotifications;
	private final List<NotificationData> unnecessaryNotifications;

	public NotificationClassifier(final List<NotificationData> notiList) {
		sortedNotifications = new ArrayList<NotificationData>();
		unnecessaryNotifications = new ArrayList<NotificationData>();
		classifyNotifications(notiList);
	}

	/**
	 * 分類・ソート済みのお知らせ一覧を取得する。
	 */
	public List<NotificationData> getSortedNotifications() {
		return sortedNotifications;
	}

	/**
	 * 画面に表示する必要がないお知らせ一覧を取得する。
	 */
	public List<NotificationData> getUnnecessaryNotifications() {
		return unnecessaryNotifications;
	}

	/**
	 * 渡された未分類のお知らせ一覧を分類、ソートして各々のlistに格納する。
	 */
	private void classifyNotifications(final List<NotificationData> notiList) {
		List<NotificationData> unsortedPageNotifications = new ArrayList<NotificationData>();
		List<NotificationData> unsortedGeneralNotifications = new ArrayList<NotificationData>();

		// Current winner among update and forceupdate notices; stays null when the input has none,
		// which skips the insertion step below.
		NotificationData importantNotification = null;

		for (NotificationData notice : notiList) {
			// Banners skipped here are recorded in neither list.
			if (notice.getType() == NotificationType.banner2 || notice.getType() == NotificationType.bannerlg) {
				// 大きなバナーは無視する
				continue;
			} else if (notice.getType() == NotificationType.page) {
				unsortedPageNotifications.add(notice);
			} else if (notice.getType() == NotificationType.update || notice.getType() == NotificationType.forceupdate) {
				importantNotification = findPriorityNotification(importantNotification, notice);
			} else if (notice.getType() == NotificationType.maintenance) {
				// メンテナンスは先頭に詰めておく
				sortedNotifications.add(0, notice);
			} else {
				unsortedGeneralNotifications.add(notice);
			}
		}

		// Each maintenance notice was inserted at index 0, so they now sit in reverse input order:
		// inputs M1, M2 give [M2, M1]. The return value of the sort call is ignored, so its effect
		// is on these lists themselves.
		NotificationSortUtil.sortNotifiactionsByIdDesc(unsortedGeneralNotifications);
		NotificationSortUtil.sortNotifiactionsByIdDesc(unsortedPageNotifications);

		if (importantNotification != null) {
			// A forceupdate always goes to index 0, ahead of any maintenance. A plain update goes
			// after every maintenance notice, which are all the list holds so far.
			boolean isAlreadyClassified = sortedNotifications.size() > 0
					&& sortedNotifications.get(0).getType() == NotificationType.maintenance
					&& importantNotification.getType() != NotificationType.forceupdate;
			// Example: [M1] plus update U gives [M1, U], and [M1] plus forceupdate F gives [F,
			// M1]; with no maintenance either one lands at index 0.
			if (isAlreadyClassified) {
				sortedNotifications.add(importantNotification);
			} else {
				sortedNotifications.add(0, importantNotification);
			}
		}

		// 最後にリストを統合
		if (unsortedGeneralNotifications.size() > 0) {
			sortedNotifications.addAll(unsortedGeneralNotifications);
		}
		if (unsortedPageNotifications.size() > 0) {
			sortedNotifications.addAll(unsortedPageNotifications);
		}
	}


	/**
	 * 同じパターンの通知の中で一番優先度の高いものを取得する。
	 * @param oldNotification すでに優先通知と決まっている通知
	 * @param newNotification 新しく入ってきた通知
	 * @return 優先順位の高いもの
	 */
	private NotificationData findPriorityNotification(final NotificationData oldNotification, final NotificationData newNotification) {

		// The first update notice seen simply becomes the winner with nothing discarded; each
		// later call discards exactly one, so k update notices leave k - 1 in the unnecessary
		// list.
		if (oldNotification == null) {
			return newNotification;
		}

		final boolean isNewNotificationHighPriority = comparePriorityNotifications(oldNotification, newNotification);

		if (isNewNotificationHighPriority) {
			unnecessaryNotifications.add(oldNotification);
			return newNotification;
		} else {
			unnecessaryNotifications.add(newNotification);
			return oldNotification;
		}

	}

	/**
	 * お知らせの優先度を比較する。
	 * アップデートお知らせが複数ある場合などの場合に利用する
	 * @param oldNotification すでに優先通知と決まっている通知
	 * @param newNotification 新しく入ってきた通知
	 * @return trueの場合newを優先とする、falseの場合はoldを優先とする
	 */
	private boolean comparePriorityNotifications(final NotificationData oldNotification, final NotificationData newNotification) {
		if (oldNotification.getType() != NotificationType.forceupdate
				&& newNotification.getType() == NotificationType.forceupdate) {
			return true;
		} else if (oldNotification.getType() == NotificationType.forceupdate
				&& newNotification.getType() != NotificationType.forceupdate) {
			return false;
		} else {// どちらもアップデートお知らせの場合は、idが大きい方を優先
			// Ties go to the newer argument: two updates with id 7 keep the one later in the
			// input, while old id 9 against new id 4 keeps old.
			if (newNotification.getId() >= oldNotification.getId()) {
				return true;
			} else {
				return false;
			}
		}
	}
}
