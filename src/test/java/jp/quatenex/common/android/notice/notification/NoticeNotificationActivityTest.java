/*
 * Drives NoticeNotificationActivity under Robolectric, with a local NoticeServer supplying notices
 * and collecting read logs. show() seeds NotificationDataManager's last notice list directly and
 * builds the activity, while showNotices() goes through LineNoticeLG.showNotices and builds the
 * activity from the intent it started. The listener records its callbacks in heard, so each test
 * can assert both which callbacks fired and their order. tearDown stops the server and clears
 * NotificationManager's static running flag and instance, so one test's screen cannot leak into
 * the next.
 */
package jp.quatenex.common.android.notice.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.common.android.notice.AbstractLineNoticeListener;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.LineNoticeLG;
import jp.quatenex.common.android.notice.NoticeWait;
import jp.quatenex.common.android.notice.notification.control.NotificationDataManager;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.common.android.notice.notification.util.NotificationUtil;
import jp.quatenex.noticeserver.NoticeServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeNotificationActivityTest {
    /**
     * Listener callbacks in the order they arrived; tests compare the whole list, so an extra or
     * repeated callback fails them.
     */
    private final List<String> heard = new ArrayList<>();
    private NoticeServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown.
        server = NoticeServer.start();
        LineNoticeConfig.setContext(RuntimeEnvironment.getApplication());
        // This user id matches the whiteList in the maintenance case of the button test.
        LineNoticeConfig.setUserId("player-1");
        LineNoticeConfig.setLanguage("en");
        LineNoticeConfig.setHost(server.getHost());
        LineNoticeConfig.setAppId("demo");
        LineNoticeConfig.setListener(new AbstractLineNoticeListener() {
            @Override
            public void onFinishShowNotifications() {
                heard.add("finish");
            }

            @Override
            public void onMoveTaskToBack() {
                heard.add("back");
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        NotificationManager.setRunning(false);
        NotificationManager.setNotificationInstance(null);
    }

    /**
     * Builds a notice titled "T" plus its id, open from 0 until Long.MAX_VALUE so it is always in
     * its window; extra is raw JSON starting with a comma, inserted before the closing brace.
     */
    private static NotificationData notice(int id, String type, int format, String extra) throws Exception {
        return new NotificationData().parseToModel("{\"id\":" + id + ",\"type\":\"" + type + "\",\"format\":" + format
                + ",\"title\":\"T" + id + "\",\"open\":0,\"close\":" + Long.MAX_VALUE + extra + "}");
    }

    private static ActivityController<NoticeNotificationActivity> show(NotificationData... notices) {
        // A mutable copy is passed instead of the fixed-size Arrays.asList view.
        NotificationDataManager.setLastNoticeList(new ArrayList<>(Arrays.asList(notices)));
        return Robolectric.buildActivity(NoticeNotificationActivity.class).setup();
    }

    /** showNotices from the stand-in's data, then the activity it starts, run as the host would. */
    private static ActivityController<NoticeNotificationActivity> showNotices(String... categories) throws Exception {
        NoticeWait<UnifiedNotices> wait = new NoticeWait<>();
        // wait.get() returns the result that showNotices passed to its callback.
        LineNoticeLG.showNotices(true, LineNoticeLG.generateDefaultNoticeOption(), new ArrayList<>(Arrays.asList(categories)), wait);
        assertTrue(wait.get().isSuccess());
        // showNotices starts the screen through the application; the test takes that intent and
        // builds the activity itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(NoticeNotificationActivity.class, intent).setup();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The shown buttons' texts: positive, neutral, negative. */
    private static String buttons(AlertDialog dialog) {
        StringBuilder sb = new StringBuilder();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            // Hidden buttons are skipped, so "OK" means only the positive button is shown.
            if (button.getVisibility() == View.VISIBLE) {
                sb.append(sb.length() == 0 ? "" : "|").append(button.getText());
            }
        }
        return sb.toString();
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        // Idling the main looper runs the work posted by the click, such as showing the next
        // dialog or finishing, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showNoticesOpensTheScreenThatShowsThemInOrder() throws Exception {
        // The server's data, filtered to these categories, puts "Version 1.2" first.
        ActivityController<NoticeNotificationActivity> controller = showNotices("Others", "Update", "Campaign");
        assertEquals("Version 1.2", shadowOf(dialog()).getTitle().toString());
        assertTrue(NotificationManager.isRunning());

        // The neutral button marks notice 7 as read and moves on to the next dialog.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(NotificationUtil.isReadNotification(7));
        assertEquals("Contest winners", shadowOf(dialog()).getTitle().toString());

        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Double coins", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Once the last dialog is closed the list is empty, the finish callback fires once and the
        // activity finishes.
        assertTrue(NotificationDataManager.getLastNoticeList().isEmpty());
        assertEquals(Arrays.asList("finish"), heard);
        assertTrue(controller.get().isFinishing());
        // Banner 13 is still returned by getBanners after the dialogs are done.
        assertEquals(13, LineNoticeLG.getBanners("main", new ArrayList<>(Arrays.asList(NotificationType.bannerlg))).get(0).getId());
    }

    @Test
    public void dialogButtonsFollowFormatTypeAndLanguage() throws Exception {
        // Each row is type, format, extra JSON and the expected visible buttons joined in
        // positive, neutral, negative order.
        String[][] cases = {
                {"system", "1", "", "OK"},
                {"system", "2", "", "Go to link|Close"},
                {"system", "3", "", "Later|Don't show again"},
                {"system", "4", "", "Go to link|Later|Don't show again"},
                {"update", "1", "", "Update|Close"},
                {"update", "2", "", "Update|Later|Don't show again"},
                {"forceupdate", "2", "", "Update"},
                {"maintenance", "1", "", "Quit"},
                {"maintenance", "2", ",\"whiteList\":[\"player-1\"]", "Show details|WhiteListUser|Quit"},
        };
        for (String[] c : cases) {
            show(notice(9, c[0], Integer.parseInt(c[1]), c[2]));
            assertEquals(c[0] + " " + c[1], c[3], buttons(dialog()));
        }
        // Japanese gives its own labels, while French gives the same English labels as the cases
        // above.
        LineNoticeConfig.setLanguage("ja");
        show(notice(9, "system", 2, ""));
        assertEquals("リンクへ|閉じる", buttons(dialog()));
        LineNoticeConfig.setLanguage("fr");
        show(notice(9, "system", 3, ""));
        assertEquals("Later|Don't show again", buttons(dialog()));
    }

    @Test
    public void forceUpdateCannotBeCancelledAndSendsTheTaskBack() throws Exception {
        NotificationData forceUpdate = notice(3, "forceupdate", 1, ",\"linkUrl\":\"https://example.com/app\",\"marketAppLink\":\"market://details?id=demo\"");
        ActivityController<NoticeNotificationActivity> controller = show(forceUpdate);
        // A force update dialog cannot be cancelled.
        assertFalse(shadowOf(dialog()).isCancelable());

        press(DialogInterface.BUTTON_POSITIVE);
        // No Play Store on this host: the link goes to the browser.
        assertEquals("https://example.com/app", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // After the link opens, the task moves to the back and the listener hears "back".
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
        assertEquals(Arrays.asList("back"), heard);
        // The notice stays in the list and the activity stays open.
        assertEquals(Arrays.asList(forceUpdate), NotificationDataManager.getLastNoticeList());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void maintenanceCancelSendsTheTaskBackAndWhiteListPassesAfterTheResumeSync() throws Exception {
        ActivityController<NoticeNotificationActivity> controller = showNotices("Maintenance");
        // Cancelling the maintenance dialog moves the task to the back but does not finish the
        // screen.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
        assertEquals(Arrays.asList("back"), heard);
        List<NotificationData> beforeSync = NotificationDataManager.getLastNoticeList();
        assertEquals(8, beforeSync.get(0).getId());

        // Resuming starts a resync that replaces the last notice list with a new object; the loop
        // polls by identity, idling the looper for up to 500 rounds of 10 ms until that happens.
        controller.pause().resume();
        for (int i = 0; i < 500 && NotificationDataManager.getLastNoticeList() == beforeSync; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // After the resync the whitelist button lets the user through, so "finish" follows "back"
        // and the activity finishes.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("back", "finish"), heard);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void banner2IsSkipped() throws Exception {
        show(notice(5, "banner2", 0, ""), notice(6, "system", 1, ""));
        // The banner2 notice gets no dialog, so the system notice is shown first.
        assertEquals("T6", shadowOf(dialog()).getTitle().toString());
        assertEquals(1, NotificationDataManager.getLastNoticeList().size());
        // A skipped banner2 is not marked as read.
        assertFalse(NotificationUtil.isReadNotification(5));
    }

    @Test
    public void pageSendsItsReadLogOnce() throws Exception {
        ActivityController<NoticeNotificationActivity> controller = show(notice(7, "page", 0, ",\"contentUrl\":\"https://example.com/page/7\""));
        // The page view uses the notice id as its view id; its first child is the WebView and its
        // second is the close control.
        ViewGroup page = controller.get().findViewById(7);
        WebView webView = (WebView) page.getChildAt(0);
        assertEquals("https://example.com/page/7", shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/page/7");
        // A second page-finished call, here for a fragment of the same page, must not send another
        // read log.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/page/7#more");
        assertTrue(NotificationUtil.isReadNotification(7));
        page.getChildAt(1).performClick();
        assertTrue(controller.get().isFinishing());

        // Logs arrive from background work, so the loop waits up to 3 s for three of them, then
        // sleeps a little longer so a duplicate would also arrive and fail the equality.
        for (int i = 0; i < 300 && server.logs.size() < 3; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        List<String> logs = new ArrayList<>();
        for (String[] log : server.logs) {
            logs.add(log[0] + " " + log[1]);
        }
        // Sorted because the three logs may arrive in any order.
        logs.sort(null);
        assertEquals(Arrays.asList("close 7", "notice 7", "showNotice 7"), logs);
    }
}
