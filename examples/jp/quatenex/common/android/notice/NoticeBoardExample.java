package jp.quatenex.common.android.notice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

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

/**
 * The board screen (N8) against the notice server stand-in: opened in NoticeBoardActivity and as a
 * fragment in a plain FragmentActivity, printing the URL each WebView loads, the page the stand-in
 * serves for it, and what a link tap, an error and Back do.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeBoardExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        LineNoticeConfig.setContext(app);
        LineNoticeConfig.setHost("http://127.0.0.1:1");
        LineNoticeConfig.setAppId("demo");
        LineNoticeConfig.setLanguage("en");
        LineNoticeConfig.setCountry("US");
        LineNoticeConfig.setUserId("user-1");
        LineNoticeConfig.setExtras(Collections.singletonMap("channel", "example"));
        BoardManager.getBoardInfo("notice").headerTitle = "Notices";

        System.out.println("== NoticeBoardActivity, board of \"notice\"");
        Intent intent = new Intent(app, NoticeBoardActivity.class)
                .putExtras(NoticeBoardFragment.createBundleWithBoard("notice", 1700000000000L));
        ActivityController<NoticeBoardActivity> controller = Robolectric.buildActivity(NoticeBoardActivity.class, intent).setup();
        NoticeBoardActivity activity = controller.get();
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        load(web);

        WebViewClient client = shadowOf(web).getWebViewClient();
        String[] links = {"https://127.0.0.1/notice/page.html", "https://127.0.0.1/notice/terms.pdf",
                "http://example.com/", "market://details?id=com.example.game", "lan://browser?https://example.com/news",
                "lan://lanuserinfo?" + LineNoticeConfig.getHost() + "/v1/demo/android/event/board", "lan://coupon?code=7",
                "gamescheme://shop", "lan://close"};
        for (String link : links) {
            boolean handled = client.shouldOverrideUrlLoading(web, link);
            Intent started = shadowOf(app).getNextStartedActivity();
            System.out.println("tap " + link + " -> " + (handled ? "handled" : "stays in the WebView")
                    + (started != null ? ", started " + started.getAction() + " " + started.getData()
                    + (started.getPackage() != null ? " in " + started.getPackage() : "") : "")
                    + (web.getUrl().equals(link) ? "" : ", WebView at " + web.getUrl())
                    + (activity.isFinishing() ? ", activity finishing" : ""));
        }
        System.out.println("cookie for the user info page: "
                + CookieManager.getInstance().getCookie(LineNoticeConfig.getHost() + "/v1/demo/android/event/board"));

        WebViewErrorView error = find(activity.getWindow().getDecorView(), WebViewErrorView.class);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup failed", web.getUrl());
        System.out.println("error -> error view " + (error.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        find(error, Button.class).performClick();
        System.out.println("reload tapped -> reloads " + shadowOf(web).getReloadInvocations() + ", error view "
                + (error.getVisibility() == View.VISIBLE ? "shown" : "hidden"));

        System.out.println("Back with history " + web.canGoBack() + " -> WebView goes back " + goBack(activity, web)
                + ", activity finishing " + activity.isFinishing());
        controller.pause().stop();
        System.out.println("stopped -> cookie " + CookieManager.getInstance().getCookie(LineNoticeConfig.getHost() + "/v1/demo/android/event/board"));

        System.out.println("== plain FragmentActivity, NoticeBoardExtFragment from BoardConfig");
        BoardConfig.setBoardFragment(NoticeBoardExtFragment.class);
        LineNoticeConfig.setCs20Enable(true);
        LineNoticeConfig.setCsFormData(new CSFormData("mid-1", "0123", "user@example.com", "", "udid-1"));
        show("content", NoticeBoardFragment.newInstanceWithContent("notice", "2"));
        show("content-expand", NoticeBoardFragment.newInstanceWithContentExpand("notice", "ex-9", 1700000000000L));
        show("help", NoticeBoardFragment.newInstanceWithContent("help", "5"));
        WebView terms = show("terms", NoticeBoardFragment.newInstanceWithContent("terms", "1"));
        shadowOf(terms).getWebViewClient().onPageFinished(terms, "https://contact-cc.line.me/form");
        String js = shadowOf(terms).getLastEvaluatedJavascript();
        System.out.println("CS form page finished -> injected " + js.substring(js.indexOf("i.name")));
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
