/*
 * Reports a failed purchase-confirmation call: it logs the Failure, records it through
 * neloDispatcher, and delivers a PURCHASE_CONFIRM result through toss instead of returning it. The
 * purchase may be null, in which case orderId and products in the result are null too; userData is
 * passed through as given.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.Purchase
import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.api.LineBillingPurchaseResult
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.network.response.Failure

/**
 * PurchaseInfo의 유효성 검사 후 실패 시 처리를 위한 Handler.
 */
internal fun LineBillingClientImpl.confirmPurchaseFailureHandler(
    purchase: Purchase?,
    userData: String?,
    lineBillingOrderId: String,
    failure: Failure
) {
    // 구매 영수증 체크 api에서 fail인 경우.
    Logger.e("confirm fail: $failure")

    neloDispatcher.confirmPurchaseFailure(
        purchase = purchase,
        lineBillingOrderId = lineBillingOrderId
    )

    // Status, message and debug text come from the Failure, as in the other failure handlers.
    toss(
        LineBillingPurchaseResult(
            step = LineBillingResponseStep.PURCHASE_CONFIRM,
            status = failure.lineBillingResponseStatus,
            message = idToString(failure.lineBillingMessageId),
            debugMessage = failure.lineBillingDebugMessage,

            orderId = purchase?.orderId,
            products = purchase?.products,
            userData = userData
        )
    )
}
