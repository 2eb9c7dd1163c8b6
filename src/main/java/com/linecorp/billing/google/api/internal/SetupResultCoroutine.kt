/*
 * Passes a setup result to its listener as a new LineBillingSetupResult built from only the
 * input's billingResult.
 */
package com.linecorp.billing.google.api.internal

import com.linecorp.billing.google.api.LineBillingSetupResult

internal fun deliverSetupResult(
    setupResultListener: (LineBillingSetupResult) -> Unit,
    result: LineBillingSetupResult
) {
    setupResultListener.invoke(LineBillingSetupResult(billingResult = result.billingResult))
}
