/*
 * Billing client interface that callers obtain from newBuilder(application).build(). setup comes
 * first, taking the user hash and two listeners, and the example waits for the setup result before
 * any other call. Product, purchase, subscription and restore queries come in two forms: an Async
 * one that reports through a listener and a suspend one that returns the same result type.
 */
package com.linecorp.billing.google.api

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.linecorp.billing.google.api.internal.LineBillingClientImpl
import com.linecorp.billing.google.data.PurchaseInfo
import com.linecorp.billing.google.data.SubscriptionInfo
import java.util.Locale

interface LineBillingClient {
    /**
     * Play's own client, beneath this one.
     */
    val googleBillingClient: BillingClient

    /**
     * The purchase listener also receives the results that refreshPurchases produces, as the
     * example's count shows.
     */
    fun setup(
        userHash: String,
        setupResultListener: (LineBillingSetupResult) -> Unit,
        purchaseResultListener: (LineBillingPurchaseResult) -> Unit
    )

    fun changeUserHash(userHash: String)

    fun launchPurchase(activity: Activity, purchaseInfo: PurchaseInfo)

    fun refreshPurchases()

    /**
     * userData follows two defaulted parameters, so a Kotlin caller that leaves them out must pass
     * userData by name.
     */
    fun confirmPurchase(
        productType: String,
        lineBillingOrderId: String,
        purchaseToConfirm: Purchase? = null,
        userData: String,
        isConsumable: Boolean? = null
    )

    fun queryProductDetailsAsync(
        productType: String,
        productIdList: List<String>,
        responseListener: ProductDetailsResponseListener
    )

    suspend fun queryProductDetails(productType: String, productIdList: List<String>): ProductDetailsResult

    fun queryPurchasesAsync(productType: String, queryResultListener: (PurchasesResult) -> Unit)

    suspend fun queryPurchases(productType: String): PurchasesResult

    fun cancelSubscriptionAsync(subscriptionInfo: SubscriptionInfo, cancelResultListener: (LineBillingSubsResult) -> Unit)

    suspend fun cancelSubscription(subscriptionInfo: SubscriptionInfo): LineBillingSubsResult

    fun validateSubscriptionAsync(productIds: Set<String>, validateResultListener: (LineBillingSubsResult) -> Unit)

    suspend fun validateSubscription(productIds: Set<String>): LineBillingSubsResult

    fun restorePurchasesAsync(lineBillingOrderId: String, restoreResultListener: (LineBillingRestoreResult) -> Unit)

    suspend fun restorePurchases(lineBillingOrderId: String): LineBillingRestoreResult

    fun setLocale(locale: Locale)

    companion object {
        fun newBuilder(application: Application): Builder = Builder(application)
    }

    class Builder(private val application: Application) {
        /**
         * Defaults: debug log off and the REAL server.
         */
        private var showDebugLog = false
        private var billingServerType = LineBillingServerType.REAL

        fun setShowDebugLog(showDebugLog: Boolean): Builder = apply { this.showDebugLog = showDebugLog }

        fun setBillingServerType(billingServerType: LineBillingServerType): Builder =
            apply { this.billingServerType = billingServerType }

        /**
         * Every build passes false and an empty string for the other two constructor arguments;
         * only the server type and the debug flag come from the builder.
         */
        fun build(): LineBillingClient =
            LineBillingClientImpl(application, false, billingServerType, showDebugLog, "")
    }
}
