/*
 * Builds request payloads for billing backend calls. The four purchase and subscription methods
 * return string maps that match HttpRequestBody's map constructor, while errorLogData returns a
 * JSON string. Every payload tags the store as GOOGLE, and cancelSubscriptionData and errorLogData
 * read shared values from ClientInfo at call time.
 */
package com.linecorp.billing.google.network.request

import com.android.billingclient.api.Purchase
import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.api.LineBillingTestConfig
import com.linecorp.billing.google.data.SubscriptionInfo
import com.linecorp.billing.google.data.internal.ClientInfo
import com.linecorp.billing.google.data.internal.NeloInfo
import org.json.JSONException
import org.json.JSONObject

object HttpRequestBodyComposer {
    /**
     * Returns a mutable map so the virtual-purchase flag can add ignoreReceipt; with a null
     * purchase, receipt and signature hold the literal strings "receipt" and "signature".
     */
    fun confirmPurchaseData(purchase: Purchase?, iabVersion: String = "4"): Map<String, String> = mutableMapOf(
        "appStoreCode" to "GOOGLE",
        "receipt" to (purchase?.originalJson ?: "receipt"),
        "signature" to (purchase?.signature ?: "signature"),
        "iabVersion" to iabVersion
    ).apply {
        // virtual purchase test 시 backend에 receipt 검증을 우회하도록 전달
        if (LineBillingTestConfig.virtualPurchase) this["ignoreReceipt"] = "true"
    }

    /**
     * reason falls back to an empty string when the subscription info has none.
     */
    fun cancelSubscriptionData(subsInfo: SubscriptionInfo): Map<String, String> = mapOf(
        "userHash" to ClientInfo.userHash,
        "appStoreCode" to "GOOGLE",
        "receipt" to subsInfo.purchase.originalJson,
        "reason" to (subsInfo.reason ?: "")
    )

    /**
     * Unlike confirmPurchaseData, purchase is required and ignoreReceipt is never added, even
     * during virtual purchase tests.
     */
    fun validateSubscriptionData(purchase: Purchase, iabVersion: String = "4"): Map<String, String> = mapOf(
        "appStoreCode" to "GOOGLE",
        "receipt" to purchase.originalJson,
        "signature" to purchase.signature,
        "iabVersion" to iabVersion
    )

    /**
     * Lists are flattened into comma-joined strings, e.g. receipts ["r1","r2"] become "r1,r2";
     * iabVersion is fixed at "3" rather than taken as a parameter.
     */
    fun confirmRestoreData(receiptList: List<String>, signatureList: List<String>): Map<String, String> = mapOf(
        "appStoreCode" to "GOOGLE",
        "receipts" to receiptList.joinToString(","),
        "signatures" to signatureList.joinToString(","),
        "iabVersion" to "3"
    )

    /**
     * Null optional fields become empty strings so every key is present; productId joins the
     * product IDs with the default ", " separator, e.g. [a, b] gives "a, b".
     */
    internal fun errorLogData(neloInfo: NeloInfo): String {
        val json = JSONObject()

        try {
            json.apply {
                put("appId", ClientInfo.appPackage)
                put("storeCode", "GOOGLE")
                put("orderId", neloInfo.lineBillingOrderId ?: "")
                put("userHash", ClientInfo.userHash)
                put("productId", neloInfo.purchase?.products?.joinToString() ?: "")
                put("receipt", neloInfo.purchase?.originalJson ?: "")
                put("errorCode", neloInfo.errorCode ?: "")
                put("errorMsg", neloInfo.msg ?: "")
                put("marketCode", neloInfo.marketCode ?: "")
                put("marketMsg", neloInfo.marketMsg ?: "")
                // Device clock in epoch milliseconds at the moment the payload is composed.
                put("issueTime", System.currentTimeMillis())
                put("userAgent", JSONObject().apply {
                    put("appVersion", ClientInfo.appVersion)
                    put("sdkVersion", ClientInfo.sdkVersion)
                    put("device", ClientInfo.device)
                    put("osVersion", ClientInfo.osVersion)
                })
            }
        } catch (e: JSONException) {
            // The exception is only logged; the method still returns whatever keys were put before
            // the failure.
            Logger.e("JSON exception: $e")
        }

        return json.toString()
    }
}
