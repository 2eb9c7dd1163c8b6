/*
 * Holds the reply to a subscription cancellation; isSuccess is true only when status is exactly
 * "0".
 */
package com.linecorp.billing.google.network.dto

internal data class CancelSubsResDto(
    val status: String,
    val errorCode: String = "",
    val msg: String = "",
    val orderId: String = ""
) { val isSuccess: Boolean get() = status == "0" }
