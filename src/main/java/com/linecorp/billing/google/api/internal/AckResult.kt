/*
 * Handles an acknowledge result for a non-consumable purchase by logging its response code and
 * passing everything to the nelo dispatcher.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.linecorp.billing.google.Logger

internal fun ackResult(
    impl: LineBillingClientImpl,
    billingResult: BillingResult,
    purchase: Purchase,
    lineBillingOrderId: String
) {
    Logger.v("ack result: ${billingResult.responseCode}")
    impl.neloDispatcher.ackNonConsumable(billingResult, purchase, lineBillingOrderId)
}
