package com.linecorp.billing.google

import android.os.Looper
import com.android.billingclient.api.*
import com.linecorp.billing.google.api.LineBillingPurchaseResult
import com.linecorp.billing.google.api.LineBillingServerType
import com.linecorp.billing.google.api.LineBillingSetupResult
import com.linecorp.billing.google.api.internal.LineBillingClientImpl
import com.linecorp.billing.google.data.ProfileId
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.*
import org.json.JSONObject
import org.mockito.MockedStatic
import org.mockito.Mockito.*
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.net.*
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tests only: Google Play made "paid" by Mockito around BillingClient.newBuilder, and the billing
 * server answered by a JDK HTTP server on 127.0.0.1 that records each call (path, form fields).
 * An answer "500" gives that status, "" drops the connection.
 */
internal class BillingTestHost : Closeable {
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    var answer: (String, Map<String, String>) -> String = { _, _ -> """{"status":"0"}""" }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val form = if (body.startsWith("{")) JSONObject(body).let { j -> j.keys().asSequence().associateWith { j.get(it).toString() } }
            else body.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            requests += ex.requestURI.path to form
            val text = answer(ex.requestURI.path, form)
            if (text.isEmpty()) return@createContext ex.close()
            val code = text.toIntOrNull() ?: 200
            ex.sendResponseHeaders(code, text.length.toLong())
            ex.responseBody.use { it.write(text.toByteArray()) }
        }
        start()
    }
    val handler = object : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            check(u.host.endsWith(".example"))
            return URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
        }
    }
    fun logs(code: String) = requests.filter { it.first == "/register/log" && it.second["errorCode"] == code }.map { it.second }

    val purchases = CopyOnWriteArrayList<Purchase>()
    val products = CopyOnWriteArrayList<ProductDetails>()
    val finished = CopyOnWriteArrayList<String>()
    var launched = 0
    lateinit var updates: PurchasesUpdatedListener
    private var play: MockedStatic<BillingClient>? = null

    fun paid() {
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        val client = mock(BillingClient::class.java)
        var ready = false
        doAnswer { ready }.`when`(client).isReady
        doAnswer { ready = true; it.getArgument<BillingClientStateListener>(0).onBillingSetupFinished(ok) }.`when`(client).startConnection(any())
        doAnswer { q -> q.getArgument<PurchasesResponseListener>(1).onQueryPurchasesResponse(ok, purchases.filter {
            ProfileId.from(it.accountIdentifiers?.obfuscatedProfileId).productType == q.getArgument<QueryPurchasesParams>(0).zza() }) }
            .`when`(client).queryPurchasesAsync(any(QueryPurchasesParams::class.java), any())
        doAnswer { it.getArgument<ProductDetailsResponseListener>(1).onProductDetailsResponse(ok, products) }.`when`(client).queryProductDetailsAsync(any(), any())
        doAnswer { launched++; ok }.`when`(client).launchBillingFlow(any(), any())
        doAnswer { val t = it.getArgument<ConsumeParams>(0).purchaseToken; finished += "consumed $t"; it.getArgument<ConsumeResponseListener>(1).onConsumeResponse(ok, t) }
            .`when`(client).consumeAsync(any(), any())
        doAnswer { finished += "acknowledged " + it.getArgument<AcknowledgePurchaseParams>(0).purchaseToken; it.getArgument<AcknowledgePurchaseResponseListener>(1).onAcknowledgePurchaseResponse(ok) }
            .`when`(client).acknowledgePurchase(any(), any())
        val builder = mock(BillingClient.Builder::class.java, RETURNS_SELF)
        doAnswer { updates = it.getArgument(0); builder }.`when`(builder).setListener(any())
        doReturn(client).`when`(builder).build()
        play = mockStatic(BillingClient::class.java).apply { `when`<Any> { BillingClient.newBuilder(any()) }.thenReturn(builder) }
    }

    val results = CopyOnWriteArrayList<LineBillingPurchaseResult>()
    var setup: LineBillingSetupResult? = null

    /** A client on the local server, set up, with its purchase results in results. */
    fun start() = LineBillingClientImpl(RuntimeEnvironment.getApplication(), false, LineBillingServerType.BETA, true, "", urlStreamHandler = handler).apply {
        setup("hash-1", { setup = it }, { results += it })
        await { setup != null }
    }

    override fun close() {
        play?.close()
        server.stop(0)
    }
}

fun purchase(order: String?, type: String = "inapp", consumable: Boolean = true, state: Int = 0, ack: Boolean = false, payload: String = "", product: String = "gem"): Purchase {
    val profile = order?.let { ProfileId.newBuilder(it).setProductType(type).setConsumable(consumable).setUserData("u1").build() }.orEmpty()
    return Purchase(JSONObject(mapOf("orderId" to "GPA.$product", "productId" to product, "purchaseToken" to "tok-$product", "purchaseState" to state,
        "acknowledged" to ack, "obfuscatedProfileId" to profile, "developerPayload" to payload)).toString(), "sig-$product")
}

fun productDetails(id: String, type: String = "inapp"): ProductDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
    .apply { isAccessible = true }.newInstance("""{"productId":"$id","type":"$type","title":"$id","name":"$id","description":"",""" +
        (if (type == "subs") """"subscriptionOfferDetails":[{"offerIdToken":"offer-1","basePlanId":"m","pricingPhases":[],"offerTags":[]}]}"""
        else """"oneTimePurchaseOfferDetails":{"priceAmountMicros":1990000,"priceCurrencyCode":"USD","formattedPrice":"$1.99"}}"""))

/** Runs the main looper until the condition holds (at most 8 s); false when it never did. */
fun await(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 8000
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return true
}

@OptIn(DelicateCoroutinesApi::class)
fun <T> call(block: suspend () -> T): T = GlobalScope.async(Dispatchers.IO) { block() }.let { r -> await { r.isCompleted }; r.getCompleted() }
