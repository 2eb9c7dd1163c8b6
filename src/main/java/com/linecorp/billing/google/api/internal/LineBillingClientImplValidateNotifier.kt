/*
 * Passes the given subscription validation result straight to the listener on the calling thread,
 * with no status rewriting.
 */
package com.linecorp.billing.google.api.internal

import com.linecorp.billing.google.api.LineBillingSubsResult

/**
 * LineBillingClientImpl Validate：LineBillingSubsResult を通知する
 */
internal fun notifyValidateSubscriptionResult(
    validateResultListener: (LineBillingSubsResult) -> Unit,
    result: LineBillingSubsResult
) {
    validateResultListener(result)
}
