/*
 * Setup outcome handed to setup's listener, pairing a status with Play's BillingResult.
 */
package com.linecorp.billing.google.api

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

data class LineBillingSetupResult(
    @get:JvmName("getLineBillingResponseStatus")
    val status: LineBillingResponseStatus,
    val billingResult: BillingResult
) {
    /**
     * The status follows the BillingResult: SUCCESS for OK, FAILURE otherwise.
     */
    constructor(billingResult: BillingResult) : this(
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            LineBillingResponseStatus.SUCCESS
        } else {
            // Any response code other than OK maps here, so this constructor never yields
            // SERVICE_NOT_CONNECTED.
            LineBillingResponseStatus.FAILURE
        },
        billingResult
    )
}
