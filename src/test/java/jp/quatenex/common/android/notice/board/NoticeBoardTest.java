/*
 * Runs the notice board screen under Robolectric and inspects its WebView through the shadow,
 * which records loads, history, scripts and clients without rendering anything. Board pages are
 * reached two ways: NoticeBoardActivity is built from an intent, or a NoticeBoardFragment is added
 * to a plain FragmentActivity by host(). Because LineNoticeConfig and BoardManager hold static
 * state, setUp rewrites every setting before each test so expected URLs stay fixed. The helpers
 * find the WebView depth first, read its last loaded URL and check the intents its client starts.
 * The tests cover URL building, link routing by scheme, back navigation, cookie clearing,
 * contact-form script injection and file chooser results.
 */
package jp.quatenex.common.android.notice.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.notification.view.WebViewErrorView;

@RunWith(RobolectricTestRunner.class)
public class NoticeBoardTest {
    /**
     * Prefix of every expected board URL and the host used for cookie checks; the tests only
     * compare the recorded strings against it.
     */
    private static final String HOST = "http://127.0.0.1:1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Query string shared by all board URLs, set in setUp; each test appends the parameters of its
     * own open type.
     */
    private String common;

    @Before
    public void setUp() {
        // Each setting is reset here because earlier tests leave extras, the newly flag and the
        // contact-form flag set, and those would otherwise appear in later URLs.
        LineNoticeConfig.setContext(app);
        LineNoticeConfig.setHost(HOST);
        LineNoticeConfig.setAppId("app");
        LineNoticeConfig.setLanguage("ja");
        LineNoticeConfig.setCountry("JP");
        LineNoticeConfig.setUserId(null);
        LineNoticeConfig.setNewly(false);
        LineNoticeConfig.setExtras(null);
        LineNoticeConfig.setCs20Enable(false);
        BoardConfig.setBoardFragment(NoticeBoardFragment.class);
        // The expected userHash is empty, matching the null user id set above.
        common = "?lang=ja&country=JP&platformVer=15.0.0&appVer=0.0.0&device=robolectric&userHash=";
    }

    @Test
    public void activityShowsBoardAndGoesBackThroughHistoryThenClearsCookies() {
        // Extras are appended after the board parameters, which is why "&channel=x" ends the
        // expected URL.
        LineNoticeConfig.setExtras(Collections.singletonMap("channel", "x"));
        Intent intent = new Intent(app, NoticeBoardActivity.class)
                .putExtras(NoticeBoardFragment.createBundleWithBoard("notice", 0));
        // setup() runs create, start and resume, so the fragment's WebView exists and has already
        // loaded the board.
        ActivityController<NoticeBoardActivity> controller = Robolectric.buildActivity(NoticeBoardActivity.class, intent).setup();
        NoticeBoardActivity activity = controller.get();
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        // With timestamp 0 the board URL carries size and newTerm but no timestamp parameter;
        // compare timestamp 9 in the next test.
        assertEquals(HOST + "/v1/app/android/notice/board" + common + "&size=20&newTerm=7&channel=x",
                shadowOf(web).getLastLoadedUrl());

        WebViewErrorView error = find(activity.getWindow().getDecorView(), WebViewErrorView.class);
        // A connection error reported to the client has to show the error view.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", HOST);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Two history entries let the back press go back inside the WebView instead of leaving,
        // and that also hides the error view.
        shadowOf(web).pushEntryToHistory("a");
        shadowOf(web).pushEntryToHistory("b");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(View.GONE, error.getVisibility());
        assertFalse(activity.isFinishing());
        // After one goBack the shadow history has nothing left to return to, so this second press
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Pausing and stopping the screen clears cookies, so the cookie set here is gone
        // afterwards.
        CookieManager.getInstance().setCookie(HOST, "userHash=h");
        controller.pause().stop();
        assertNull(CookieManager.getInstance().getCookie(HOST));
    }

    @Test
    public void urlAndQueryFollowOpenTypeAndCategory() {
        // The board path is /v1/app/android/<category>/board, followed by the shared query.
        String board = HOST + "/v1/app/android/notice/board" + common;
        assertEquals(board + "&size=20&newTerm=7&timestamp=9", url(NoticeBoardFragment.newInstanceWithBoard("notice", 9)));
        // The content open type sends documentId and drops size and newTerm.
        assertEquals(board + "&documentId=3", url(NoticeBoardFragment.newInstanceWithContent("notice", "3")));
        // Content expand sends contentId, and adds timestamp only when it is non-zero, as the next
        // line shows with 0.
        assertEquals(board + "&contentId=c&timestamp=9",
                url(NoticeBoardFragment.newInstanceWithContentExpand("notice", "c", 9)));
        assertEquals(board + "&contentId=c", url(NoticeBoardFragment.newInstanceWithContentExpand("notice", "c", 0)));
        // For the "terms" category the content id goes into the path as /board/4, not into the
        // query.
        assertEquals(HOST + "/v1/app/android/terms/board/4" + common,
                url(NoticeBoardFragment.newInstanceWithContent("terms", "4")));

        // The pcView flag on the help board adds /pc to the path, and the newly flag adds
        // isNewly=true right after the shared query.
        BoardManager.getBoardInfo("help").pcView = true;
        LineNoticeConfig.setNewly(true);
        assertEquals(HOST + "/v1/app/android/help/board/pc" + common + "&isNewly=true&contentId=5",
                url(NoticeBoardFragment.newInstanceWithContent("help", "5")));
        // BoardManager's board info is static, so pcView is set back before other tests read it.
        BoardManager.getBoardInfo("help").pcView = false;
    }

