package jp.quatenex.common.android.notice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import jp.quatenex.common.android.notice.board.BoardDocumentListTask;
import jp.quatenex.common.android.notice.board.BoardHelpContentTask;
import jp.quatenex.common.android.notice.board.BoardNewDocumentCountTask;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.board.model.DocumentList;
import jp.quatenex.common.android.notice.marketing.MarketingEventData;
import jp.quatenex.common.android.notice.marketing.MarketingEventListData;
import jp.quatenex.common.android.notice.model.PlatformType;
import jp.quatenex.common.android.notice.util.DeviceParameterInjectionUtils;
import jp.quatenex.common.android.notice.util.ModeToString;
import jp.quatenex.common.android.notice.util.NoticePreference;
import jp.quatenex.common.android.notice.util.codec.Base64Utils;
import jp.quatenex.common.android.notice.util.security.MessageDigestUtils;
import jp.quatenex.noticeserver.NoticeServer;

/**
 * The notice library as an app uses it, on Robolectric, against the notice server stand-in
 * (NoticeWait, among the tests, runs the main looper until a callback has been called):
 * run with mvn -o -q test -Dtest=NoticeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeExample {

    @Test
    public void run() throws Exception {
        NoticeServer server = NoticeServer.start();
        Application app = RuntimeEnvironment.getApplication();
        try {
            System.out.println("== mistake: sendLog before any context is set");
            LineNoticeConfig.setContext(null);
            NoticeWait<String> early = new NoticeWait<>();
            LineNotice.sendLog("showNotice", "103", early);
            System.out.println(early.get());

            // N1: the app's environment
            LineNoticeConfig.setContext(app);
            LineNoticeConfig.setHost(server.getHost());
            LineNoticeConfig.setAppId("demo");
            LineNoticeConfig.setUserId("player-1");
            LineNoticeConfig.setLanguage("en");
            LineNoticeConfig.setCountry("US");
            System.out.println("== N1 config: host " + LineNoticeConfig.getHost() + " app " + LineNoticeConfig.getAppId());

            System.out.println("== N9 help document 202");
            NoticeWait<String> help = new NoticeWait<>();
            BoardHelpContentTask.getBoardHelpContent("202", help);
            System.out.println(help.get());
            System.out.println("help read at " + NoticePreference.getLong("board_request_timestamp_help", 0));

            System.out.println("== N10 sendLog(showNotice, 103)");
            NoticeWait<String> log = new NoticeWait<>();
            LineNotice.sendLog("showNotice", "103", log);
            System.out.println(log.get());
            System.out.println("server logged " + server.logs.size() + " call(s), userHash " + server.logs.get(0)[2]
                    + " = cache " + LineNoticeConfig.getUserHashCache());

            System.out.println("== N11 marketing list");
            MarketingEventListData list = new MarketingEventListData().parseToModel("{\"result\":{\"count\":2,\"timestamp\":1719792000000,\"lastRv\":7,"
                    + "\"notifications\":[{\"id\":11,\"title\":\"Summer sale\",\"type\":\"page\",\"repeat\":true,\"dpi\":{\"xhdpi\":\"sale@2x.png\"},"
                    + "\"targets\":[{\"type\":\"country\",\"value\":\"JP\",\"condition\":\"include\"}]},{\"id\":12,\"title\":\"Login bonus\",\"type\":\"banner\"}]}}");
            System.out.println("count " + list.count + ", lastRv " + list.lastRv + ", timestamp " + list.timestamp);
            for (MarketingEventData event : list.notifications) {
                System.out.println("event " + event.id + " '" + event.title + "' " + event.type + " repeat " + event.repeat + " dpi " + event.dpi
                        + (event.getTargets() == null ? " no targets" : " target " + event.getTargets().get(0).getType() + " "
                        + event.getTargets().get(0).getCondition() + " " + event.getTargets().get(0).getValue()));
            }

            System.out.println("== N12 utilities");
            String encoded = Base64Utils.encodeToString("notice".getBytes());
            System.out.println("Base64 " + encoded + " -> " + Base64Utils.decodeToString(encoded));
            System.out.println("MD5(abc) " + MessageDigestUtils.getMD5Hash("abc"));
            System.out.println("SHA-256(abc, salt) " + MessageDigestUtils.getSHA256HashWithSalt("abc".getBytes(), "salt".getBytes()));
            System.out.println("platform " + PlatformType.ANDROID.getText() + ", " + PlatformType.WEAR_OS.getText());
            System.out.println("CS form? https://contact-cc.line.me/x " + DeviceParameterInjectionUtils.isCsFormUrl("https://contact-cc.line.me/x")
                    + ", " + server.getHost() + " " + DeviceParameterInjectionUtils.isCsFormUrl(server.getHost()));
            WebView webView = new WebView(app);
            DeviceParameterInjectionUtils.injectDeviceParameterToCsForm(webView, "", "+81 90", "o'neil@example.com", "", "device-1");
            System.out.println("last injected JS: " + shadowOf(webView).getLastEvaluatedJavascript());
            System.out.print("ModeToString of the new count:" + ModeToString.Mode2String(new BoardNewCount()));

            ArrayList<String> categories = new ArrayList<>(Arrays.asList("Event", "Important", "Campaign", "Update", "Maintenance"));
            System.out.println("== N6 new notice documents before reading");
            NoticeWait<BoardNewCount> count = new NoticeWait<>();
            new BoardNewDocumentCountTask("notice", categories, count).executeParallel();
            System.out.print(count.get());

            System.out.println("== N5 board list, page 1");
            NoticeWait<DocumentList> page1 = new NoticeWait<>();
            new BoardDocumentListTask("notice", 0, true, categories, page1).executeParallel();
            System.out.print(page1.get());
            System.out.println("== N5 board list, page 2 (nextSeq " + page1.result.getResult().nextSeq + ")");
            NoticeWait<DocumentList> page2 = new NoticeWait<>();
            new BoardDocumentListTask("notice", page1.result.getResult().nextSeq, true, categories, page2).executeParallel();
            System.out.print(page2.get());

            System.out.println("== N6 new notice documents after reading");
            NoticeWait<BoardNewCount> countAfter = new NoticeWait<>();
            new BoardNewDocumentCountTask("notice", categories, countAfter).executeParallel();
            System.out.print(countAfter.get());
        } finally {
            server.stop();
        }
    }
}
