/*
 * Holds client identification strings that init fills from the package manager and Build, then
 * joins into a single summary line.
 */
package com.linecorp.billing.google.data.internal

import android.content.Context
import android.os.Build

object ClientInfo {
    var userHash = ""

    var appPackage = ""

    var appVersion = ""

    var sdkVersion = ""

    var device = ""

    var osVersion = ""

    var info = ""

    fun init(context: Context) {
        appPackage = context.packageName
        val packageInfo = context.packageManager.getPackageInfo(appPackage, 0)
        appVersion = packageInfo.versionName ?: ""
        sdkVersion = "6.2.1"
        device = Build.MODEL
        osVersion = Build.VERSION.RELEASE

        // This summary reads the values assigned just above, so it must remain the last step of
        // init.
        info = "Billing:release/${context.packageName}:$appVersion/sdk:$sdkVersion/android:$osVersion/$device"
    }
}
