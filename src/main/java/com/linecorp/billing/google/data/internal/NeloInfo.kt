package com.linecorp.billing.google.data.internal

import com.android.billingclient.api.Purchase

/**
 * Every field is optional, so a report may carry any subset.
 */
internal data class NeloInfo(
    val errorCode: String? = null,
    val msg: String? = null,
    val endpoint: String? = null,
    val response: String? = null,
    val purchase: Purchase? = null,
    val itemCode: String? = null
)
