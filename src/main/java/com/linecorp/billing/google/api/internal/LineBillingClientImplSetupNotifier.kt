/*
 * Reports a setup failure to the listener with status SERVICE_NOT_CONNECTED, keeping the
 * billingResult of the given result and dropping its original status.
 */
package com.linecorp.billing.google.api.internal

import com.linecorp.billing.google.api.LineBillingResponseStatus
import com.linecorp.billing.google.api.LineBillingSetupResult

/**
 * LineBillingClientImpl Setup完了通知：LineBillingSetupResult の結果を通知する
 */
internal fun notifySetupServiceNotConnected(
    setupResultListener: (LineBillingSetupResult) -> Unit,
    result: LineBillingSetupResult
) {
    setupResultListener(LineBillingSetupResult(LineBillingResponseStatus.SERVICE_NOT_CONNECTED, result.billingResult))
}
