/*
 * Bundles optional error details, a billing purchase and an order id, with every field defaulting
 * to null.
 */
package com.linecorp.billing.google.data.internal

import com.android.billingclient.api.Purchase

internal data class NeloInfo(
    val errorCode: String? = null,
    val msg: String? = null,
    val marketCode: String? = null,
    val marketMsg: String? = null,
    val purchase: Purchase? = null,
    val lineBillingOrderId: String? = null
)
