package jp.quatenex.common.android.notice.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images bundled with the notice library, read from the assets by path (e.g. "images/btn_back_bg.png").
 */
public class NoticeImages {
    /**
     * Returns null when the asset is missing.
     */
    public static Drawable getDrawable(Context context, String path) {
        try {
            InputStream is = context.getAssets().open(path);
            try {
                return Drawable.createFromStream(is, path);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
