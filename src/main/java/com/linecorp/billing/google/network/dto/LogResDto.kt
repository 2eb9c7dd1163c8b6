/*
 * Holds the reply to a log request, carrying only a status string.
 */
package com.linecorp.billing.google.network.dto

/**
 * Unlike the other replies, it has no isSuccess check.
 */
internal data class LogResDto(
    val status: String
)
