/*
 * Hands a restore result straight to its listener on the caller's thread, without changing it.
 */
package com.linecorp.billing.google.api.internal

import com.linecorp.billing.google.api.LineBillingRestoreResult

internal fun deliverRestorePurchasesResult(
    restoreResultListener: (LineBillingRestoreResult) -> Unit,
    result: LineBillingRestoreResult
) {
    restoreResultListener.invoke(result)
}
