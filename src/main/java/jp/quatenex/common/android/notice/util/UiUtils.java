package jp.quatenex.common.android.notice.util;

import android.content.Context;

public class UiUtils {
    /**
     * Converts dp to pixels for the screen density of the context, rounded to the nearest pixel.
     */
    public static int dp2Px(Context context, double dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }
}
