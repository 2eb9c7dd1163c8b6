package jp.quatenex.common.android.notice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import jp.quatenex.common.android.notice.model.NoticeCallbackResult;

/** A callback that runs the main looper, as an app's main thread would, until it has been called. */
public class NoticeWait<T> implements LineNoticeCallback<T> {
    public NoticeCallbackResult<T> result;

    @Override
    public void onResult(NoticeCallbackResult<T> result) {
        this.result = result;
    }

    public NoticeCallbackResult<T> get() throws InterruptedException {
        for (int i = 0; result == null && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }
}
