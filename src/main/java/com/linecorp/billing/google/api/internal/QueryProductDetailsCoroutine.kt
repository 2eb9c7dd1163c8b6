/*
 * Fetches product details from Play Billing once a connection is in place, and hands the outcome
 * to the caller's listener on the main dispatcher.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.linecorp.billing.google.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun runQueryProductDetails(
    impl: LineBillingClientImpl,
    productType: String,
    productIdList: List<String>,
    responseListener: ProductDetailsResponseListener
) {
    Logger.v("queryProductDetailsAsync productType: $productType, list: $productIdList")

    val connectionResult = impl.maybeConnectToPlayBillingServiceIfNeeded()
    // If connecting fails, the listener still gets the connection result with an empty list, so
    // callers hear back even on failure.
    if (!impl.isSuccess(connectionResult)) {
        Logger.w("Billing client disconnected! Tried to connect.")

        impl.externalScope.launch(Dispatchers.Main) {
            responseListener.onProductDetailsResponse(connectionResult, emptyList())
        }
        return
    }

    // Each id in productIdList becomes one product entry with the same productType.
    val params: QueryProductDetailsParams = QueryProductDetailsParams.newBuilder().apply {
        setProductList(productIdList.map {
            QueryProductDetailsParams.Product.newBuilder().apply {
                setProductId(it)
                setProductType(productType)
            }.build()
        })
    }.build()

    impl.googleBillingClient.queryProductDetailsAsync(params) { billingResult, products ->
        impl.neloDispatcher.queryProductDetails(billingResult)
        // The billing callback's thread is not relied on; the listener runs on Main through
        // externalScope.
        impl.externalScope.launch(Dispatchers.Main) {
            responseListener.onProductDetailsResponse(billingResult, products)
        }
    }
}
