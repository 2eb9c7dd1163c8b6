/*
 * Tests NotificationManager.filterNotices, which drops notices by type, category, time window and
 * read state, orders what is left, splits banners from dialog notices and stores the result as the
 * last notice list. It also checks that a failed fetch reports a NETWORK failure and leaves the
 * stored list as it was. setUp sets the context and clears the stored list before each test.
 */
package jp.quatenex.common.android.notice.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.LineNoticeLG;
import jp.quatenex.common.android.notice.NoticeWait;
import jp.quatenex.common.android.notice.model.NoticeException;
import jp.quatenex.common.android.notice.model.NoticeOption;
import jp.quatenex.common.android.notice.notification.control.NotificationDataManager;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.common.android.notice.notification.util.NotificationUtil;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {

    /**
     * One day in milliseconds, used to place open and close times around now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        LineNoticeConfig.setContext(RuntimeEnvironment.getApplication());
        NotificationDataManager.setLastNoticeList(null);
    }

    /**
     * The extra argument is raw JSON starting with a comma, inserted before the closing brace.
     */
    static NotificationData notice(int id, String type, String category, long open, long close, String extra) throws Exception {
        return new NotificationData().parseToModel("{\"id\":" + id + ",\"type\":\"" + type + "\",\"category\":\"" + category
                + "\",\"open\":" + open + ",\"close\":" + close + extra + "}");
    }

    /**
     * Category "Event", open from a day ago until a day from now.
     */
    static NotificationData notice(int id, String type) throws Exception {
        long now = System.currentTimeMillis();
        return notice(id, type, "Event", now - DAY, now + DAY, "");
    }

    /**
     * Ids joined by spaces in list order; trim removes the trailing space, and an empty list gives
     * "".
     */
    public static String ids(List<NotificationData> list) {
        StringBuilder ids = new StringBuilder();
        for (NotificationData notice : list) {
            ids.append(notice.getId()).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void keepsOptionTypesCategoriesOpenWindowAndUnread() throws Exception {
        long now = System.currentTimeMillis();
        NoticeOption option = new NoticeOption();
        option.getTypes().addAll(Arrays.asList(NotificationType.page, NotificationType.system));
        // Only 1 and 7 pass: 2 has a type outside the option, 3 the wrong category, 4 closed a day
        // ago, 5 opens tomorrow and 6 is read, while 7 is read but repeats.
        List<NotificationData> list = Arrays.asList(
                notice(1, "page"),
                notice(2, "update"),
                notice(3, "page", "Others", now - DAY, now + DAY, ""),
                notice(4, "page", "Event", now - 2 * DAY, now - DAY, ""),
                notice(5, "page", "Event", now + DAY, now + 2 * DAY, ""),
                notice(6, "system"),
                notice(7, "system", "Event", now - DAY, now + DAY, ",\"repeat\":true"));
        NotificationUtil.notifytReadNotification(6, false);
        NotificationUtil.notifytReadNotification(7, true);

        UnifiedNotices notices = NotificationManager.filterNotices(list, option, new ArrayList<String>(Arrays.asList("Event")));

        // System notice 7 comes before page notice 1.
        assertEquals("7 1", ids(notices.getNotices()));
        assertEquals("7 1", ids(NotificationDataManager.getLastNoticeList()));
        // With null categories, the "Others" notice 3 passes as well.
        assertEquals("7 3 1", ids(NotificationManager.filterNotices(list, option, null).getNotices()));
    }

    @Test
    public void ordersForceUpdateMaintenanceOneUpdateGeneralThenPages() throws Exception {
        NoticeOption option = LineNoticeLG.generateDefaultNoticeOption();
        List<NotificationData> list = Arrays.asList(notice(1, "page"), notice(2, "system"), notice(3, "update"),
                notice(4, "maintenance"), notice(5, "forceupdate"), notice(6, "update"), notice(8, "system"), notice(9, "page"));
        // Force update 5 and maintenance 4 come first, neither update 3 nor 6 appears, then system
        // 8 before 2, then pages 9 before 1.
        assertEquals("5 4 8 2 9 1", ids(NotificationManager.filterNotices(list, option, null).getNotices()));

        list = Arrays.asList(notice(2, "system"), notice(3, "update"), notice(6, "update"), notice(4, "maintenance"));
        // Without a force update, exactly one update is kept, 6 rather than 3, placed after
        // maintenance and before system.
        assertEquals("4 6 2", ids(NotificationManager.filterNotices(list, option, null).getNotices()));
    }

    @Test
    public void picksBannersOfTheViewAndTypesAfterTheNotices() throws Exception {
        List<NotificationData> list = Arrays.asList(notice(1, "bannerlg", "Event", 0, Long.MAX_VALUE, ",\"bannerViewId\":\"top\""),
                notice(2, "banner2", "Event", 0, Long.MAX_VALUE, ",\"bannerViewId\":\"top\""),
                notice(3, "banner2", "Event", 0, Long.MAX_VALUE, ",\"bannerViewId\":\"side\""),
                notice(4, "banner2", "Event", 0, Long.MAX_VALUE, ",\"bannerViewId\":\"top\""),
                notice(5, "page"));

        UnifiedNotices notices = NotificationManager.filterNotices(list, LineNoticeLG.generateDefaultNoticeOption(), null);

        // Banners are left out of the dialog notices.
        assertEquals("5", ids(notices.getNotices()));
        // The banners come out in descending id order whatever their view.
        assertEquals("4 3 2 1", ids(notices.getBanners()));
        // The stored list holds the notices followed by the banners.
        assertEquals("5 4 3 2 1", ids(NotificationDataManager.getLastNoticeList()));
        // getBanners reads the stored list, keeping only banner2 entries whose bannerViewId is
        // "top".
        assertEquals("4 2", ids(LineNoticeLG.getBanners("top", new ArrayList<NotificationType>(Arrays.asList(NotificationType.banner2)))));
    }

    @Test
    public void failedFetchReachesTheCallbackAsFailure() throws Exception {
        // Nothing listens on port 1 of loopback, so the fetch fails.
        LineNoticeConfig.setHost("http://127.0.0.1:1");
        LineNoticeConfig.setAppId("app");
        List<NotificationData> last = new ArrayList<NotificationData>();
        NotificationDataManager.setLastNoticeList(last);
        NoticeWait<UnifiedNotices> wait = new NoticeWait<UnifiedNotices>();
        LineNoticeLG.getNotices(true, LineNoticeLG.generateDefaultNoticeOption(), null, wait);

        assertFalse(wait.get().isSuccess());
        assertSame(NoticeException.Type.NETWORK, wait.get().getException().getType());
        // The stored list is the same object after the failure, not a replacement.
        assertSame(last, NotificationDataManager.getLastNoticeList());
    }
}
