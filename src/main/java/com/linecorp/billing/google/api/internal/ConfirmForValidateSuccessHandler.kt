/*
 * Turns a validation response for a subscription purchase into a VALIDATE_SUBS result. The
 * response is reported through neloDispatcher before isSuccess is checked, so both outcomes are
 * recorded. Success yields a SUCCESS result; otherwise a FAILURE result carries the try-again text
 * and the response as debug message.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.Purchase
import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.R
import com.linecorp.billing.google.api.LineBillingResponseStatus
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.api.LineBillingSubsResult
import com.linecorp.billing.google.network.dto.ConfirmResDto

/**
 * PurchaseInfo의 유효성 검사 후 성공 시 처리를 위한 Handler.
 */
internal fun LineBillingClientImpl.confirmForValidateSuccessHandler(
    purchase: Purchase,
    lineBillingOrderId: String,
    result: ConfirmResDto
): LineBillingSubsResult {

    neloDispatcher.confirmForValidateSuccess(
        resDto = result,
        purchase = purchase,
        lineBillingOrderId = lineBillingOrderId
    )

    return if (result.isSuccess) {
        // 결과가 성공인 경우.
        Logger.i("validateSubscription success: $result")

        // Only step and status are set; the other fields keep whatever defaults
        // LineBillingSubsResult declares.
        LineBillingSubsResult(
            step = LineBillingResponseStep.VALIDATE_SUBS,
            status = LineBillingResponseStatus.SUCCESS
        )
    } else {
        // 결과가 실패인 경우.
        Logger.e("validateSubscription fail: $result")

        LineBillingSubsResult(
            step = LineBillingResponseStep.VALIDATE_SUBS,
            status = LineBillingResponseStatus.FAILURE,
            message = idToString(R.string.line_billing_google_try_again),
            debugMessage = "validateSubscription failed: $result"
        )
    }
}
