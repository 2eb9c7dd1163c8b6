/*
 * Wraps the Play Billing client behind LineBillingClient. It connects on demand, launches
 * purchases, queries products and purchases, and sends each bought purchase to a server confirm
 * step before consuming or acknowledging it with Google. Purchase updates arrive in
 * purchasesUpdatedListener and go to processPurchases. For a single purchase, handlePurchased
 * chooses between migrating a legacy developer payload, finishing an acknowledged consumable,
 * reporting an unknown order, or confirming through billingGateway and then calling consumeOrAck.
 * Results reach the app through toss, which needs the listener stored by setup. Work runs in
 * externalScope (IO for network and queries, Main for callbacks), and neloDispatcher gets a copy
 * of most outcomes.
 */
package com.linecorp.billing.google.api.internal

import android.app.Activity
import android.app.Application
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.R
import com.linecorp.billing.google.encode
import com.linecorp.billing.google.getStringByLocale
import com.linecorp.billing.google.api.LineBillingClient
import com.linecorp.billing.google.api.LineBillingPurchaseResult
import com.linecorp.billing.google.api.LineBillingResponseStatus
import com.linecorp.billing.google.api.LineBillingResponseStep
import com.linecorp.billing.google.api.LineBillingRestoreResult
import com.linecorp.billing.google.api.LineBillingServerType
import com.linecorp.billing.google.api.LineBillingSetupResult
import com.linecorp.billing.google.api.LineBillingSubsResult
import com.linecorp.billing.google.api.LineBillingTestConfig
import com.linecorp.billing.google.data.DeveloperPayload
import com.linecorp.billing.google.data.ProfileId
import com.linecorp.billing.google.data.PurchaseInfo
import com.linecorp.billing.google.data.SubscriptionInfo
import com.linecorp.billing.google.data.internal.ClientInfo
import com.linecorp.billing.google.network.BillingGateway
import com.linecorp.billing.google.network.BillingGatewayBase
import com.linecorp.billing.google.network.request.HttpRequestBodyComposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLStreamHandler
import java.util.Locale

/**
 * The default externalScope uses a SupervisorJob, so one failing child coroutine does not cancel
 * the others. Launches that name no dispatcher run on the scope's own dispatcher, which is
 * Dispatchers.Default unless a scope is passed in. urlStreamHandler is only forwarded to
 * BillingGateway.
 */
