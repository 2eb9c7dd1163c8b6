/*
 * Result of cancelling or validating a subscription: step, status, two messages.
 */
package com.linecorp.billing.google.api

data class LineBillingSubsResult(
    val step: LineBillingResponseStep,
    val status: LineBillingResponseStatus,
    val message: String = "",
    val debugMessage: String = ""
)
