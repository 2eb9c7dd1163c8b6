/*
 * Hands a purchases query result to its listener unchanged, on the calling thread.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.PurchasesResult

internal fun deliverQueryPurchasesResult(
    queryResultListener: (PurchasesResult) -> Unit,
    queryResult: PurchasesResult
) {
    queryResultListener.invoke(queryResult)
}