internal class LineBillingClientImpl(
    private val application: Application,
    isLineApp: Boolean,
    serverType: LineBillingServerType,
    showDebugLog: Boolean,
    debugLogTag: String,
    internal val externalScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    urlStreamHandler: URLStreamHandler? = null
) : LineBillingClient {

    // Initialization values
    init {
        // These settings are written on Logger itself, not on this instance, so the client
        // constructed last decides the logging for all of them.
        Logger.show = showDebugLog
        // An empty tag keeps Logger's current tag instead of clearing it.
        if (debugLogTag.isNotEmpty()) Logger.tag = debugLogTag
        // Runs before any other member touches ClientInfo; userHash is filled in later by setup or
        // changeUserHash.
        ClientInfo.init(application)
    }

    /**
     * Stays null until setLocale is called; idToString passes it to getStringByLocale unchanged.
     */
    private var locale: Locale? = null
    /**
     * Assigned only in setup. While it is null, toss drops every result without error, so results
     * produced before setup are lost.
     */
    private var purchaseResultListener: ((LineBillingPurchaseResult) -> Unit)? = null

    // Internal components
    private val billingClientProxy: BillingClientProxy
    /**
     * The same instance the proxy owns; callers may use it directly, and every query here goes
     * through it.
     */
    override val googleBillingClient: BillingClient
    private val billingGateway: BillingGateway
    /**
     * Must be initialised above the second init block, because that block hands it to
     * BillingClientProxy. neloDispatcher is read only when Play Billing invokes the callback,
     * which happens after construction has finished.
     */
    private val purchasesUpdatedListener: PurchasesUpdatedListener = PurchasesUpdatedListener { res, list ->
        Logger.v("PurchasesUpdatedListener: ${res.responseCode}")
        // Every update, including cancellations and errors, is reported before the response code
        // is examined.
        neloDispatcher.purchasesUpdated(res, list)

        when (res.responseCode) {
            // A null list becomes a null set, and processPurchases passes that on unchanged.
            BillingClient.BillingResponseCode.OK -> processPurchases(list?.toSet())
            // A cancelled purchase is reported with its purchases, but nothing is confirmed or
            // consumed.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                val message = "PurchasesUpdatedListener returns USER_CANCELED"
                toss(
                    LineBillingPurchaseResult(
                        LineBillingResponseStep.PURCHASE_RESPONSE,
                        LineBillingResponseStatus.USER_CANCELED,
                        idToString(R.string.line_billing_google_purchase_cancel),
                        message,
                        billingResult = res,
                        purchases = list
                    )
                )
            }
            // The result is reported as ALREADY_OWNED, and the owned purchases are still processed
            // below. An owned purchase that was never confirmed or consumed then gets finished,
            // which makes the item purchasable again.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val message = "PurchasesUpdatedListener returns ITEM_ALREADY_OWNED"
                toss(
                    LineBillingPurchaseResult(
                        LineBillingResponseStep.PURCHASE_RESPONSE,
                        LineBillingResponseStatus.ALREADY_OWNED,
                        idToString(R.string.line_billing_google_purchase_fail),
                        message,
                        billingResult = res,
                        purchases = list
                    )
                )
                processPurchases(list?.toSet()) // already owned -> validate for restore
            }
            else -> {
                // Covers every other code, such as service or developer errors; the list is
                // reported but not processed.
                val message = "PurchasesUpdatedListener returns an error"
                toss(
                    LineBillingPurchaseResult(
                        LineBillingResponseStep.PURCHASE_RESPONSE,
                        LineBillingResponseStatus.FAILURE,
                        idToString(R.string.line_billing_google_purchase_fail),
                        message,
                        billingResult = res,
                        purchases = list
                    )
                )
            }
        }
    }
    internal val neloDispatcher: NeloDispatcher

    /**
     * Order matters here. The proxy needs the listener, googleBillingClient comes from the proxy,
     * and NeloDispatcher needs the gateway built on the line before it. BillingGatewayBase.get
     * selects the server base from isLineApp and serverType.
     */
    init {
        billingClientProxy = BillingClientProxy(application, purchasesUpdatedListener)
        googleBillingClient = billingClientProxy.billingClient
        billingGateway = BillingGateway(BillingGatewayBase.get(isLineApp, serverType), urlStreamHandler)
        neloDispatcher = NeloDispatcher(billingGateway, isLineApp)
    }

    /**
     * The hash and the listener are stored before connecting, so purchase updates and the refresh
     * that follow a successful connection already have a listener to report to.
     */
    override fun setup(
        userHash: String,
        setupResultListener: (LineBillingSetupResult) -> Unit,
        purchaseResultListener: (LineBillingPurchaseResult) -> Unit
    ) {
        ClientInfo.userHash = userHash
        this.purchaseResultListener = purchaseResultListener

        // On success, two independent coroutines start: the setup result goes out on Main, and the
        // purchase refresh runs on IO. Results from the refresh can therefore reach the purchase
        // listener before or after the setup listener fires. On failure nothing is retried here;
        // later calls reconnect through maybeConnectToPlayBillingServiceIfNeeded.
        billingClientProxy.setup { res ->
            Logger.i("setup: onBillingSetupFinished: ${res.billingResult.responseCode}")
            if (res.billingResult.isSuccess()) {
                externalScope.launch(Dispatchers.Main) {
                    deliverSetupResult(setupResultListener, res)
                }

                externalScope.launch(Dispatchers.IO) {
                    // Refresh purchases
                    runQueryAndProcessPurchases(this@LineBillingClientImpl)
                }
            } else {
                externalScope.launch(Dispatchers.Main) {
                    notifySetupServiceNotConnected(setupResultListener, res)
                }
            }
        }
    }

    /**
     * A ready client gets a synthetic OK result without touching the proxy. Otherwise the proxy's
     * locked connect runs, and only a fresh successful connection triggers a purchase refresh.
     * refreshPurchases passes false because it runs the same refresh itself right after; passing
     * true would query twice.
     */
    internal suspend fun maybeConnectToPlayBillingServiceIfNeeded(needRefreshPurchase: Boolean = true): BillingResult {
        if (googleBillingClient.isReady) return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        return billingClientProxy.connectToPlayBillingServiceLocked().also {
            if (it.isSuccess() && needRefreshPurchase) runQueryAndProcessPurchases(this)
        }
    }

    /**
     * Only replaces the stored hash; nothing is reconnected or re-queried.
     */
    override fun changeUserHash(userHash: String) {
        ClientInfo.userHash = userHash
    }

    /**
     * The work is launched and this call returns at once. Anything the top-level
     * launchPurchase(client, info, activity) throws surfaces inside externalScope, not to this
     * caller. The activity reference is held until that coroutine runs.
     */
    @Throws(IllegalArgumentException::class, NullPointerException::class)
    override fun launchPurchase(
        activity: Activity,
        purchaseInfo: PurchaseInfo
    ) {
        externalScope.launch {
            Logger.v("launchPurchase $purchaseInfo, isReady=${googleBillingClient.isReady}")
            launchPurchase(this@LineBillingClientImpl, purchaseInfo, activity)
        }
    }

    override fun refreshPurchases() {
        externalScope.launch {
            Logger.v("refreshPurchases")

            val result = maybeConnectToPlayBillingServiceIfNeeded(false)
            if (result.isSuccess().not()) {
                Logger.w("Billing client disconnected! Tried to connect.")
                // A failed connection is reported to the purchase listener at the PREPARE step,
                // with the connection's BillingResult attached.
                toss(
                    LineBillingPurchaseResult(
                        LineBillingResponseStep.PREPARE,
                        LineBillingResponseStatus.SERVICE_NOT_CONNECTED,
                        idToString(R.string.line_billing_google_try_again),
                        "Google billing library is not connected. try again.",
                        billingResult = result
                    )
                )
                return@launch
            }

            runQueryAndProcessPurchases(this@LineBillingClientImpl)
        }
    }

    /**
     * With isConsumable null, the product type decides the final step: INAPP is consumed and SUBS
     * is acknowledged. With purchaseToConfirm null, the server confirm still runs, but nothing is
     * consumed or acknowledged afterwards.
     */
    override fun confirmPurchase(
        productType: String,
        lineBillingOrderId: String,
        purchaseToConfirm: Purchase?,
        userData: String,
        isConsumable: Boolean?
    ) {
        externalScope.launch {
            Logger.v("confirmPurchase")

            // Uses the default needRefreshPurchase, so a fresh connection here also starts a
            // purchase refresh before this confirm proceeds.
            val result = maybeConnectToPlayBillingServiceIfNeeded()
            if (result.isSuccess().not()) {
                Logger.w("Billing client disconnected!")
                toss(
                    LineBillingPurchaseResult(
                        LineBillingResponseStep.PURCHASE_CONFIRM,
                        LineBillingResponseStatus.SERVICE_NOT_CONNECTED,
                        idToString(R.string.line_billing_google_purchase_fail),
                        billingResult = result
                    )
                )
                return@launch
            }

            confirmPurchase(productType, lineBillingOrderId, purchaseToConfirm, userData,
                onConfirmSuccess = {
                    purchaseToConfirm?.let {
                        consumeOrAck(
                            lineBillingOrderId,
                            isConsumable ?: (productType == BillingClient.ProductType.INAPP),
                            it
                        )
                    }
                })
        }
    }

    /**
     * A callback wrapper around runQueryProductDetails; the listener receives whatever that
     * function delivers.
     */
    override fun queryProductDetailsAsync(
        productType: String,
        productIdList: List<String>,
        responseListener: ProductDetailsResponseListener
    ) {
        externalScope.launch {
            runQueryProductDetails(this@LineBillingClientImpl, productType, productIdList, responseListener)
        }
    }

    /**
     * One productType applies to every id. For example, type SUBS with ["a", "b"] builds two
     * Product entries, both SUBS. A failed connection returns that connection result with a null
     * product list.
     */
    override suspend fun queryProductDetails(productType: String, productIdList: List<String>): ProductDetailsResult {
        Logger.v("queryProductDetails productType: $productType, list: $productIdList")
        val result = maybeConnectToPlayBillingServiceIfNeeded()
        if (result.isSuccess().not()) {
            Logger.w("Billing client disconnected! Tried to connect.")
            return ProductDetailsResult(result, null)
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productIdList.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it).setProductType(productType).build()
            }).build()
        // The result is reported to neloDispatcher before it is returned to the caller.
        return googleBillingClient.queryProductDetails(params).also { neloDispatcher.queryProductDetails(it.billingResult) }
    }

    /**
     * Unlike most entry points, this does not call maybeConnectToPlayBillingServiceIfNeeded, so it
     * queries the client in whatever connection state it is. The listener runs in a separate
     * coroutine on Main.
     */
    override fun queryPurchasesAsync(productType: String, queryResultListener: (PurchasesResult) -> Unit) {
        externalScope.launch(Dispatchers.IO) {
            val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
            val res = googleBillingClient.queryPurchasesAsync(params)
            neloDispatcher.queryPurchases(res.billingResult)
            externalScope.launch(Dispatchers.Main) {
                deliverQueryPurchasesResult(queryResultListener, res)
            }
        }
    }

    /**
     * Also skips the connect step. Callers here that need a connection, such as
     * validateSubscription and restorePurchases, connect before reaching this through
     * queryPurchasesInternal.
     */
    override suspend fun queryPurchases(productType: String): PurchasesResult {
        val params = QueryPurchasesParams.newBuilder().setProductType(productType).build()
        return googleBillingClient.queryPurchasesAsync(params).also { neloDispatcher.queryPurchases(it.billingResult) }
    }

    /**
     * Runs the INAPP query and then the SUBS query one after the other, merging both into one set.
     * Duplicate removal relies on Purchase equality.
     */
    internal suspend fun queryAllPurchases(): HashSet<Purchase> {
        return hashSetOf<Purchase>().apply {
            addAll(queryPurchasesInternal(BillingClient.ProductType.INAPP))
            addAll(queryPurchasesInternal(BillingClient.ProductType.SUBS))
        }
    }

    /**
     * A failed query still contributes whatever purchasesList holds; its billingResult is only
     * reported, through queryPurchases, to neloDispatcher.
     */
    private suspend fun queryPurchasesInternal(productType: String): HashSet<Purchase> {
        val result = queryPurchases(productType)
        return hashSetOf<Purchase>().apply { addAll(result.purchasesList) }.also {
            Logger.d("$productType purchases: ${result.purchasesList.size}")
        }
    }

    /**
     * PURCHASED purchases are handled, PENDING and UNSPECIFIED ones reported. Returns the Job so
     * callers can wait for it.
     */
    internal fun processPurchases(purchases: Set<Purchase>?): Job = externalScope.launch(Dispatchers.IO) {
        // A null set is passed through as is; the returned Job lets callers join the processing.
        runProcessPurchases(this@LineBillingClientImpl, purchases)
    }

    internal fun handlePurchased(purchase: Purchase, profileId: ProfileId) {
        // When the purchase carries neither a developer payload nor an order id, the acknowledged
        // flag is read straight from originalJson, defaulting to false if the key is absent. In
        // every other case purchase.isAcknowledged is used. The legacy branch below reads
        // purchase.isAcknowledged directly, not this value.
        val isAcknowledged = if (purchase.developerPayload.isNullOrEmpty() && profileId.lineBillingOrderId.isNullOrEmpty()) {
            JSONObject(purchase.originalJson).optBoolean("acknowledged", false)
        } else {
            purchase.isAcknowledged
        }
        // A non-empty legacy payload takes precedence over profileId. If it cannot be parsed, the
        // purchase is only reported, with nothing confirmed and nothing tossed.
        if (purchase.developerPayload.isNotEmpty()) {
            val developerPayload = DeveloperPayload.from(purchase.developerPayload)
            if (developerPayload == null) {
                Logger.e("Developer payload parsing failed! ${purchase.developerPayload}")
                neloDispatcher.handlePurchasedLegacy(purchase)
                return
            }

            // Migrate consumable or non-consumable but not acknowledged
            if (developerPayload.consumable || purchase.isAcknowledged.not()) {
                Logger.v("Migrate developerPayload: ${purchase.developerPayload}")
                // The migration confirms with the payload's own product type, order id and
                // iabVersion, and an empty userData. A non-consumable payload purchase that is
                // already acknowledged is left untouched.
                confirmPurchase(
                    developerPayload.productType,
                    developerPayload.nhnOrderId,
                    purchase,
                    iabVersion = developerPayload.iabVersion,
                    onConfirmSuccess = {
                        consumeOrAck(developerPayload.nhnOrderId, developerPayload.consumable, purchase)
                    }
                )
            }
        } else if (isAcknowledged) {
            // Already acknowledged: only a consumable purchase still needs to be consumed
            if (profileId.isConsumable) {
                // An acknowledged consumable skips the server and is only consumed. For example,
                // with isAcknowledged true and isConsumable true, only consumeAsync runs. An
                // acknowledged non-consumable needs nothing further.
                consumeOrAck(profileId.lineBillingOrderId, true, purchase)
            }
        } else if (profileId.lineBillingOrderId.isNullOrEmpty()) {
            // handle purchase made outside the app
            neloDispatcher.handlePurchasedInvalid(purchase)
            // Reported without a localized message, because no order links this purchase to the
            // app.
            toss(
                LineBillingPurchaseResult(
                    LineBillingResponseStep.PURCHASE_CONFIRM,
                    LineBillingResponseStatus.NO_ORDER_ID,
                    message = "A purchase is invalid or made outside the app",
                    purchases = listOf(purchase)
                )
            )
        } else if (LineBillingTestConfig.confirmFail) {
            // Test switch: the server confirm is skipped and a FAILURE result is reported for the
            // purchase.
            Logger.d("confirmFail")
            toss(
                LineBillingPurchaseResult(
                    LineBillingResponseStep.PURCHASE_CONFIRM,
                    LineBillingResponseStatus.FAILURE,
                    orderId = purchase.orderId,
                    products = purchase.products,
                    userData = profileId.userData,
                )
            )
        } else {
            // The order id is known to be non-empty here, because the previous branch caught null
            // and empty. The confirm runs, and its success callback finishes the purchase
            // according to profileId.isConsumable.
            profileId.lineBillingOrderId?.also { lineBillingOrderId ->
                confirmPurchase(
                    profileId.productType,
                    lineBillingOrderId,
                    purchase,
                    profileId.userData,
                    onConfirmSuccess = {
                        consumeOrAck(lineBillingOrderId, profileId.isConsumable, purchase)
                    }
                )
            } ?: run {
                Logger.e("OrderID is empty!")
                neloDispatcher.handlePurchasedNormal(purchase)
            }
        }
    }

    /**
     * Fire-and-forget. A failure reaches the purchase listener with its own status. On
     * success, onConfirmSuccess runs on the IO dispatcher. iabVersion defaults to "4" unless a
     * legacy payload supplies its own.
     */
    private fun confirmPurchase(
        productType: String,
        lineBillingOrderId: String,
        purchase: Purchase? = null,
        userData: String = "",
        iabVersion: String = "4",
        onConfirmSuccess: () -> Unit = {}
    ) {
        // Fire-and-forget on IO. The body is built even for a null purchase, and the result is
        // routed to the success or failure handler, which both get the purchase, userData and
        // order id.
        externalScope.launch(Dispatchers.IO) {
            val body = HttpRequestBodyComposer.confirmPurchaseData(purchase, iabVersion)
            billingGateway.confirm(productType, lineBillingOrderId, body).handleResult(
                success = { confirmPurchaseSuccessHandler(purchase, userData, lineBillingOrderId, it, onConfirmSuccess) },
                failure = { confirmPurchaseFailureHandler(purchase, userData, lineBillingOrderId, it) }
            )
        }
    }

    /**
     * With the consumeFail test switch set, the purchase is left unfinished and no result is
     * tossed. Otherwise a consumable purchase is consumed, which lets it be bought again, and any
     * other purchase is acknowledged. Both callbacks first report through consumeResult or
     * ackResult (given an empty string for a null order id) and then toss a PURCHASE_FINISHING
     * result whose status follows the response code.
     */
    internal fun consumeOrAck(lineBillingOrderId: String?, isConsumable: Boolean, purchase: Purchase) {
        if (LineBillingTestConfig.consumeFail) {
            Logger.d("consumeFail")
            return
        }

        if (isConsumable) googleBillingClient.consumeAsync(
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        ) { res, _ ->
            consumeResult(this, res, purchase, lineBillingOrderId.orEmpty())
            externalScope.launch(Dispatchers.Main) {
                toss(
                    LineBillingPurchaseResult(
                        LineBillingResponseStep.PURCHASE_FINISHING,
                        if (res.isSuccess()) {
                            LineBillingResponseStatus.SUCCESS
                        } else {
                            LineBillingResponseStatus.FAILURE
                        },
                        idToString(R.string.line_billing_google_purchase_success),
                        purchases = listOf(purchase),
                        billingResult = res,
                        orderId = lineBillingOrderId
                    )
                )
            }
        } else googleBillingClient.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        ) { res ->
            ackResult(this, res, purchase, lineBillingOrderId.orEmpty())
            externalScope.launch(Dispatchers.Main) {
                toss(
                    LineBillingPurchaseResult(
                        LineBillingResponseStep.PURCHASE_FINISHING,
                        if (res.isSuccess()) {
                            LineBillingResponseStatus.SUCCESS
                        } else {
                            LineBillingResponseStatus.FAILURE
                        },
                        idToString(R.string.line_billing_google_purchase_success),
                        purchases = listOf(purchase),
                        billingResult = res,
                        orderId = lineBillingOrderId
                    )
                )
            }
        }
    }

    /**
     * The suspend call runs on IO, and the listener is then invoked on Main within the same
     * coroutine.
     */
    override fun cancelSubscriptionAsync(
        subscriptionInfo: SubscriptionInfo,
        cancelResultListener: (LineBillingSubsResult) -> Unit
    ) {
        Logger.v("cancelSubscriptionAsync: $subscriptionInfo")
        externalScope.launch(Dispatchers.IO) {
            val result = cancelSubscription(subscriptionInfo)
            withContext(Dispatchers.Main) { cancelSubscriptionAsyncNotifier(cancelResultListener, result) }
        }
    }

    override suspend fun cancelSubscription(subscriptionInfo: SubscriptionInfo): LineBillingSubsResult {
        Logger.v("cancelSubscription: $subscriptionInfo")
        val orderId = DeveloperPayload.from(subscriptionInfo.purchase.developerPayload)?.nhnOrderId
            ?: ProfileId.from(subscriptionInfo.purchase.accountIdentifiers?.obfuscatedProfileId).lineBillingOrderId

        // Without an order id the server is not called; the purchase is reported and a FAILURE
        // result is returned.
        if (orderId.isNullOrEmpty()) {
            neloDispatcher.cancelSubsPrepare(subscriptionInfo.purchase)

            return LineBillingSubsResult(
                LineBillingResponseStep.CANCEL_SUBS,
                LineBillingResponseStatus.FAILURE,
                idToString(R.string.line_billing_google_try_again),
                "Billing order ID is not recognized!"
            )
        }
        val body = HttpRequestBodyComposer.cancelSubscriptionData(subscriptionInfo)
        return billingGateway.cancelSubscription(orderId, body).returnResult(
            success = { cancelSubscriptionSuccessHandler(subscriptionInfo, orderId, it) },
            failure = { cancelSubscriptionFailureHandler(subscriptionInfo, orderId, it) }
        )
    }

    override fun validateSubscriptionAsync(
        productIds: Set<String>,
        validateResultListener: (LineBillingSubsResult) -> Unit
    ) {
        Logger.v("validateSubscriptionAsync: $productIds")
        externalScope.launch(Dispatchers.IO) {
            val result = validateSubscription(productIds)
            withContext(Dispatchers.Main) { notifyValidateSubscriptionResult(validateResultListener, result) }
        }
    }

    /**
     * Connects first, then looks for a SUBS purchase whose product set equals productIds exactly.
     * Order is ignored because both sides are sets, but {"a"} does not match a purchase with
     * products ["a", "b"].
     */
    override suspend fun validateSubscription(productIds: Set<String>): LineBillingSubsResult {
        Logger.v("validateSubscription: $productIds")
        val connectionResult = maybeConnectToPlayBillingServiceIfNeeded()
        if (connectionResult.isSuccess().not()) {
            Logger.w("Billing client disconnected! Tried to connect.")
            return LineBillingSubsResult(
                LineBillingResponseStep.PREPARE,
                LineBillingResponseStatus.SERVICE_NOT_CONNECTED,
                idToString(R.string.line_billing_google_try_again),
                "Google billing library is not connected. try again."
            )
        }
        val purchase = queryPurchasesInternal(BillingClient.ProductType.SUBS).firstOrNull { purchase ->
            purchase.products.toSet() == productIds
        } ?: run {
            Logger.w("no target purchase exists")
            return LineBillingSubsResult(
                LineBillingResponseStep.VALIDATE_SUBS,
                LineBillingResponseStatus.NO_SUBS,
                idToString(R.string.line_billing_google_subs_no_exist),
                "Not found target subscription or accountId"
            )
        }
        // A parseable legacy payload supplies both the order id and its iabVersion; otherwise the
        // profile id's order id is used with the default version.
        DeveloperPayload.from(purchase.developerPayload)?.let { developerPayload ->
            return confirmForValidate(developerPayload.nhnOrderId, purchase, developerPayload.iabVersion)
        }
        val profileId = ProfileId.from(purchase.accountIdentifiers?.obfuscatedProfileId)
        // ifEmpty turns an empty order id into null, so an empty id falls into the NO_SUBS result
        // just like a missing one.
        profileId.lineBillingOrderId?.ifEmpty { null }?.let {
            return confirmForValidate(it, purchase)
        } ?: run {
            Logger.w("no target purchase exists")
            return LineBillingSubsResult(
                LineBillingResponseStep.VALIDATE_SUBS,
                LineBillingResponseStatus.NO_SUBS,
                idToString(R.string.line_billing_google_subs_no_exist),
                "Not found target subscription or accountId"
            )
        }
    }

    /**
     * Runs the suspend restore on IO and invokes the listener on Main within the same coroutine.
     */
    override fun restorePurchasesAsync(
        lineBillingOrderId: String,
        restoreResultListener: (LineBillingRestoreResult) -> Unit
    ) {
        Logger.v("restorePurchasesAsync lineBillingOrderId: $lineBillingOrderId")
        externalScope.launch(Dispatchers.IO) {
            val result = restorePurchases(lineBillingOrderId)
            withContext(Dispatchers.Main) { deliverRestorePurchasesResult(restoreResultListener, result) }
        }
    }

    override suspend fun restorePurchases(lineBillingOrderId: String): LineBillingRestoreResult {
        Logger.v("restorePurchases lineBillingOrderId: $lineBillingOrderId")
        // The connection is checked before the order id, so a disconnected client returns
        // SERVICE_NOT_CONNECTED even when the order id is empty.
        val connectionResult = maybeConnectToPlayBillingServiceIfNeeded()
        if (connectionResult.isSuccess().not()) {
            // tried reconnect
            Logger.w("Billing client disconnected! Tried to connect.")
            return LineBillingRestoreResult(
                LineBillingResponseStep.PREPARE,
                LineBillingResponseStatus.SERVICE_NOT_CONNECTED,
                idToString(R.string.line_billing_google_try_again),
                "Google billing library is not connected. try again.",
                billingResult = connectionResult
            )
        }
        if (lineBillingOrderId.isEmpty()) {
            Logger.w("orderId is empty.")
            return LineBillingRestoreResult(
                LineBillingResponseStep.PREPARE,
                LineBillingResponseStatus.NO_ORDER_ID,
                idToString(R.string.line_billing_google_purchase_fail),
                "orderId must not be empty"
            )
        }
        return confirmRestore(lineBillingOrderId)
    }

    override fun setLocale(locale: Locale) {
        this.locale = locale
    }

    /**
     * Only in-app purchases are restored. With none owned, a NO_PURCHASE result is returned
     * without calling the server.
     */
    private suspend fun confirmRestore(lineBillingOrderId: String): LineBillingRestoreResult {
        val productType = BillingClient.ProductType.INAPP

        val originalJsonArray = ArrayList<String>()
        val signatureArray = ArrayList<String>()
        val purchaseSet = queryPurchasesInternal(productType)
        if (purchaseSet.isEmpty()) {
            Logger.i("in-app query purchase empty")
            // no purchase
            return LineBillingRestoreResult(
                LineBillingResponseStep.RESTORE_CONFIRM,
                LineBillingResponseStatus.NO_PURCHASE,
                idToString(R.string.line_billing_google_restore_success),
                "No purchase to restore",
                emptyList()
            )
        }

        // The two lists stay parallel: index i of each belongs to the same purchase. The JSON is
        // encoded, while the signature is added as is.
        for (purchase: Purchase in purchaseSet) {
            originalJsonArray.add(purchase.originalJson.encode())
            signatureArray.add(purchase.signature)
        }
        val body = HttpRequestBodyComposer.confirmRestoreData(originalJsonArray, signatureArray)
        return billingGateway.confirmRestore(lineBillingOrderId, body).returnResult(
            success = { confirmRestoreResult(this, lineBillingOrderId, it) },
            failure = { confirmRestoreFailure(this, lineBillingOrderId, it) }
        )
    }

    /**
     * Uses the same confirm endpoint as the purchase flow, with type SUBS, but returns the
     * handler's result to the caller instead of tossing it.
     */
    private suspend fun confirmForValidate(
        lineBillingOrderId: String,
        purchase: Purchase,
        iabVersion: String = "4"
    ): LineBillingSubsResult {
        val body = HttpRequestBodyComposer.validateSubscriptionData(purchase, iabVersion)
        return billingGateway.confirm(BillingClient.ProductType.SUBS, lineBillingOrderId, body).returnResult(
            success = { confirmForValidateSuccessHandler(purchase, lineBillingOrderId, it) },
            failure = { confirmForValidateFailureHandler(purchase, lineBillingOrderId, it) }
        )
    }

    // Utilities
    internal fun idToString(id: Int): String {
        // Resolves strings with the locale from setLocale, so a locale change affects every
        // message built afterwards.
        return getStringByLocale(application, id, locale)
    }

    internal fun toss(result: LineBillingPurchaseResult) {
        // Delivery is asynchronous on Main even when the caller is already there, and the result
        // is dropped when setup has not stored a listener.
        purchaseResultListener?.also {
            externalScope.launch(Dispatchers.Main) { notifyTossResult(it, result) }
        }
    }

    internal fun BillingResult.isSuccess() = responseCode == BillingClient.BillingResponseCode.OK

    /**
     * The member extension above compiles to the JVM signature isSuccess(BillingResult), the same
     * as this function's. The distinct JVM name avoids that clash.
     */
    @JvmName("isResultSuccess")
    internal fun isSuccess(billingResult: BillingResult) = billingResult.isSuccess()
}