    @Test
    public void linksAreRoutedByScheme() {
        NoticeBoardActivity activity = Robolectric.buildActivity(NoticeBoardActivity.class,
                new Intent(app, NoticeBoardActivity.class).putExtras(NoticeBoardFragment.createBundleWithBoard("notice", 0))).setup().get();
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A plain https page stays inside the WebView: false is returned and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://a.example/p"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Each row gives the link, the data the started VIEW intent must carry, and whether it
        // must carry FLAG_ACTIVITY_NEW_TASK.
        assertStarted(client, web, "https://a.example/f.pdf", "https://a.example/f.pdf", true);
        assertStarted(client, web, "http://a.example/", "http://a.example/", true);
        assertStarted(client, web, "market://details?id=x", "market://details?id=x", false);
        assertStarted(client, web, "lan://browser?https://a.example/n", "https://a.example/n", true);
        // Coupon and custom-scheme links are aimed at this app's own package.
        assertEquals(app.getPackageName(), assertStarted(client, web, "lan://coupon?c=1", "lan://coupon?c=1", true).getPackage());
        assertEquals(app.getPackageName(), assertStarted(client, web, "game://shop", "game://shop", true).getPackage());

        assertTrue(client.shouldOverrideUrlLoading(web, "lan://"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // lanuserinfo loads the embedded URL in the same WebView and first sets a userHash cookie
        // for it, empty here because there is no user id.
        assertTrue(client.shouldOverrideUrlLoading(web, "lan://lanuserinfo?" + HOST + "/u"));
        assertEquals(HOST + "/u", shadowOf(web).getLastLoadedUrl());
        assertEquals("userHash=", CookieManager.getInstance().getCookie(HOST + "/u"));
        assertFalse(activity.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(web, "lan://close"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void csFormIsInjectedOnlyIntoCsFormPagesWhenEnabled() {
        // Sets a device id so the injected script has device parameters to fill in.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        FragmentActivity host = host(NoticeBoardFragment.newInstanceWithBoard("notice", 0));
        WebView web = find(host.getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // With the contact-form flag still off, even a contact-form page gets no script.
        client.onPageFinished(web, "https://contact-cc.line.me/form");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        LineNoticeConfig.setCs20Enable(true);
        // With the flag on, a page on any other host still gets no script.
        client.onPageFinished(web, "https://a.example/form");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        client.onPageFinished(web, "https://contact-cc.line.me/form");
        // Only a contact-form page with the flag on gets the script, and its mail value is empty
        // because no user id is set.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("i.name='mail';i.value=''"));
    }

    @Test
    public void fileChooserResultsReachTheirCallbacks() {
        NoticeBoardFragment fragment = (NoticeBoardFragment) NoticeBoardFragment.newInstanceWithBoard("notice", 0);
        FragmentActivity host = host(fragment);
        WebView web = find(host.getWindow().getDecorView(), WebView.class);
        NoticeBoardFragmentImpl.AlertWebChromeClient chrome = (NoticeBoardFragmentImpl.AlertWebChromeClient) shadowOf(web).getWebChromeClient();
        ShadowActivity shadow = shadowOf(host);
        Uri picked = Uri.parse("content://files/1");

        List<Object> got = new ArrayList<>();
        // The one-argument-type overload launches a chooser that wraps a picker intent of the
        // requested type in EXTRA_INTENT.
        chrome.openFileChooser(got::add, "image/*");
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals("image/*", started.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Collections.singletonList(picked), got);
        got.clear();
        chrome.openFileChooser(got::add);
        // A cancelled pick still reaches the callback, as null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(null), got);

        // The host's WebView provider parses a picker result into the chosen URI, or null when cancelled.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        // Every method of the provider proxy returns the Statics proxy, so the provider's statics
        // lookup resolves to the parser defined above.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        List<Uri[]> gotExt = new ArrayList<>();
        ValueCallback<Uri[]> callback = gotExt::add;
        // true means the chrome client keeps the callback and will answer it when the picker
        // returns.
        assertTrue(chrome.onShowFileChooser(web, callback, new Params()));
        started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, gotExt.get(0)[0]);
        chrome.onShowFileChooser(web, callback, new Params());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // On cancel the array callback receives null rather than an empty array.
        assertNull(gotExt.get(1));
    }

    /**
     * Checks that the client consumes the link and that the next activity started is a VIEW intent
     * with the expected data and new-task flag; it returns the intent so callers can also check
     * its package.
     */
    private Intent assertStarted(WebViewClient client, WebView web, String url, String opened, boolean newTask) {
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(opened, started.getDataString());
        assertEquals(newTask, (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    /**
     * Hosts the fragment in a new activity and returns the URL its WebView loaded.
     */
    private String url(Fragment fragment) {
        return shadowOf(find(host(fragment).getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /**
     * commitNow creates the fragment's view before returning, so callers can find its WebView at
     * once.
     */
    private FragmentActivity host(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** The first view of the type in the tree, depth first; the notice example uses it too. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The loop condition rechecks instanceof, so a leaf view skips the loop and the method
        // returns null when nothing in the tree matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Minimal chooser parameters: createIntent returns a GET_CONTENT intent for any type, which
     * the chrome client launches as the picker.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
