package jp.quatenex.common.android.notice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;
import jp.quatenex.common.android.notice.notification.control.NotificationDataManager;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.common.android.notice.notification.util.NotificationUtil;
import jp.quatenex.common.android.notice.notification.view.EventPageView;
import jp.quatenex.noticeserver.NoticeServer;

/**
 * The notice screens (showNotices) as a user sees them, on Robolectric, against the notice server
 * stand-in: run with mvn -o -q test -Dtest=NoticeScreensExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeScreensExample {
    private static final int[] WHICH = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};

    private NoticeNotificationActivity activity;
    private AlertDialog shown;

    /** Prints what is on screen now, and the links the last press opened. */
    private void printScreen() {
        Intent opened;
        while ((opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("  opened: " + opened.getAction() + " " + opened.getData());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (activity.isFinishing()) {
            System.out.println("-> activity finished");
        } else if (dialog != shown && dialog.isShowing()) {
            shown = dialog;
            StringBuilder buttons = new StringBuilder();
            for (int which : WHICH) {
                Button button = dialog.getButton(which);
                if (button.getVisibility() == Button.VISIBLE) {
                    buttons.append(" [").append(button.getText()).append("]");
                }
            }
            System.out.println("-> dialog '" + shadowOf(dialog).getTitle() + "': " + shadowOf(dialog).getMessage()
                    + "\n   buttons" + buttons + (shadowOf(dialog).isCancelable() ? "" : " (not cancelable)"));
        } else if (content.getChildCount() > 0 && content.getChildAt(0) instanceof EventPageView) {
            WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            System.out.println("-> page notice " + content.getChildAt(0).getId() + " showing " + shadowOf(webView).getLastLoadedUrl());
        }
    }

    private void press(int which, int id) {
        System.out.println("user presses [" + shown.getButton(which).getText() + "]");
        shown.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  notice " + id + " read mark: " + NotificationUtil.isReadNotification(id));
        printScreen();
    }

    @Test
    public void run() throws Exception {
        NoticeServer server = NoticeServer.start();
        Application app = RuntimeEnvironment.getApplication();
        try {
            LineNoticeConfig.setContext(app);
            LineNoticeConfig.setHost(server.getHost());
            LineNoticeConfig.setAppId("demo");
            LineNoticeConfig.setUserId("player-1");
            LineNoticeConfig.setLanguage("en");
            LineNoticeConfig.setListener(new AbstractLineNoticeListener() {
                @Override
                public void onFinishShowNotifications() {
                    System.out.println("  listener: onFinishShowNotifications");
                }

                @Override
                public void onMoveTaskToBack() {
                    System.out.println("  listener: onMoveTaskToBack");
                }
            });
            LineNoticeConfig.setLineNoticeStatListener(new LineNoticeStatListener() {
                @Override
                public void onDisplayPopup(int id, NotificationType type) {
                    System.out.println("  stat listener: onDisplayPopup " + id + " " + type);
                }
            });

            System.out.println("== N4 showNotices, categories Others, Update, Event");
            NoticeWait<UnifiedNotices> wait = new NoticeWait<>();
            LineNoticeLG.showNotices(true, LineNoticeLG.generateDefaultNoticeOption(), new ArrayList<>(Arrays.asList("Others", "Update", "Event")), wait);
            System.out.println("callback success " + wait.get().isSuccess() + "; the screen's list:");
            for (NotificationData notice : NotificationDataManager.getLastNoticeList()) {
                System.out.println("  " + notice.getId() + " " + notice.getType() + " format " + notice.getFormat() + " " + notice.getTitle());
            }
            Intent intent = shadowOf(app).getNextStartedActivity();
            System.out.println("started " + intent.getComponent().getShortClassName());
            activity = Robolectric.buildActivity(NoticeNotificationActivity.class, intent).setup().get();
            printScreen();

            press(DialogInterface.BUTTON_POSITIVE, 7);
            press(DialogInterface.BUTTON_POSITIVE, 4);
            press(DialogInterface.BUTTON_NEGATIVE, 2);

            EventPageView page = (EventPageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            WebView webView = (WebView) page.getChildAt(0);
            System.out.println("the page finishes loading (read event)");
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            System.out.println("  notice 9 read mark: " + NotificationUtil.isReadNotification(9));
            Button close = (Button) page.getChildAt(1);
            System.out.println("user presses [" + close.getText() + "] on the page (banner2 notices 12, 14 are not shown)");
            close.performClick();
            printScreen();

            for (int i = 0; i < 100 && server.logs.size() < 3; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
            for (String[] log : server.logs) {
                System.out.println("server got log " + log[0] + " " + log[1]);
            }
        } finally {
            server.stop();
        }
    }
}
