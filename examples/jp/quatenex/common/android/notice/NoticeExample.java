/*
 * Runs the notice library's public calls in the order an app would, against a local notice server
 * that the finally block stops. One log goes out before any configuration; then LineNoticeConfig,
 * whose static fields later requests read, is filled in. Notices and banners are fetched, and the
 * notice screen is clicked through until it finishes. Board, help and log requests follow, each
 * asynchronous one handing in a NoticeWait whose get returns its result.
 */
package jp.quatenex.common.android.notice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.util.List;

import jp.quatenex.common.android.notice.board.BoardHelpContentTask;
import jp.quatenex.common.android.notice.board.NoticeBoardActivity;
import jp.quatenex.common.android.notice.board.NoticeBoardFragment;
import jp.quatenex.common.android.notice.board.NoticeBoardTest;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.board.model.DocumentList;
import jp.quatenex.common.android.notice.marketing.MarketingEventListData;
import jp.quatenex.common.android.notice.model.NoticeOption;
import jp.quatenex.common.android.notice.notification.NoticeNotificationActivity;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;
import jp.quatenex.common.android.notice.util.security.MessageDigestUtils;
import jp.quatenex.noticeserver.NoticeServer;

/**
 * The notice library as an app uses it, on Robolectric, against the notice server stand-in
 * (NoticeWait, among the tests, runs the main looper until a callback has been called, and
 * NoticeBoardTest.find finds a view):
 * run with mvn -q test -Dtest=NoticeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeExample {

    @Test
    public void run() throws Exception {
        NoticeServer server = NoticeServer.start();
        Application app = RuntimeEnvironment.getApplication();
        try {
            NoticeWait<String> early = new NoticeWait<>();
            // Sent before setContext, so the printed result shows what a request reports while the
            // config holds no context.
            LineNotice.sendLog("showNotice", "103", early);
            System.out.println("sendLog before the context is set: " + early.get());

            LineNoticeConfig.setContext(app);
            LineNoticeConfig.setHost(server.getHost());
            LineNoticeConfig.setAppId("demo");
            // Setting the user id clears the cached user hash, so a hash for player-1 is made
            // afresh.
            LineNoticeConfig.setUserId("player-1");
            // A fixed language keeps getLanguage from falling back to the host's default locale.
            LineNoticeConfig.setLanguage("en");
            LineNoticeConfig.setListener(new AbstractLineNoticeListener() {
                @Override
                public void onFinishShowNotifications() {
                    System.out.println("listener: onFinishShowNotifications");
                }
            });

            // Without Maintenance: its only button closes the app.
            NoticeOption option = LineNoticeLG.generateDefaultNoticeOption();
            ArrayList<String> categories = LineNoticeLG.generateDefaultLgCategorys();
            categories.remove("Maintenance");
            NoticeWait<UnifiedNotices> notices = new NoticeWait<>();
            LineNoticeLG.getNotices(true, option, categories, notices);
            System.out.println("getNotices: " + titles(notices.get().getResult().getNotices()));
            ArrayList<NotificationType> bannerTypes = new ArrayList<>(Arrays.asList(NotificationType.banner2, NotificationType.bannerlg));
            // Returns its list directly, with no callback, so it can be compared with the second
            // call made after the notice screen.
            System.out.println("getBanners(main): " + titles(LineNoticeLG.getBanners("main", bannerTypes)));

            // This callback is never read; only the activity the call starts matters.
            LineNoticeLG.showNotices(false, option, categories, new NoticeWait<UnifiedNotices>());
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric records started activities without creating them, so the recorded intent
            // is taken and the activity is built and brought up by hand.
            Activity screen = Robolectric.buildActivity(NoticeNotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            // Each pass presses one control, either a dialog's positive button or the page's close
            // button, until the screen finishes.
            while (!screen.isFinishing()) {
                // The latest dialog is still returned after it is dismissed, which is why
                // isShowing decides whether one is up.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null && dialog.isShowing()) {
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    System.out.println("showNotices: dialog '" + shadowOf(dialog).getTitle() + "', user presses [" + button.getText() + "]");
                    button.performClick();
                } else {
                    WebView page = NoticeBoardTest.find(screen.getWindow().getDecorView(), WebView.class);
                    // The close control is taken as the second child of the WebView's parent and
                    // pressed on the next line.
                    System.out.println("showNotices: page " + shadowOf(page).getLastLoadedUrl() + ", user presses [Close]");
                    ((ViewGroup) page.getParent()).getChildAt(1).performClick();
                }
                // Runs the work each press posts, so a dismissal or finish is visible before the
                // loop tests again.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Same call as before the screen, so the two lines can be compared.
            System.out.println("getBanners(main) after the screen: " + titles(LineNoticeLG.getBanners("main", bannerTypes)));

            ArrayList<String> board = new ArrayList<>(Arrays.asList("Event", "Update"));
            NoticeWait<BoardNewCount> count = new NoticeWait<>();
            LineNoticeLG.getBoardNewCount(board, count);
            System.out.print("getBoardNewCount: " + count.get());
            NoticeWait<DocumentList> list = new NoticeWait<>();
            LineNoticeLG.getBoardList(0, board, list);
            System.out.print("getBoardList: " + list.get());

            Intent intent = new Intent(app, NoticeBoardActivity.class).putExtras(NoticeBoardFragment.createBundleWithBoard("notice", 0));
            // Built straight from the intent, with no startActivity, so its views exist right
            // after setup.
            Activity boardScreen = Robolectric.buildActivity(NoticeBoardActivity.class, intent).setup().get();
            System.out.println("NoticeBoardActivity (title bar " + (boardScreen.getActionBar() != null) + ") loads "
                    + shadowOf(NoticeBoardTest.find(boardScreen.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

            NoticeWait<String> help = new NoticeWait<>();
            BoardHelpContentTask.getBoardHelpContent("202", help);
            System.out.println("help document 202: " + help.get());

            NoticeWait<String> log = new NoticeWait<>();
            // Sent again now that context, host and app id are set; the last element of
            // server.logs, the newest entry, is printed beside the answer.
            LineNotice.sendLog("showNotice", "103", log);
            System.out.println("sendLog: " + log.get() + ", the server logged " + Arrays.toString(server.logs.get(server.logs.size() - 1)));

            // Parsed from a literal answer with no request: count 1, lastRv 7 and one page
            // notification titled Summer sale, which the next line prints.
            MarketingEventListData marketing = new MarketingEventListData().parseToModel("{\"result\":{\"count\":1,\"lastRv\":7,"
                    + "\"notifications\":[{\"id\":11,\"title\":\"Summer sale\",\"type\":\"page\",\"repeat\":true}]}}");
            System.out.println("marketing list: " + marketing.count + " event, '" + marketing.notifications.get(0).title + "', lastRv " + marketing.lastRv);
            System.out.println("MD5(abc): " + MessageDigestUtils.getMD5Hash("abc"));
        } finally {
            server.stop();
        }
    }

    /**
     * Formats each notice as id, type and quoted title; id 5, type banner2 and title Hi give 5
     * banner2 'Hi', and an empty list gives [].
     */
    private static String titles(List<NotificationData> notices) {
        List<String> titles = new ArrayList<>();
        for (NotificationData notice : notices) {
            titles.add(notice.getId() + " " + notice.getType() + " '" + notice.getTitle() + "'");
        }
        return titles.toString();
    }
}
