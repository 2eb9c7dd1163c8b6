package jp.quatenex.common.android.notice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.board.model.DocumentList;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.model.NoticeOption;
import jp.quatenex.common.android.notice.notification.db.NotificationPrefDBHelper;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.common.android.notice.notification.util.NotificationUtil;
import jp.quatenex.noticeserver.NoticeServer;

/**
 * Notices, banners and the board through LineNoticeLG, as an app calls them, on Robolectric,
 * against the notice server stand-in:
 * run with mvn -o -q test -Dtest=NoticeNotificationsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeNotificationsExample {

    private static void print(String what, List<NotificationData> notices) {
        System.out.println(what + ":");
        for (NotificationData notice : notices) {
            System.out.println("  " + notice.getId() + " " + notice.getType() + " [" + notice.getCategory() + "] " + notice.getTitle()
                    + (notice.getType() == NotificationType.maintenance ? " white list passes: " + NotificationUtil.isWhiteListMaintenance(notice) : ""));
        }
    }

    private static UnifiedNotices getNotices(boolean remoteCall, NoticeOption option, ArrayList<String> categories) throws InterruptedException {
        NoticeWait<UnifiedNotices> wait = new NoticeWait<>();
        LineNoticeLG.getNotices(remoteCall, option, categories, wait);
        NoticeCallbackResult<UnifiedNotices> result = wait.get();
        System.out.println("success " + result.isSuccess());
        print("notices in order", result.getResult().getNotices());
        print("banners", result.getResult().getBanners());
        return result.getResult();
    }

    @Test
    public void run() throws Exception {
        NoticeServer server = NoticeServer.start();
        try {
            LineNoticeConfig.setContext(RuntimeEnvironment.getApplication());
            LineNoticeConfig.setHost(server.getHost());
            LineNoticeConfig.setAppId("demo");
            LineNoticeConfig.setUserId("player-1");

            System.out.println("== N2 defaults");
            NoticeOption option = LineNoticeLG.generateDefaultNoticeOption();
            ArrayList<String> categories = LineNoticeLG.generateDefaultLgCategorys();
            System.out.println("types " + option.getTypes() + ", categories " + categories);

            System.out.println("== N3 getNotices from the server, categories without Others");
            categories.remove("Others");
            getNotices(true, option, categories);

            System.out.println("== N3 getNotices from the last list, popups only");
            NoticeOption popups = new NoticeOption();
            popups.getTypes().addAll(Arrays.asList(NotificationType.system, NotificationType.update, NotificationType.maintenance));
            getNotices(false, popups, categories);

            System.out.println("== N3 notices 2 and 3 (a repeat notice) read, then the last list again");
            NotificationUtil.notifytReadNotification(2, false);
            NotificationUtil.notifytReadNotification(3, true);
            getNotices(false, option, categories);

            System.out.println("== N7 banners of view main (banner2, bannerlg) and of view shop, with their stored images");
            ArrayList<NotificationType> bannerTypes = new ArrayList<>(Arrays.asList(NotificationType.banner2, NotificationType.bannerlg));
            List<NotificationData> banners = new ArrayList<>(LineNoticeLG.getBanners("main", bannerTypes));
            banners.addAll(LineNoticeLG.getBanners("shop", bannerTypes));
            NotificationPrefDBHelper db = new NotificationPrefDBHelper(RuntimeEnvironment.getApplication());
            for (int i = 0; i < 100 && db.getBannerImg(banners.get(0).getImageUrl(), banners.get(0).getId()) == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            for (NotificationData banner : banners) {
                byte[] image = db.getBannerImg(banner.getImageUrl(), banner.getId());
                System.out.println("  " + banner.getId() + " " + banner.getType() + " view " + banner.getBannerViewId() + " " + banner.getImageUrl()
                        + " -> " + (image == null ? "no image stored" : image.length + " bytes stored, " + new String(image, 1, 3) + " signature"));
            }

            System.out.println("== N6 new count of board documents (Event, Update) through LineNoticeLG, before reading");
            ArrayList<String> board = new ArrayList<>(Arrays.asList("Event", "Update"));
            NoticeWait<BoardNewCount> before = new NoticeWait<>();
            LineNoticeLG.getBoardNewCount(board, before);
            System.out.print(before.get());
            System.out.println("== N5 board list through LineNoticeLG");
            NoticeWait<DocumentList> list = new NoticeWait<>();
            LineNoticeLG.getBoardList(0, board, list);
            System.out.print(list.get());
            NoticeWait<BoardNewCount> after = new NoticeWait<>();
            LineNoticeLG.getBoardNewCount(board, after);
            System.out.println("== N6 new count after reading");
            System.out.print(after.get());
        } finally {
            server.stop();
        }
    }
}
