/*
 * Turns a failed restore confirmation into a RESTORE_CONFIRM result, after logging it and telling
 * the nelo dispatcher.
 */
package com.linecorp.billing.google.api.internal

import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.api.LineBillingRestoreResult
import com.linecorp.billing.google.network.response.Failure

internal fun confirmRestoreFailure(impl: LineBillingClientImpl, lineBillingOrderId: String, failure: Failure): LineBillingRestoreResult {
    Logger.e("confirmRestore failed: $failure")
    impl.neloDispatcher.confirmForRestoreFailure(lineBillingOrderId)

    // Status and debug message come straight from the Failure, and the message id is resolved
    // through impl.idToString.
    return LineBillingRestoreResult(
        step = LineBillingResponseStep.RESTORE_CONFIRM,
        status = failure.lineBillingResponseStatus,
        message = impl.idToString(failure.lineBillingMessageId),
        debugMessage = failure.lineBillingDebugMessage
    )
}
