package jp.quatenex.common.android.notice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import jp.quatenex.common.android.notice.board.BoardConfig;
import jp.quatenex.common.android.notice.board.BoardManager;
import jp.quatenex.common.android.notice.board.NoticeBoardActivity;
import jp.quatenex.common.android.notice.board.NoticeBoardExtFragment;
import jp.quatenex.common.android.notice.board.NoticeBoardFragment;
import jp.quatenex.common.android.notice.model.CSFormData;
import jp.quatenex.common.android.notice.notification.view.WebViewErrorView;
import jp.quatenex.noticeserver.NoticeServer;

/**
 * The board screen (N8) against the notice server stand-in: opened in NoticeBoardActivity and as a
 * fragment in a plain FragmentActivity, printing the URL each WebView loads, the page the stand-in
 * serves for it, and what a link tap, an error and Back do:
 * run with mvn -o -q test -Dtest=NoticeBoardExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeBoardExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        NoticeServer server = NoticeServer.start();
        try {
            LineNoticeConfig.setContext(app);
            LineNoticeConfig.setHost(server.getHost());
            LineNoticeConfig.setAppId("demo");
            LineNoticeConfig.setLanguage("en");
            LineNoticeConfig.setCountry("US");
            LineNoticeConfig.setUserId("player-1");
            LineNoticeConfig.setExtras(Collections.singletonMap("channel", "example"));
            BoardManager.getBoardInfo("notice").headerTitle = "Notices";
            BoardManager.getBoardInfo("notice").listSize = 3;

            System.out.println("== NoticeBoardActivity, board of \"notice\"");
            Intent intent = new Intent(app, NoticeBoardActivity.class)
                    .putExtras(NoticeBoardFragment.createBundleWithBoard("notice", 1719792000000L));
            ActivityController<NoticeBoardActivity> controller = Robolectric.buildActivity(NoticeBoardActivity.class, intent).setup();
            NoticeBoardActivity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            TextView title = find(root, TextView.class);
            System.out.println("header \"" + title.getText() + "\" on " + ((View) title.getParent()).getBackground());
            WebView web = find(root, WebView.class);
            load(web);

            WebViewClient client = shadowOf(web).getWebViewClient();
            String userInfoPage = server.getHost() + "/v1/demo/android/help/board/mobile";
            String[] links = {"https://127.0.0.1/notice/page.html", "https://127.0.0.1/notice/terms.pdf",
                    "http://example.com/", "market://details?id=com.example.game", "lan://browser?https://example.com/news",
                    "lan://lanuserinfo?" + userInfoPage, "lan://coupon?code=7", "gamescheme://shop"};
            for (String link : links) {
                boolean handled = client.shouldOverrideUrlLoading(web, link);
                Intent started = shadowOf(app).getNextStartedActivity();
                System.out.println("tap " + link + " -> " + (handled ? "handled" : "stays in the WebView")
                        + (started != null ? ", starts " + started.getAction() + " " + started.getData()
                        + (started.getPackage() != null ? " in " + started.getPackage() : "") : ""));
            }
            System.out.println("after lanuserinfo: WebView at " + web.getUrl() + ", cookie " + CookieManager.getInstance().getCookie(userInfoPage));

            WebViewErrorView error = find(root, WebViewErrorView.class);
            client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup failed", web.getUrl());
            System.out.println("error -> error view " + (error.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            find(error, Button.class).performClick();
            System.out.println("reload tapped -> reloads " + shadowOf(web).getReloadInvocations() + ", error view "
                    + (error.getVisibility() == View.VISIBLE ? "shown" : "hidden"));

            // The WebView's history after the user followed a link inside the board.
            shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
            shadowOf(web).pushEntryToHistory(userInfoPage);
            System.out.println("Back -> WebView goes back " + goBack(activity, web) + ", activity finishing " + activity.isFinishing());
            System.out.println("Back -> WebView goes back " + goBack(activity, web) + ", activity finishing " + activity.isFinishing());
            controller.pause().stop();
            System.out.println("stopped -> cookie " + CookieManager.getInstance().getCookie(userInfoPage));

            System.out.println("== plain FragmentActivity, NoticeBoardExtFragment from BoardConfig");
            BoardConfig.setBoardFragment(NoticeBoardExtFragment.class);
            WebView content = show("content", NoticeBoardFragment.newInstanceWithContent("notice", "102"));
            View header = content.getRootView();
            ImageButton back = find(header, ImageButton.class);
            System.out.println("Back button image " + back.getBackground().getIntrinsicWidth() + "x" + back.getBackground().getIntrinsicHeight());
            back.performClick();
            System.out.println("header \"" + find(header, TextView.class).getText() + "\", its Back button tapped -> activity finishing "
                    + ((Activity) content.getContext()).isFinishing());
            show("content-expand", NoticeBoardFragment.newInstanceWithContentExpand("notice", "103", 1719792000000L));
            show("help", NoticeBoardFragment.newInstanceWithContent("help", "201"));
            WebView terms = show("terms", NoticeBoardFragment.newInstanceWithContent("terms", "301"));
            WebViewClient termsClient = shadowOf(terms).getWebViewClient();
            System.out.println("tap lan://close -> handled " + termsClient.shouldOverrideUrlLoading(terms, "lan://close")
                    + ", activity finishing " + ((Activity) terms.getContext()).isFinishing());

            LineNoticeConfig.setCs20Enable(true);
            LineNoticeConfig.setCsFormData(new CSFormData("mid-1", "0123", "user@example.com", "", "udid-1"));
            for (String page : new String[] {"https://example.com/form", "https://contact-cc.line.me/form"}) {
                terms.loadUrl(page);
                shadowOf(terms).performSuccessfulPageLoadClientCallbacks();
                shadowOf(Looper.getMainLooper()).idle();
                String js = shadowOf(terms).getLastEvaluatedJavascript();
                System.out.println("page " + page + " finished -> " + (js == null ? "nothing injected" : "injected " + js.substring(js.indexOf("i.name"))));
            }
        } finally {
            server.stop();
        }
    }

    private WebView show(String what, Fragment fragment) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        System.out.print(what + " (" + fragment.getClass().getSimpleName() + "): ");
        WebView web = find(host.getWindow().getDecorView(), WebView.class);
        load(web);
        return web;
    }

    /** Prints the URL the WebView loads and what the stand-in serves for it. */
    private void load(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("loads " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("  stand-in " + connection.getResponseCode() + ": " + body.replaceAll("\\s+", " ").trim());
        } catch (java.io.IOException e) {
            System.out.println("  stand-in: " + e);
        } finally {
            connection.disconnect();
        }
    }

    private boolean goBack(NoticeBoardActivity activity, WebView web) {
        int before = shadowOf(web).getGoBackInvocations();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getGoBackInvocations() > before;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
