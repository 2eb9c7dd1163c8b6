/*
 * Reads the OS release, the device model and the host app's version name for the notice requests.
 * getAppVer needs LineNoticeConfig to hold a context before it is called.
 */
package jp.quatenex.common.android.notice.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import jp.quatenex.common.android.notice.LineNoticeConfig;

/**
 * The device and app facts the notice requests send.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    public static String getPlatformVer() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The app's version name; "" when it has none.
     */
    public static String getAppVer() {
        Context context = LineNoticeConfig.getContext();
        try {
            // PackageInfo.versionName may be null, so it is mapped to "".
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDevice() {
        return Build.MODEL;
    }
}
