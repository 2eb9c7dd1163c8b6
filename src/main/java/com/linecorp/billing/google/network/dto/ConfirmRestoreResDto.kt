/*
 * Holds the reply to a restore confirmation, which adds a redirect URL and a list of Product
 * entries to the plain confirmation fields.
 */
package com.linecorp.billing.google.network.dto

import com.linecorp.billing.google.data.Product

/**
 * products defaults to an empty list, so a reply built without products gives no entries rather
 * than null.
 */
internal data class ConfirmRestoreResDto(
    val status: String,
    val errorCode: String = "",
    val msg: String = "",
    val redirectUrl: String = "",
    val returnParam: String = "",
    val level: String = "",
    val retriable: Boolean = false,
    val products: List<Product> = listOf()
) { val isSuccess: Boolean get() = status == "0" }
