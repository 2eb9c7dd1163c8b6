package jp.quatenex.common.android.notice.notification;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.api.LineNoticeGetter;
import jp.quatenex.common.android.notice.bo.NoticeAsyncTask;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.handler.NoticeJsonHandler;
import jp.quatenex.common.android.notice.model.NoticeApiResultPack;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.model.NoticeException;
import jp.quatenex.common.android.notice.model.NoticeOption;
import jp.quatenex.common.android.notice.notification.control.NotificationDataManager;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.common.android.notice.notification.util.NotificationClassifier;
import jp.quatenex.common.android.notice.notification.util.NotificationSortUtil;
import jp.quatenex.common.android.notice.notification.util.NotificationUtil;

/**
 * Requests the notice list, keeps what the option and categories ask for, and holds the state of
 * the notice screen.
 */
public class NotificationManager {

    private static LogObject log = new LogObject("LAN-NotificationManager");

    /**
     * The %s slot is filled with the app id, for example "/v1/a/android/notification/list".
     */
    public static final String NOTIFICATION_LIST_URL = "/v1/%s/android/notification/list";

    private static boolean running = false;
    private static Activity notificationInstance = null;

    /** The list the server sent last, before any filtering. */
    private static List<NotificationData> lastServerNotices = null;
    private static NoticeOption lastOption = null;
    private static ArrayList<String> lastCategories = null;
    /** The banners of the last list, which the notice screen leaves alone. */
    private static List<NotificationData> lastBanners = null;

    /**
     * Requests the notices, keeps the option's types, the categories, the notices open now and
     * those not read, orders them with {@link NotificationClassifier} and keeps the result as the
     * last notice list.
     *
     * @param show       whether to show the notices as well.
     * @param remoteCall whether to request the server, or filter the list it sent last again.
     *                   Before any list came, the server is asked anyway.
     * @param categories the categories to keep; null keeps all.
     */
    public static void executeNotices(final boolean show, boolean remoteCall, NoticeOption option, ArrayList<String> categories, final LineNoticeCallback<UnifiedNotices> callback) {
        lastOption = option;
        lastCategories = categories;
        new NotificationListTask(remoteCall || lastServerNotices == null, option, categories, show, callback).executeParallel();
    }

    /**
     * Requests the notices again with the last option and categories, refreshing the last list.
     */
    public static void syncNoticeWithServer() {
        executeNotices(false, true, lastOption, lastCategories, null);
    }

    /**
     * Picks the banners of the last list shown in the given banner view.
     *
     * @param bannerViewId the banner view the banners belong to.
     * @param types        the banner types to keep.
     */
    public static List<NotificationData> getBanners(String bannerViewId, ArrayList<NotificationType> types) {
        List<NotificationData> banners = new ArrayList<NotificationData>();
        if (lastBanners == null) {
            return banners;
        }
        for (NotificationData notice : lastBanners) {
            if (types.contains(notice.getType()) && bannerViewId.equals(notice.getBannerViewId())) {
                banners.add(notice);
            }
        }
        return banners;
    }

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean running) {
        NotificationManager.running = running;
    }

    /**
     * @return the notice activity showing now, or null.
     */
    public static Activity getNotificationInstance() {
        return notificationInstance;
    }

    public static void setNotificationInstance(Activity activity) {
        notificationInstance = activity;
    }

    /**
     * Keeps the notices the option and the categories ask for, open now and not read, and makes
     * them the last list: the notices in {@link NotificationClassifier} order, then the banners by
     * id descending.
     */
    static UnifiedNotices filterNotices(List<NotificationData> noticeList, NoticeOption option, ArrayList<String> categories) {
        List<NotificationData> notices = new ArrayList<NotificationData>();
        List<NotificationData> banners = new ArrayList<NotificationData>();
        for (NotificationData notice : noticeList) {
            if (!option.getTypes().contains(notice.getType())
                    || (categories != null && !categories.contains(notice.getCategory()))
                    || !NotificationUtil.isValidDate(notice.getOpen(), notice.getClose(), NotificationUtil.ValidDateOption.BETWEEN_OPEN_CLOSE)
                    || NotificationUtil.isReadNotification(notice.getId())) {
                continue;
            }
            if (notice.getType() == NotificationType.banner || notice.getType() == NotificationType.banner2 || notice.getType() == NotificationType.bannerlg) {
                banners.add(notice);
            } else {
                notices.add(notice);
            }
        }

        // The notices the classifier sets aside as unnecessary are left out.
        NotificationClassifier classifier = new NotificationClassifier(notices);
        NotificationSortUtil.sortNotifiactionsByIdDesc(banners);

        List<NotificationData> lastNoticeList = new ArrayList<NotificationData>(classifier.getSortedNotifications());
        lastNoticeList.addAll(banners);
        NotificationDataManager.setLastNoticeList(lastNoticeList);
        lastBanners = new ArrayList<NotificationData>(banners);
        return new UnifiedNotices(new ArrayList<NotificationData>(classifier.getSortedNotifications()), banners);
    }

    /**
     * Fetches the notice list, or takes the last one, then filters it on the main thread.
     */
    private static class NotificationListTask extends NoticeAsyncTask<UnifiedNotices> {

        private final boolean remoteCall;
        private final NoticeOption option;
        private final ArrayList<String> categories;
        private final boolean show;

        NotificationListTask(boolean remoteCall, NoticeOption option, ArrayList<String> categories, boolean show, LineNoticeCallback<UnifiedNotices> callback) {
            super(callback);
            this.remoteCall = remoteCall;
            this.option = option;
            this.categories = categories;
            this.show = show;
        }

        @Override
        protected NoticeCallbackResult<UnifiedNotices> preApiExecute() {
            // The read marks are kept through the context, so there is nothing to do without it.
            try {
                LineNoticeConfig.getContext();
            } catch (Exception e) {
                log.error("NotificationListTask context is null");
                return new NoticeCallbackResult<UnifiedNotices>(new NoticeException(NoticeException.Type.ILLEGAL_PARAMETER, "context is null"));
            }
            if (!remoteCall) {
                return new NoticeCallbackResult<UnifiedNotices>(new NoticeApiResultPack<UnifiedNotices>(new UnifiedNotices(lastServerNotices, null)));
            }
            return null;
        }

        @Override
        protected NoticeApiResultPack<UnifiedNotices> getApiResult() {
            LineNoticeGetter<UnifiedNotices> getter = new LineNoticeGetter<UnifiedNotices>();
            getter.setJsonHandler(new NoticeJsonHandler<UnifiedNotices>(new UnifiedNotices()));
            return getter.getData(ApiHelper.getHost() + String.format(NOTIFICATION_LIST_URL, LineNoticeConfig.getAppId()));
        }

        @Override
        protected void postExecute(NoticeCallbackResult<UnifiedNotices> result) {
            if (!result.isSuccess()) {
                log.error("notice list request failed: " + result.getException());
                return;
            }
            if (remoteCall) {
                lastServerNotices = result.getResult().getNotices();
            }
            UnifiedNotices notices = filterNotices(result.getResult().getNotices(), option, categories);
            result.setResult(notices);
            if (remoteCall) {
                for (NotificationData banner : notices.getBanners()) {
                    new ImageDownloadTask(banner.getImageUrl(), banner.getId()).execute();
                }
            }
            if (show && !isRunning() && getNotificationInstance() == null) {
                // The show path: NoticeNotificationActivity starts here and shows the last list.
                LineNoticeConfig.getContext().startActivity(new Intent(LineNoticeConfig.getContext(), NoticeNotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
