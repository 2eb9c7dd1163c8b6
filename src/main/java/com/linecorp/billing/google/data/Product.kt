package com.linecorp.billing.google.data

data class Product @JvmOverloads constructor(
        val status: String,
        val googleOrderId: String,
        val purchaseState: String,
        val productId: String,
        val msg: String = ""
)
