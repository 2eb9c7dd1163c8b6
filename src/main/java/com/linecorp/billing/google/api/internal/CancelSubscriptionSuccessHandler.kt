/*
 * Turns a cancel-subscription response that was received into a CANCEL_SUBS result. The response
 * is reported through neloDispatcher before isSuccess is checked, so both outcomes are recorded.
 * isSuccess then picks between a SUCCESS result with the cancel message and a FAILURE result with
 * the try-again message.
 */
package com.linecorp.billing.google.api.internal

import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.R
import com.linecorp.billing.google.api.LineBillingResponseStatus
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.api.LineBillingSubsResult
import com.linecorp.billing.google.data.SubscriptionInfo
import com.linecorp.billing.google.network.dto.CancelSubsResDto

/**
 * [LineBillingClientImpl]에서 구현된 cancelSubscription을 지원하기 위한 handler
 */
internal fun LineBillingClientImpl.cancelSubscriptionSuccessHandler(
    subscriptionInfo: SubscriptionInfo,
    lineBillingOrderId: String,
    result: CancelSubsResDto
): LineBillingSubsResult {

    // Unlike the failure handler, this passes the response object itself along with the purchase
    // and order id.
    neloDispatcher.cancelSubsSuccess(
        resDto = result,
        purchase = subscriptionInfo.purchase,
        lineBillingOrderId = lineBillingOrderId
    )

    return if (result.isSuccess) {
        // 구독취소가 성공한 경우.
        Logger.i("cancelSubscription success: $result")

        LineBillingSubsResult(
            step = LineBillingResponseStep.CANCEL_SUBS,
            status = LineBillingResponseStatus.SUCCESS,
            message = idToString(R.string.line_billing_google_purchase_cancel),
        )
    } else {
        // 구독 취소가 실패한 경우
        Logger.e("cancelSubscription fail: $result")

        // A received response can still mean failure; the status is fixed to FAILURE, and the
        // response text becomes the debug message.
        LineBillingSubsResult(
            step = LineBillingResponseStep.CANCEL_SUBS,
            status = LineBillingResponseStatus.FAILURE,
            message = idToString(R.string.line_billing_google_try_again),
            debugMessage = "Cancel subscription failed: $result"
        )
    }
}
