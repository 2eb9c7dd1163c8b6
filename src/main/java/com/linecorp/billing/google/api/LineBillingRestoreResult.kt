/*
 * Result of restoring purchases: step, status, messages that default to empty, the restored
 * products (none by default) and Play's result if any.
 */
package com.linecorp.billing.google.api

import com.android.billingclient.api.BillingResult
import com.linecorp.billing.google.data.Product

data class LineBillingRestoreResult(
    val step: LineBillingResponseStep,
    val status: LineBillingResponseStatus,
    val message: String = "",
    val debugMessage: String = "",
    val products: List<Product> = emptyList(),
    val billingResult: BillingResult? = null
)
