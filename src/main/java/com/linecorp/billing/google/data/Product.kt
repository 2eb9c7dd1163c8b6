/*
 * Plain value holder for one purchased product's store status; only msg has a default.
 */
package com.linecorp.billing.google.data

data class Product @JvmOverloads constructor(
        val status: String,
        val originalStoreOrderId: String,
        val purchaseState: String,
        val productId: String,
        val msg: String = ""
)
