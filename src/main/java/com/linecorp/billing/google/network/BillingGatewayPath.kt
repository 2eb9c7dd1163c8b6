/*
 * Maps a product type string to its confirm path template, and any string that matches no entry
 * resolves to INAPP.
 */
package com.linecorp.billing.google.network

enum class BillingGatewayPath(val productType: String, val confirm: String) {
    INAPP("inapp", "/purchase/%s/confirm"),
    SUBS("subs", "/subscription/%s/confirm");

    companion object {
        fun get(productType: String): BillingGatewayPath {
            return values().firstOrNull { it.productType == productType } ?: INAPP
        }
    }
}
