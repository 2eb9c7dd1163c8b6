/*
 * One purchase outcome for the purchase listener: step, status, messages and optional order,
 * products, user data, purchases and Play result.
 */
package com.linecorp.billing.google.api

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * The Java getter is getLineBillingResponseStatus, not getStatus.
 */
data class LineBillingPurchaseResult(
    val step: LineBillingResponseStep,
    @get:JvmName("getLineBillingResponseStatus")
    val status: LineBillingResponseStatus,
    val message: String = "",
    val debugMessage: String = "",
    val orderId: String? = null,
    val products: List<String>? = null,
    val userData: String? = null,
    val purchases: List<Purchase>? = null,
    val billingResult: BillingResult? = null
)
