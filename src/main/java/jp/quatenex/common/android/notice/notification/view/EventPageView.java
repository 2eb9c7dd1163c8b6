/*
 * Shows a page notice: a WebView filling the view, with a close button pinned to its top right
 * corner. showView loads the URL; finished page loads are reported as onReadEvent and taps on the
 * button as onClickClose to the listener given to setEventListener. Both callbacks check for a
 * null listener, so events that come before a listener is set are dropped.
 */
package jp.quatenex.common.android.notice.notification.view;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.res.NoticeLanguage;

/**
 * A page notice: a WebView on the notice's content URL under a close button. Each finished page
 * load is a read event.
 */
public class EventPageView extends EventPageBaseView {
    private static LogObject log = new LogObject("LAN-EventPage");

    private NotificationType type;
    private final WebView webView;

    public EventPageView(Activity activity) {
        super(activity);

        webView = new WebView(activity);
        // Setting a WebViewClient keeps links inside this WebView. onPageFinished runs for each
        // finished load, so a page that navigates further reports a read event again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (eventListener != null) {
                    eventListener.onReadEvent();
                }
            }
        });
        // The WebView is added first so that the close button, added after it, is drawn on top of
        // it.
        addView(webView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        Button close = new Button(activity);
        close.setText(NoticeLanguage.getString("close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onClickClose();
                }
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(close, params);
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    @Override
    public void showView(String url) {
        log.debug("showView type:" + type + " url:" + url);
        // The type set by setType is used only in the log line above; the load itself depends on
        // the URL alone.
        webView.loadUrl(url);
    }
}
