/*
 * Writes to android.util.Log under a fixed tag. Messages go through String.valueOf, so a null
 * message logs as "null".
 */
package jp.quatenex.common.android.notice.commons;

import android.util.Log;

import jp.quatenex.common.android.notice.LineNoticeConfig;

/**
 * Logs under one tag. debug and info are written only when {@link LineNoticeConfig#isDebug()}.
 */
public class LogObject {

    private final String tag;

    public LogObject(String tag) {
        this.tag = tag;
    }

    public void debug(Object message) {
        if (LineNoticeConfig.isDebug()) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public void info(Object message) {
        if (LineNoticeConfig.isDebug()) {
            Log.i(tag, String.valueOf(message));
        }
    }

    /**
     * Not gated on the debug flag, so errors are logged even when debug is off.
     */
    public void error(Object message) {
        Log.e(tag, String.valueOf(message));
    }
}
