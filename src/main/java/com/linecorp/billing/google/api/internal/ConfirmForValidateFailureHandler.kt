/*
 * Builds a VALIDATE_SUBS result when the subscription validation call fails, after logging the
 * Failure and reporting the purchase and order id through neloDispatcher.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.Purchase
import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.api.LineBillingSubsResult
import com.linecorp.billing.google.network.response.Failure

/**
 * PurchaseInfo의 유효성 검사 후 실패 시 처리를 위한 Handler.
 */
internal fun LineBillingClientImpl.confirmForValidateFailureHandler(
    purchase: Purchase,
    lineBillingOrderId: String,
    failure: Failure
): LineBillingSubsResult {

    // 유효성 검사 api에서 fail인 경우.
    Logger.e("validateSubscription fail: $failure")

    neloDispatcher.confirmForValidateFailure(
        purchase = purchase,
        lineBillingOrderId = lineBillingOrderId
    )

    // Status, message id and debug message are taken from the Failure, so the caller sees the
    // classification the network layer assigned.
    return LineBillingSubsResult(
        step = LineBillingResponseStep.VALIDATE_SUBS,
        status = failure.lineBillingResponseStatus,
        message = idToString(failure.lineBillingMessageId),
        debugMessage = failure.lineBillingDebugMessage
    )
}
