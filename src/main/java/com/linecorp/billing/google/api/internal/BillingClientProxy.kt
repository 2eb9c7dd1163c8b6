/*
 * Wraps a Play Billing client that passes purchase updates to the caller's listener and connects
 * to the billing service on demand. The setup method reports the connection result through a
 * callback. The connectToPlayBillingServiceLocked method suspends until the same connection path
 * yields a BillingResult. Both go through connectToPlayBillingServiceInternal, which starts a
 * connection only when the client is not ready and otherwise reports OK at once.
 */
package com.linecorp.billing.google.api.internal

import android.app.Application
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.api.LineBillingSetupResult
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class BillingClientProxy(
    application: Application,
    private val purchasesUpdatedListener: PurchasesUpdatedListener,
) {
    /**
     * Every update reaches the caller's listener first, and its response code is logged
     * afterwards.
     */
    private val internalPurchasesUpdatedListener: PurchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, list ->
            purchasesUpdatedListener.onPurchasesUpdated(billingResult, list)
            Logger.i("Purchase updated: ${billingResult.responseCode}")
        }

    /**
     * The client is built once per proxy, with pending purchases enabled and updates routed to the
     * wrapping listener.
     */
    val billingClient: BillingClient =
        BillingClient.newBuilder(application)
            .enablePendingPurchases()
            .setListener(internalPurchasesUpdatedListener)
            .build()

    fun setup(setupResultListener: (LineBillingSetupResult) -> Unit) {
        this.connectToPlayBillingServiceInternal(setupResultListener)
    }

    suspend fun connectToPlayBillingServiceLocked(): BillingResult {
        return suspendCancellableCoroutine { continuation ->
            connectToPlayBillingServiceInternal { setupResult ->
                if (continuation.isActive) {
                    continuation.resume(setupResult.billingResult)
                }
            }
        }
    }

    private fun connectToPlayBillingServiceInternal(
        setupResultListener: ((LineBillingSetupResult) -> Unit)? = null,
    ) {
        // Cleared after the first call so the listener fires at most once.
        var theListener = setupResultListener
        // A ready client is not reconnected; the else branch reports a built OK result without
        // contacting the service.
        if (!billingClient.isReady) {
            billingClient.startConnection(object : BillingClientStateListener {
                // A disconnect is only logged; nothing here reconnects or notifies the setup
                // listener.
                override fun onBillingServiceDisconnected() {
                    Logger.d("onBillingServiceDisconnected")
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Logger.d("connectToPlayBillingServiceInternal: onBillingSetupFinished ${billingResult.responseCode}")
                    theListener?.invoke(
                        LineBillingSetupResult(
                            billingResult = billingResult,
                        ),
                    )
                    theListener = null
                }
            })
        } else {
            theListener?.invoke(
                LineBillingSetupResult(
                    billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                ),
            )
            theListener = null
        }
    }
}
