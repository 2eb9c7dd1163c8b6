/*
 * Maps whether the host is the LINE app, together with the chosen server stage, to a base URL.
 * Each of the two gateway families has one URL per stage.
 */
package com.linecorp.billing.google.network

import com.linecorp.billing.google.api.LineBillingServerType

internal enum class BillingGatewayBase(val beta: String, val rc: String, val real: String) {
    THIRD_PARTY("https://partner-beta.example", "https://partner-rc.example", "https://partner.example"),
    LINE("https://app-gw-beta.example", "https://app-gw-rc.example", "https://app-gw.example");

    companion object {
        /**
         * Both branches are exhaustive when expressions over the server type, so a new stage will
         * not compile until it is mapped here.
         */
        fun get(isLineApp: Boolean, serverType: LineBillingServerType): String {
            return if (isLineApp) {
                when (serverType) {
                    LineBillingServerType.BETA -> LINE.beta
                    LineBillingServerType.RC -> LINE.rc
                    LineBillingServerType.REAL -> LINE.real
                }
            } else {
                when (serverType) {
                    LineBillingServerType.BETA -> THIRD_PARTY.beta
                    LineBillingServerType.RC -> THIRD_PARTY.rc
                    LineBillingServerType.REAL -> THIRD_PARTY.real
                }
            }
        }

        /**
         * Log uploads always go to the real-stage URL, whatever server type the billing calls use.
         */
        fun getForLog(isLineApp: Boolean): String {
            return if (isLineApp) {
                LINE.real
            } else {
                THIRD_PARTY.real
            }
        }
    }
}
