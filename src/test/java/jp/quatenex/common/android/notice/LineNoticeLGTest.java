/*
 * Runs LineNoticeLG calls against a local NoticeServer that is started before and stopped after
 * each test. LineNoticeConfig is pointed at the application context, that server's host and the
 * app id "demo". Each call hands its result to a NoticeWait, whose get idles the main looper until
 * the callback arrives. The first test checks the order of notices and banners and the banner
 * image kept in NotificationPrefDBHelper. The second checks that reading the board list brings its
 * new-document count to zero.
 */
package jp.quatenex.common.android.notice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static jp.quatenex.common.android.notice.notification.NotificationManagerTest.ids;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.board.model.DocumentList;
import jp.quatenex.common.android.notice.notification.db.NotificationPrefDBHelper;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.noticeserver.NoticeServer;

@RunWith(RobolectricTestRunner.class)
public class LineNoticeLGTest {

    private NoticeServer server;

    @Before
    public void setUp() throws Exception {
        server = NoticeServer.start();
        LineNoticeConfig.setContext(RuntimeEnvironment.getApplication());
        LineNoticeConfig.setHost(server.getHost());
        LineNoticeConfig.setAppId("demo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getsNoticesAndStoresTheBannerImagesDownloaded() throws Exception {
        NoticeWait<UnifiedNotices> wait = new NoticeWait<UnifiedNotices>();
        LineNoticeLG.getNotices(true, LineNoticeLG.generateDefaultNoticeOption(), LineNoticeLG.generateDefaultLgCategorys(), wait);
        UnifiedNotices notices = wait.get().getResult();

        // The order is asserted exactly: notices as 8 7 4 3 2 1 9 and banners as 14 13 12.
        assertEquals("8 7 4 3 2 1 9", ids(notices.getNotices()));
        assertEquals("14 13 12", ids(notices.getBanners()));
        // Asking for the banner2 type on "main" leaves only banner 12.
        List<NotificationData> banners = LineNoticeLG.getBanners("main", new ArrayList<NotificationType>(Arrays.asList(NotificationType.banner2)));
        assertEquals("12", ids(banners));

        NotificationPrefDBHelper db = new NotificationPrefDBHelper(RuntimeEnvironment.getApplication());
        // The test polls the database up to 500 times, 10 ms apart and idling the looper each
        // time, until the image for banner 12 is there.
        for (int i = 0; i < 500 && db.getBannerImg(banners.get(0).getImageUrl(), 12) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A further pause and idle give pending looper work a chance to run before the bytes are
        // compared.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAACAAAAAICAIAAAAX52r4AAAAFklEQVR42mP4v4CBpohh1IJRCwa/BQAi8p8QGJgFtAAAAABJRU5ErkJggg==");
        // The stored bytes must equal the bytes decoded from the Base64 string exactly.
        assertArrayEquals(png, db.getBannerImg(banners.get(0).getImageUrl(), 12));
        // No image is kept for banner 14, the first of all banners.
        assertNull(db.getBannerImg(notices.getBanners().get(0).getImageUrl(), 14));
    }

    @Test
    public void getsBoardListAndNewCount() throws Exception {
        ArrayList<String> categories = new ArrayList<String>(Arrays.asList("Event", "Update"));
        NoticeWait<BoardNewCount> before = new NoticeWait<BoardNewCount>();
        LineNoticeLG.getBoardNewCount(categories, before);
        // Before the list is read, two documents in Event and Update count as new.
        assertEquals(2, before.get().getResult().count);

        NoticeWait<DocumentList> list = new NoticeWait<DocumentList>();
        LineNoticeLG.getBoardList(0, categories, list);
        // The first page starts at document 104 and holds two documents for these categories.
        assertEquals(104, list.get().getResult().documents.get(0).id);
        assertEquals(2, list.get().getResult().documents.size());

        NoticeWait<BoardNewCount> after = new NoticeWait<BoardNewCount>();
        LineNoticeLG.getBoardNewCount(categories, after);
        // Reading the list marks the board read, so the count drops to 0.
        assertEquals(0, after.get().getResult().count);
    }
}
