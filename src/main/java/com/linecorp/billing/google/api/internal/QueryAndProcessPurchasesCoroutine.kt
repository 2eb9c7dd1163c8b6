/*
 * Queries all purchases, then feeds them to the client's processPurchases.
 */
package com.linecorp.billing.google.api.internal

internal suspend fun runQueryAndProcessPurchases(impl: LineBillingClientImpl) {
    impl.processPurchases(impl.queryAllPurchases())
}
