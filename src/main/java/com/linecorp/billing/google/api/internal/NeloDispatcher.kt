/*
 * Builds NeloInfo error records for failures in store calls, server confirmations, consume or
 * acknowledge, cancellation and restore, and sends each one through BillingGateway.errorLog. Each
 * public method decides on its own whether to report. Store results report on non-OK response
 * codes, server replies report when isSuccess is false, and request-failure and invalid-purchase
 * methods always send. A matching LineBillingTestConfig.Nelo flag forces a report even on success
 * and prefixes the message with a test tag. The class holds only the gateway and isLineApp, both
 * fixed at construction, and every method ends in the private send.
 */
package com.linecorp.billing.google.api.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.api.LineBillingTestConfig
import com.linecorp.billing.google.data.internal.NeloInfo
import com.linecorp.billing.google.network.BillingGateway
import com.linecorp.billing.google.network.BillingGatewayBase
import com.linecorp.billing.google.network.dto.CancelSubsResDto
import com.linecorp.billing.google.network.dto.ConfirmResDto
import com.linecorp.billing.google.network.dto.ConfirmRestoreResDto
import com.linecorp.billing.google.network.request.HttpRequestBodyComposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Centralized Nelo log dispatcher.
 *
 * Handles filtering logic (filter-if-success, always-report-if-failure) and sends
 * logs through BillingGateway. All send methods switch to Dispatchers.IO internally,
 * so callers do not need to be concerned with the calling thread.
 */
