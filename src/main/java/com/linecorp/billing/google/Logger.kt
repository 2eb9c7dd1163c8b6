package com.linecorp.billing.google

import android.util.Log

/**
 * Debug log of the billing library. Nothing is written until show is set.
 */
object Logger {
    var show = false
    var tag = "LineBilling"

    fun v(msg: String) { if (show) Log.v(tag, msg) }

    fun d(msg: String) { if (show) Log.d(tag, msg) }

    fun i(msg: String) { if (show) Log.i(tag, msg) }

    fun w(msg: String) { if (show) Log.w(tag, msg) }

    fun e(msg: String) { if (show) Log.e(tag, msg) }
}
