/*
 * Handles a purchase-confirmation response that was received. It reports the response through
 * neloDispatcher, then branches on isSuccess, delivering a SUCCESS or FAILURE PURCHASE_CONFIRM
 * result through toss. The result carries the purchase's order id and products, which are null
 * when purchase is null, plus the caller's userData. The crossinline onConfirmSuccess callback
 * cannot return non-locally and runs only on success.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.Purchase
import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.R
import com.linecorp.billing.google.api.LineBillingPurchaseResult
import com.linecorp.billing.google.api.LineBillingResponseStatus
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.network.dto.ConfirmResDto

/**
 * PurchaseInfo의 유효성 검사 후 성공 시 처리를 위한 Handler.
 */
internal inline fun LineBillingClientImpl.confirmPurchaseSuccessHandler(
    purchase: Purchase?,
    userData: String?,
    lineBillingOrderId: String,
    result: ConfirmResDto,
    crossinline onConfirmSuccess: () -> Unit
) {
    // Reporting comes before the branch, so a response with isSuccess false is recorded here too,
    // not through confirmPurchaseFailure.
    neloDispatcher.confirmPurchaseSuccess(
        resDto = result,
        purchase = purchase,
        lineBillingOrderId = lineBillingOrderId
    )

    if (result.isSuccess) {
        // 영수증 체크 api에서 success인 경우.
        Logger.i("confirm success: $result")

        toss(
            LineBillingPurchaseResult(
                step = LineBillingResponseStep.PURCHASE_CONFIRM,
                status = LineBillingResponseStatus.SUCCESS,
                message = idToString(R.string.line_billing_google_purchase_success),

                orderId = purchase?.orderId,
                products = purchase?.products,
                userData = userData
            )
        )

        // Called only after toss has been given the success result; the failure branch never calls
        // it.
        onConfirmSuccess()

    } else {
        // 영수증 체크 api에서 fail인 경우.
        Logger.e("confirm fail: $result")

        // Status is fixed to FAILURE with the purchase-fail message, and the response itself
        // becomes the debug text.
        toss(
            LineBillingPurchaseResult(
                step = LineBillingResponseStep.PURCHASE_CONFIRM,
                status = LineBillingResponseStatus.FAILURE,
                message = idToString(R.string.line_billing_google_purchase_fail),
                debugMessage = "Purchase confirmation failed: $result",

                orderId = purchase?.orderId,
                products = purchase?.products,
                userData = userData
            )
        )
    }
}
