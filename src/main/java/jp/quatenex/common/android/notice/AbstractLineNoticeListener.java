package jp.quatenex.common.android.notice;

/**
 * Hears what the notice screen does. Override the calls you need.
 */
public abstract class AbstractLineNoticeListener {

    /**
     * Every notice has been shown and the notice screen closes.
     */
    public void onFinishShowNotifications() {
    }

    /**
     * A force update or maintenance notice sent the app's task to the back.
     */
    public void onMoveTaskToBack() {
    }
}
