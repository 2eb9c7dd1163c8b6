package jp.quatenex.common.android.notice.notification;

/**
 * Settings of the notice screen.
 */
public class NotificationConfig {

    /** -1 leaves the orientation to the activity. */
    private static int orientation = -1;

    /**
     * @param orientation an ActivityInfo.SCREEN_ORIENTATION_* value, or -1 to leave it as it is.
     */
    public static void setOrientation(int orientation) {
        NotificationConfig.orientation = orientation;
    }

    public static int getOrientation() {
        return orientation;
    }
}
