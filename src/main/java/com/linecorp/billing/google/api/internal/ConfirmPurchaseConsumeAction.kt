/*
 * Consumes or acknowledges a confirmed INAPP purchase; any other product type, a null purchase or
 * a null consumable flag makes it do nothing.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase

internal fun LineBillingClientImpl.confirmPurchaseConsumeAction(
    productType: String,
    purchaseToConfirm: Purchase?,
    isConsumable: Boolean?,
    lineBillingOrderId: String
) {
    // For example, a SUBS product type skips the call even when both values are present.
    if (productType == BillingClient.ProductType.INAPP) {
        // 구매 정보와 consumable 값이 모두 있는 경우에만 consumeOrAck을 호출한다.
        purchaseToConfirm?.also { purchase ->
            isConsumable?.also { consumable ->
                consumeOrAck(lineBillingOrderId, consumable, purchase)
            }
        }
    }
}
