/*
 * Handles a consume result for a consumable purchase by logging its response code and passing
 * everything to the nelo dispatcher.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.linecorp.billing.google.Logger

internal fun consumeResult(
    impl: LineBillingClientImpl,
    billingResult: BillingResult,
    purchase: Purchase,
    lineBillingOrderId: String
) {
    Logger.v("consume result: ${billingResult.responseCode}")
    impl.neloDispatcher.consumeConsumable(billingResult, purchase, lineBillingOrderId)
}
