/*
 * Holds the reply to a confirmation request; isSuccess is true only for status "0".
 */
package com.linecorp.billing.google.network.dto

/**
 * retriable defaults to false, so a reply built without it counts as not retriable.
 */
internal data class ConfirmResDto(
    val status: String,
    val errorCode: String = "",
    val msg: String = "",
    val returnParam: String = "",
    val level: String = "",
    val retriable: Boolean = false
) { val isSuccess: Boolean get() = status == "0" }
