/*
 * Describes a purchase request in two forms: one-time products and subscriptions. Each form fixes
 * its Play Billing product type.
 */
package com.linecorp.billing.google.data

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase

/**
 * Each subclass passes a fixed type, INAPP or SUBS, so productType always matches the variant.
 */
sealed class PurchaseInfo(
    val productType: String,
) {
    abstract val productId: String
    abstract val lineBillingOrderId: String
    /**
     * In both variants this defaults to null, like isOfferPersonalized.
     */
    abstract val purchaseToConfirm: Purchase?
    abstract val userData: String
    abstract val isOfferPersonalized: Boolean?


    data class InAppPurchaseInfo(
        override val productId: String = "",
        override val lineBillingOrderId: String = "",
        override val userData: String = "",
        override val purchaseToConfirm: Purchase? = null,
        override val isOfferPersonalized: Boolean? = null,
        val consumable: Boolean,
    ) : PurchaseInfo(BillingClient.ProductType.INAPP)

    /**
     * Only offerToken has no default and must be given; oldSku and oldPurchaseToken default to
     * null and empty.
     */
    data class SubscriptionPurchaseInfo(
        override val productId: String = "",
        override val lineBillingOrderId: String = "",
        override val userData: String = "",
        override val purchaseToConfirm: Purchase? = null,
        override val isOfferPersonalized: Boolean? = null,
        val oldSku: String? = null,
        val oldPurchaseToken: String = "",
        val offerToken: String,
    ) : PurchaseInfo(BillingClient.ProductType.SUBS)

}
