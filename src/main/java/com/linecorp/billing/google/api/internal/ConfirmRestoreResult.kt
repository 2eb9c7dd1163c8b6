/*
 * Turns a restore confirmation response into a RESTORE_CONFIRM result, choosing SUCCESS or FAILURE
 * from dto.isSuccess. The nelo dispatcher is told about the response before that choice is made.
 */
package com.linecorp.billing.google.api.internal

import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.R
import com.linecorp.billing.google.api.LineBillingResponseStatus
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.api.LineBillingRestoreResult
import com.linecorp.billing.google.network.dto.ConfirmRestoreResDto

internal fun confirmRestoreResult(impl: LineBillingClientImpl, lineBillingOrderId: String, dto: ConfirmRestoreResDto): LineBillingRestoreResult {
    // This runs for every response that reached this function, including one whose isSuccess is
    // false, so the dispatcher hears about both outcomes.
    impl.neloDispatcher.confirmForRestoreSuccess(dto, lineBillingOrderId)

    return if (dto.isSuccess) {
        Logger.i("confirmRestore success: $dto")
        LineBillingRestoreResult(
            step = LineBillingResponseStep.RESTORE_CONFIRM,
            status = LineBillingResponseStatus.SUCCESS,
            message = impl.idToString(R.string.line_billing_google_restore_success),
            products = dto.products
        )
    } else {
        // A refused confirmation carries no products, and the whole dto goes into the debug
        // message.
        Logger.e("confirmRestore failed: $dto")
        LineBillingRestoreResult(
            step = LineBillingResponseStep.RESTORE_CONFIRM,
            status = LineBillingResponseStatus.FAILURE,
            message = impl.idToString(R.string.line_billing_google_restore_fail),
            debugMessage = "Restore confirmation failed: $dto"
        )
    }
}
