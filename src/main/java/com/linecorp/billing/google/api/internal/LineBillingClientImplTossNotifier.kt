/*
 * Passes the given purchase result straight to the listener on the calling thread, with no status
 * rewriting.
 */
package com.linecorp.billing.google.api.internal

import com.linecorp.billing.google.api.LineBillingPurchaseResult

/**
 * LineBillingClientImpl Toss：LineBillingPurchaseResult を通知する
 */
internal fun notifyTossResult(
    listener: (LineBillingPurchaseResult) -> Unit,
    purchaseResult: LineBillingPurchaseResult
) {
    listener(purchaseResult)
}
