/*
 * Relays the board WebView's page start, page finish, error and URL-override events to the
 * NoticeBoardFragmentImpl it was built with. For start, finish and error, the base WebViewClient
 * runs first and the impl second. Whether a URL loads is decided by the impl alone.
 */
package jp.quatenex.common.android.notice.board;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the board WebView's page events to NoticeBoardFragmentImpl. An app may subclass it and
 * return it from NoticeBoardActivity.createWebViewClient or NoticeBoardFragment.createWebViewClient.
 */
public class NoticeBoardWebViewClient extends WebViewClient {
    protected NoticeBoardFragmentImpl impl;

    /**
     * impl must not be null, since every callback calls into it.
     */
    public NoticeBoardWebViewClient(NoticeBoardFragmentImpl impl) {
        this.impl = impl;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        impl.webViewOnPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        impl.webViewOnPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // true means the WebView does not load the URL itself; false lets it load.
        return impl.webViewShouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        impl.webViewOnReceivedError(view, errorCode, description, failingUrl);
    }
}
