/*
 * Walks each purchase in a set from the billing library and routes it by state. Purchased ones go
 * to the client's handlePurchased, while pending and unspecified ones are reported through the
 * client's toss as a PURCHASE_CONFIRM result. A null set is ignored.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.Purchase
import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.R
import com.linecorp.billing.google.api.LineBillingPurchaseResult
import com.linecorp.billing.google.api.LineBillingResponseStatus
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.data.ProfileId

internal fun runProcessPurchases(impl: LineBillingClientImpl, purchases: Set<Purchase>?) {
    // A null set means there is nothing to process, so the function returns without reporting
    // anything.
    if (purchases == null) {
        return
    }
    for (purchase in purchases) {
        Logger.v("Process purchase: $purchase")

        // accountIdentifiers may be null, so the id handed to ProfileId.from may be null as well.
        val obfuscatedProfileId: String? = purchase.accountIdentifiers?.obfuscatedProfileId
        val profileId = ProfileId.from(obfuscatedProfileId)

        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                impl.handlePurchased(purchase, profileId)
            }
            // Each pending purchase yields its own result, and each result carries the whole input
            // set, so three pending purchases produce three results that each list all three.
            Purchase.PurchaseState.PENDING -> {
                impl.toss(
                    LineBillingPurchaseResult(
                        step = LineBillingResponseStep.PURCHASE_CONFIRM,
                        status = LineBillingResponseStatus.PENDING,
                        message = impl.idToString(R.string.line_billing_google_check_order_list),
                        debugMessage = "this purchase(${purchase.products}) has been pending",
                        orderId = purchase.orderId,
                        products = purchase.products,
                        userData = profileId.userData,
                        purchases = purchases.toList()
                    )
                )
            }
            // Same shape as the pending case, differing only in status and debug text.
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                impl.toss(
                    LineBillingPurchaseResult(
                        step = LineBillingResponseStep.PURCHASE_CONFIRM,
                        status = LineBillingResponseStatus.UNSPECIFIED,
                        message = impl.idToString(R.string.line_billing_google_check_order_list),
                        debugMessage = "state of this purchase(${purchase.products} is unspecified",
                        orderId = purchase.orderId,
                        products = purchase.products,
                        userData = profileId.userData,
                        purchases = purchases.toList()
                    )
                )
            }
        }
    }
}
