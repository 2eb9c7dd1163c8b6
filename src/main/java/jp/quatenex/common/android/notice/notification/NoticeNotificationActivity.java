/*
 * The super call comes before the impl in onCreate, onResume and onPause, but after it in
 * onDestroy, so the impl tears down while the activity is still intact.
 */
package jp.quatenex.common.android.notice.notification;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Thin lifecycle shell: each callback and the Back key are forwarded to
 * NoticeNotificationActivityImpl, which shows the notices.
 */
public class NoticeNotificationActivity extends Activity {
    private NoticeNotificationActivityImpl impl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The impl exists only from onCreate on; the later callbacks rely on the activity
        // lifecycle calling onCreate first.
        impl = new NoticeNotificationActivityImpl(this);
        impl.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        impl.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        impl.onPause();
    }

    @Override
    protected void onDestroy() {
        impl.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the impl handles the key, default handling such as Back closing the activity is
        // skipped.
        return impl.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
