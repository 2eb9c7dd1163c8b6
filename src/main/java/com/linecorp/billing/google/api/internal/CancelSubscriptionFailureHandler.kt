/*
 * Builds the result for a cancel-subscription request that failed. It logs the Failure and reports
 * the purchase and order id through neloDispatcher, then maps the Failure into a CANCEL_SUBS
 * result that is returned to the caller.
 */
package com.linecorp.billing.google.api.internal

import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.api.LineBillingSubsResult
import com.linecorp.billing.google.data.SubscriptionInfo
import com.linecorp.billing.google.network.response.Failure

/**
 * [LineBillingClientImpl]에서 구현된 cancelSubscription을 지원하기 위한 handler
 */
internal fun LineBillingClientImpl.cancelSubscriptionFailureHandler(
    subscriptionInfo: SubscriptionInfo,
    lineBillingOrderId: String,
    failure: Failure
): LineBillingSubsResult {

    Logger.e("cancelSubscription fail: $failure")
    neloDispatcher.cancelSubsFailure(
        purchase = subscriptionInfo.purchase,
        lineBillingOrderId = lineBillingOrderId
    )

    // Status and debug text come from the Failure unchanged; only the message id is turned into
    // text by idToString.
    return LineBillingSubsResult(
        step = LineBillingResponseStep.CANCEL_SUBS,
        status = failure.lineBillingResponseStatus,
        message = idToString(failure.lineBillingMessageId),
        debugMessage = failure.lineBillingDebugMessage
    )
}
