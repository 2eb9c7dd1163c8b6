/*
 * Passes a cancel-subscription result straight to the given listener, calling it once; being
 * inline, the call is placed in the caller.
 */
package com.linecorp.billing.google.api.internal

import com.linecorp.billing.google.api.LineBillingSubsResult

import kotlinx.coroutines.CoroutineScope

internal suspend inline fun CoroutineScope.cancelSubscriptionAsyncNotifier(
    cancelResultListener: (LineBillingSubsResult) -> Unit,
    lineBillingSubsResult: LineBillingSubsResult
) {
    cancelResultListener(lineBillingSubsResult)
}
