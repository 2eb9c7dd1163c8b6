package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.Purchase

internal suspend fun runQueryAndProcessPurchases(impl: LineBillingClientImpl) {
    val purchases: Set<Purchase> = impl.queryAllPurchases()
    // Runs only after the query returns, and processes the whole set in one call.
    impl.processPurchases(purchases)
}
