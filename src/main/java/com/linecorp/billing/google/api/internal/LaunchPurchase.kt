/*
 * Starts a Google Play purchase for a PurchaseInfo. It first checks that the billing connection
 * and the order id are usable, then looks up product details. Next it packs the order id, product
 * type, user data and, for in-app items, the consumable flag into a profile id. In
 * virtual-purchase test mode it skips Play and confirms straight away. Otherwise it builds
 * BillingFlowParams and starts the billing flow on the main thread. Each early stop reports a
 * PREPARE-step LineBillingPurchaseResult through impl.toss and returns.
 */
package com.linecorp.billing.google.api.internal

import android.app.Activity
import android.content.Intent

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.R
import com.linecorp.billing.google.api.LineBillingPurchaseResult
import com.linecorp.billing.google.api.LineBillingResponseStatus
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.api.LineBillingTestConfig
import com.linecorp.billing.google.data.ProfileId
import com.linecorp.billing.google.data.PurchaseInfo
import com.linecorp.billing.google.data.internal.ClientInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun launchPurchase(
    impl: LineBillingClientImpl,
    purchaseInfo: PurchaseInfo,
    activity: Activity
) {
    Logger.v("launchPurchase purchaseInfo: $purchaseInfo")
    // This may try to reconnect first; only a successful result lets the purchase go on.
    val connectionResult = impl.maybeConnectToPlayBillingServiceIfNeeded()
    if (!impl.isSuccess(connectionResult)) {
        Logger.w("Billing client disconnected! Tried to connect.")
        impl.toss(
            LineBillingPurchaseResult(
                step = LineBillingResponseStep.PREPARE,
                status = LineBillingResponseStatus.SERVICE_NOT_CONNECTED,
                message = impl.idToString(R.string.line_billing_google_try_again),
                debugMessage = "Google billing library is not connected. try again.",
                products = listOf(purchaseInfo.productId),
                userData = purchaseInfo.userData,
                billingResult = connectionResult,
            )
        )
        return
    } else if (purchaseInfo.lineBillingOrderId.isEmpty()) {
        Logger.w("orderId is empty.")
        impl.toss(
            LineBillingPurchaseResult(
                LineBillingResponseStep.PREPARE,
                status = LineBillingResponseStatus.NO_ORDER_ID,
                message = impl.idToString(R.string.line_billing_google_purchase_fail),
                debugMessage = "orderId must not be empty",
                products = listOf(purchaseInfo.productId),
                userData = purchaseInfo.userData,
            )
        )
        return
    }

    // The query names a single product and suspends until Play answers. It runs before the
    // virtual-purchase check, so test mode also waits for it.
    val result = impl.googleBillingClient.queryProductDetails(
        QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(purchaseInfo.productId)
                        .setProductType(purchaseInfo.productType)
                        .build()
                )
            )
            .build()
    )

    // Subscriptions leave the consumable flag unset. This value is also what the virtual-purchase
    // path reads back through ProfileId.from.
    val obfuscatedProfileId = ProfileId.newBuilder(purchaseInfo.lineBillingOrderId)
        .setProductType(purchaseInfo.productType)
        .setUserData(purchaseInfo.userData)
        .also { builder ->
            when (purchaseInfo) {
                is PurchaseInfo.InAppPurchaseInfo -> builder.setConsumable(purchaseInfo.consumable)
                is PurchaseInfo.SubscriptionPurchaseInfo -> {}
            }
        }
        .build()

    // In test mode the product type and user data are decoded back from the profile id, and
    // confirmPurchase runs without Play's purchase screen.
    if (LineBillingTestConfig.virtualPurchase) {
        val profileId = ProfileId.from(obfuscatedProfileId)
        impl.confirmPurchase(
            productType = profileId.productType,
            lineBillingOrderId = purchaseInfo.lineBillingOrderId,
            userData = profileId.userData,
        )
        return
    }

    // The list is matched on product id. A null list, an empty list or a list holding only other
    // ids gives null, which is reported as NO_PRODUCT.
    val productDetails = result.productDetailsList?.firstOrNull { it.productId == purchaseInfo.productId }
    if (!impl.isSuccess(result.billingResult) || productDetails == null) {
        impl.toss(
            LineBillingPurchaseResult(
                step = LineBillingResponseStep.PREPARE,
                status = LineBillingResponseStatus.NO_PRODUCT,
                message = impl.idToString(R.string.line_billing_google_purchase_fail),
                debugMessage = "Not found a product by the given productId",
                products = listOf(purchaseInfo.productId),
                userData = purchaseInfo.userData,
                billingResult = result.billingResult
            )
        )
        return
    }

    val billingFlowParams =
        BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .also { builder ->
                            when (purchaseInfo) {
                                is PurchaseInfo.InAppPurchaseInfo -> { }
                                is PurchaseInfo.SubscriptionPurchaseInfo -> builder.setOfferToken(purchaseInfo.offerToken)
                            }
                        }
                        .build()
                )
            )
            // The profile id carries the order id, product type and user data back with the purchase
            .setObfuscatedAccountId(ClientInfo.userHash)
            .setObfuscatedProfileId(obfuscatedProfileId)
            .also {
                // A null value leaves the builder untouched, so the personalized-offer flag is set
                // only when the caller gave one.
                val value = purchaseInfo.isOfferPersonalized
                if (value != null) {
                    it.setIsOfferPersonalized(value)
                }
            }
            .also {
                when (purchaseInfo) {
                    is PurchaseInfo.InAppPurchaseInfo -> {}
                    is PurchaseInfo.SubscriptionPurchaseInfo -> {
                        // Update parameters are added only for subscriptions with a non-empty
                        // oldSku, and they carry oldPurchaseToken.
                        if (!purchaseInfo.oldSku.isNullOrEmpty()) {
                            val params = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(purchaseInfo.oldPurchaseToken)
                                .build()
                            it.setSubscriptionUpdateParams(params)
                        }
                    }
                }
            }
    // The flow is launched on Dispatchers.Main in impl's external scope. launchPurchase returns
    // once the launch is scheduled and reports nothing about the flow itself.
    impl.externalScope.launch(Dispatchers.Main) {
        // An activity with no intent gets an empty Intent, so launchBillingFlow never receives one
        // whose intent is null.
        if (activity.intent == null) {
            activity.intent = Intent()
        }

        impl.googleBillingClient.launchBillingFlow(activity, billingFlowParams.build())
    }
}
