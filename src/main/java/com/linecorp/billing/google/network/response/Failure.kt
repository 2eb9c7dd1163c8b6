/*
 * Bundles a response status, an integer message id and a debug message for a failed outcome.
 */
package com.linecorp.billing.google.network.response

import com.linecorp.billing.google.api.LineBillingResponseStatus

internal data class Failure(
    val lineBillingResponseStatus: LineBillingResponseStatus,
    val lineBillingMessageId: Int,
    val lineBillingDebugMessage: String
)
