package jp.quatenex.common.android.notice.notification;

import android.content.pm.ActivityInfo;

/**
 * Settings of the notice screen.
 */
public class NotificationConfig {

    /** SCREEN_ORIENTATION_UNSPECIFIED leaves the orientation to the activity. */
    private static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * @param orientation an ActivityInfo.SCREEN_ORIENTATION_* value, or SCREEN_ORIENTATION_UNSPECIFIED to leave it as it is.
     */
    public static void setOrientation(int orientation) {
        NotificationConfig.orientation = orientation;
    }

    public static int getOrientation() {
        return orientation;
    }
}