internal class NeloDispatcher(
    private val billingGateway: BillingGateway,
    private val isLineApp: Boolean
) {

    companion object {
        /**
         * Prefix added to msg when a LineBillingTestConfig.Nelo flag is on, so forced reports can
         * be told apart in the logs.
         */
        private const val TEST_TAG = "[NeloTest]:"
    }

    /**
     * Returns the tag whenever the flag is on, even if the result also failed for real, so a real
     * failure during a test run is tagged too.
     */
    private fun getTag(neloKeyOnFlag: Boolean): String {
        return if (neloKeyOnFlag) TEST_TAG else ""
    }

    // region L1: Google Play Store

    fun purchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Reports every code except OK, ITEM_ALREADY_OWNED and USER_CANCELED, and reports every
        // code when storeUpdated is set. For example, USER_CANCELED sends nothing with the flag
        // off, but with the flag on it is sent as L1_999.
        if ((billingResult.responseCode != BillingClient.BillingResponseCode.OK &&
                    billingResult.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED &&
                    billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) ||
            LineBillingTestConfig.Nelo.storeUpdated
        ) {
            // SERVICE_TIMEOUT maps to L1_002, SERVICE_DISCONNECTED and SERVICE_UNAVAILABLE map to
            // L1_001, and ITEM_UNAVAILABLE and ERROR map to L1_003. Every other code maps to
            // L1_999, including OK when it is reported only because of the test flag.
            val errorCode = when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "L1_002"
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "L1_001"
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                BillingClient.BillingResponseCode.ERROR -> "L1_003"

                else -> "L1_999"
            }
            val tag = getTag(LineBillingTestConfig.Nelo.storeUpdated)

            // Sends one record per purchase, so three purchases give three sends. An empty
            // non-null list sends nothing, while null sends a single record with no purchase.
            if (purchases != null) {
                for (purchase in purchases) {
                    send(
                        NeloInfo(
                            errorCode = errorCode,
                            msg = "${tag}purchase failed",
                            marketCode = billingResult.responseCode.toString(),
                            marketMsg = billingResult.debugMessage,
                            purchase = purchase
                        )
                    )
                }
            } else {
                send(
                    NeloInfo(
                        errorCode = errorCode,
                        msg = "${tag}purchase failed",
                        marketCode = billingResult.responseCode.toString(),
                        marketMsg = billingResult.debugMessage
                    )
                )
            }
        }
    }

    /**
     * Product detail queries have no code of their own and share the catch-all L1_999.
     */
    fun queryProductDetails(billingResult: BillingResult) {
        queryCommon(billingResult, "L1_999", "queryProductDetailsAsync() failed")
    }

    fun queryPurchases(billingResult: BillingResult) {
        queryCommon(billingResult, "L1_004", "queryPurchases() failed")
    }

    /**
     * Both query reports share the storeQuery flag, so turning it on forces reports from both
     * methods.
     */
    private fun queryCommon(billingResult: BillingResult, errorCode: String, failedTitle: String) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK ||
            LineBillingTestConfig.Nelo.storeQuery
        ) {
            val tag = getTag(LineBillingTestConfig.Nelo.storeQuery)
            send(
                NeloInfo(
                    errorCode = errorCode,
                    msg = "${tag}${failedTitle}",
                    marketCode = billingResult.responseCode.toString(),
                    marketMsg = billingResult.debugMessage
                )
            )
        }
    }

    // endregion

    // region L2: handlePurchased

    fun handlePurchasedLegacy(purchase: Purchase) {
        // This report is unconditional, so the caller decides when it applies. All three
        // handlePurchased reports use L2_001 and differ only in msg and, for the invalid case, the
        // fixed order id.
        send(
            NeloInfo(
                errorCode = "L2_001",
                msg = "Developer payload parsing failed!",
                purchase = purchase
            )
        )
    }

    fun handlePurchasedInvalid(purchase: Purchase) {
        // There is no order id to attach here, so lineBillingOrderId is fixed to "Unknown".
        send(
            NeloInfo(
                errorCode = "L2_001",
                msg = "Invalid purchase, both payload and orderId are empty",
                purchase = purchase,
                lineBillingOrderId = "Unknown",
            )
        )
    }

    fun handlePurchasedNormal(purchase: Purchase) {
        send(
            NeloInfo(
                errorCode = "L2_001",
                msg = "OrderId is empty!",
                purchase = purchase
            )
        )
    }

    // endregion

    // region L2: confirmPurchase

    fun confirmPurchaseSuccess(resDto: ConfirmResDto, purchase: Purchase?, lineBillingOrderId: String) {
        // Reports only when the server reply says it failed, or when the flag forces it. The
        // server's msg becomes the log message, and no marketCode is set, unlike the other
        // server-reply reports.
        if (!resDto.isSuccess || LineBillingTestConfig.Nelo.confirmPurchase) {
            val tag = getTag(LineBillingTestConfig.Nelo.confirmPurchase)
            send(
                NeloInfo(
                    errorCode = "L2_003",
                    msg = "${tag}${resDto.msg}",
                    purchase = purchase,
                    lineBillingOrderId = lineBillingOrderId
                )
            )
        }
    }

    /**
     * Used when no reply arrived, so it always reports L2_002 with no server data. The purchase
     * may be null.
     */
    fun confirmPurchaseFailure(purchase: Purchase?, lineBillingOrderId: String) {
        send(
            NeloInfo(
                errorCode = "L2_002",
                msg = "Purchase confirm request failed",
                purchase = purchase,
                lineBillingOrderId = lineBillingOrderId
            )
        )
    }

    // endregion

    // region L3: consumeConsumable / ackNonConsumable

    fun consumeConsumable(billingResult: BillingResult, purchase: Purchase, lineBillingOrderId: String?) {
        // Consume and acknowledge share L3_001 and the storeConsumeOrAck flag and differ only in
        // msg. A null lineBillingOrderId is passed through as is.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK ||
            LineBillingTestConfig.Nelo.storeConsumeOrAck
        ) {
            val tag = getTag(LineBillingTestConfig.Nelo.storeConsumeOrAck)
            send(
                NeloInfo(
                    errorCode = "L3_001",
                    msg = "${tag}consumeAsync() failed",
                    marketCode = billingResult.responseCode.toString(),
                    marketMsg = billingResult.debugMessage,
                    purchase = purchase,
                    lineBillingOrderId = lineBillingOrderId
                )
            )
        }
    }

    /**
     * Mirrors consumeConsumable for non-consumables and is gated by the same storeConsumeOrAck
     * flag.
     */
    fun ackNonConsumable(billingResult: BillingResult, purchase: Purchase, lineBillingOrderId: String?) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK ||
            LineBillingTestConfig.Nelo.storeConsumeOrAck
        ) {
            val tag = getTag(LineBillingTestConfig.Nelo.storeConsumeOrAck)
            send(
                NeloInfo(
                    errorCode = "L3_001",
                    msg = "${tag}acknowledgePurchase() failed",
                    marketCode = billingResult.responseCode.toString(),
                    marketMsg = billingResult.debugMessage,
                    purchase = purchase,
                    lineBillingOrderId = lineBillingOrderId
                )
            )
        }
    }

    // endregion

    // region L2: cancelSubs

    fun cancelSubsPrepare(purchase: Purchase) {
        // Always reports L2_004. It attaches no order id because the id was found invalid.
        send(
            NeloInfo(
                errorCode = "L2_004",
                msg = "Invalid orderId",
                purchase = purchase
            )
        )
    }

    /**
     * L2_006 covers a server reply that reports failure, while cancelSubsFailure uses L2_005 when
     * the request itself failed.
     */
    fun cancelSubsSuccess(resDto: CancelSubsResDto, purchase: Purchase, lineBillingOrderId: String) {
        // For server replies, marketCode carries the server's errorCode and marketMsg carries its
        // msg, not store data.
        if (!resDto.isSuccess || LineBillingTestConfig.Nelo.cancelSubscription) {
            val tag = getTag(LineBillingTestConfig.Nelo.cancelSubscription)
            send(
                NeloInfo(
                    errorCode = "L2_006",
                    msg = "${tag}Cancel subscription failed",
                    marketCode = resDto.errorCode,
                    marketMsg = resDto.msg,
                    purchase = purchase,
                    lineBillingOrderId = lineBillingOrderId
                )
            )
        }
    }

    fun cancelSubsFailure(purchase: Purchase, lineBillingOrderId: String) {
        send(
            NeloInfo(
                errorCode = "L2_005",
                msg = "Cancel subscription request failed",
                purchase = purchase,
                lineBillingOrderId = lineBillingOrderId
            )
        )
    }

    // endregion

    // region L2: confirmForRestore

    fun confirmForRestoreSuccess(resDto: ConfirmRestoreResDto, lineBillingOrderId: String) {
        // Restore and validate use L2_999 both for failed replies and for failed requests, so only
        // msg tells the four cases apart. Restore records carry no purchase.
        if (!resDto.isSuccess || LineBillingTestConfig.Nelo.confirmForRestore) {
            val tag = getTag(LineBillingTestConfig.Nelo.confirmForRestore)
            send(
                NeloInfo(
                    errorCode = "L2_999",
                    msg = "${tag}Restore confirm failed",
                    marketCode = resDto.errorCode,
                    marketMsg = resDto.msg,
                    lineBillingOrderId = lineBillingOrderId
                )
            )
        }
    }

    /**
     * Always reports, because it is reached only when the restore request produced no usable
     * reply.
     */
    fun confirmForRestoreFailure(lineBillingOrderId: String) {
        send(
            NeloInfo(
                errorCode = "L2_999",
                msg = "Restore confirm request failed",
                lineBillingOrderId = lineBillingOrderId
            )
        )
    }

    // endregion

    // region L2: confirmForValidate

    fun confirmForValidateSuccess(resDto: ConfirmResDto, purchase: Purchase, lineBillingOrderId: String) {
        // Takes the same ConfirmResDto as confirmPurchaseSuccess, but here the server's errorCode
        // and msg go into marketCode and marketMsg instead of becoming the log message.
        if (!resDto.isSuccess || LineBillingTestConfig.Nelo.confirmForValidate) {
            val tag = getTag(LineBillingTestConfig.Nelo.confirmForValidate)
            send(
                NeloInfo(
                    errorCode = "L2_999",
                    msg = "${tag}Subs validation confirm failed",
                    marketCode = resDto.errorCode,
                    marketMsg = resDto.msg,
                    purchase = purchase,
                    lineBillingOrderId = lineBillingOrderId
                )
            )
        }
    }

    /**
     * Always reports L2_999 for a validation confirm request that got no reply.
     */
    fun confirmForValidateFailure(purchase: Purchase, lineBillingOrderId: String) {
        send(
            NeloInfo(
                errorCode = "L2_999",
                msg = "Subs validation confirm request failed",
                purchase = purchase,
                lineBillingOrderId = lineBillingOrderId
            )
        )
    }

    // endregion

    // region Internal send

    private fun send(neloInfo: NeloInfo) {
        // Each call starts a new coroutine on Dispatchers.IO and returns at once, so callers never
        // wait on the network. Because separate sends run concurrently, two reports can reach the
        // gateway in either order.
        CoroutineScope(Dispatchers.IO).launch {
            // Logs the launched coroutine's scope
            Logger.e(this.toString())
            // The log endpoint base is chosen from isLineApp, and the request body is composed
            // from neloInfo inside the coroutine, off the caller's thread.
            billingGateway.errorLog(
                BillingGatewayBase.getForLog(isLineApp),
                HttpRequestBodyComposer.errorLogData(neloInfo)
            )
        }
    }

    // endregion
}
