/*
 * Provides both sides the billing client talks to in Robolectric tests. A JDK HttpServer on a free
 * local port records each request's path and form, and replies with the text that answer returns.
 * handler sends every URL whose host ends in ".example" to that server. paid() makes
 * BillingClient.newBuilder return a mock that serves purchases and products from the lists here,
 * counts launches and records consumes and acknowledges in finished. start() builds the client
 * against both and waits for setup, and close() must run after each test to release the static
 * mock and stop the server.
 */
package com.linecorp.billing.google

import android.os.Looper
import com.android.billingclient.api.*
import com.linecorp.billing.google.api.*
import com.linecorp.billing.google.api.internal.LineBillingClientImpl
import com.linecorp.billing.google.data.ProfileId
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.*
import org.json.JSONObject
import org.mockito.MockedStatic
import org.mockito.Mockito.*
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.*
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tests only: Play made "paid" by Mockito around BillingClient.newBuilder, and the billing server
 * answered by a JDK server on 127.0.0.1 that records each call. Answer "500" is that status, "" a drop.
 */
internal class BillingTestHost {
    /**
     * Path and form pairs in arrival order; the server thread adds to the list while the test
     * thread reads it.
     */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    var answer: (String, Map<String, String>) -> String = { _, _ -> """{"status":"0"}""" }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            // A body starting with "{" is read as a JSON object with every value turned to a
            // string; anything else is split into url-decoded pairs, e.g. "a=1&b=x%2Cy" gives
            // {a=1, b=x,y}.
            val form = if (body.startsWith("{")) JSONObject(body).let { j -> j.keys().asSequence().associateWith { j.get(it).toString() } }
            else body.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            // Recorded before answering, so a request whose answer is a drop is still seen by
            // requests and logs.
            requests += ex.requestURI.path to form
            val text = answer(ex.requestURI.path, form)
            // An empty answer closes the exchange without sending headers, so the request gets no
            // response.
            if (text.isEmpty()) return@createContext ex.close()
            // A numeric answer becomes the status as well as the body, e.g. "500" sends status
            // 500; any other text goes out with 200.
            ex.sendResponseHeaders(text.toIntOrNull() ?: 200, text.length.toLong())
            ex.responseBody.use { it.write(text.toByteArray()) }
        }
        start()
    }
    val handler = object : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            // check throws IllegalStateException for any other host, so the call fails rather than
            // reaching a real host.
            check(u.host.endsWith(".example"))
            // Keeps the path and query (u.file) but switches to plain http on the local server's
            // port.
            return URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
        }
    }
    fun logs(code: String) = requests.filter { it.first == "/register/log" && it.second["errorCode"] == code }.map { it.second }

    val purchases = CopyOnWriteArrayList<Purchase>()
    val products = CopyOnWriteArrayList<ProductDetails>()
    val finished = CopyOnWriteArrayList<String>()
    var launched = 0
    /**
     * Set when the library's builder calls setListener; tests call it to deliver purchase updates.
     * Valid only after paid() and start().
     */
    lateinit var updates: PurchasesUpdatedListener
    private var play: MockedStatic<BillingClient>? = null

    fun paid() {
        val ok = result()
        val client = mock(BillingClient::class.java)
        fun on(answer: (org.mockito.invocation.InvocationOnMock) -> Any?) = doAnswer { answer(it) }.`when`(client)
        var ready = false
        // isReady stays false until startConnection has run.
        on { ready }.isReady
        // Setup succeeds synchronously: the flag is set, then the listener gets OK.
        on { ready = true; it.getArgument<BillingClientStateListener>(0).onBillingSetupFinished(ok) }.startConnection(any())
        // Answers with the purchases whose ProfileId product type equals the query params' zza()
        // value.
        on { q -> q.getArgument<PurchasesResponseListener>(1).onQueryPurchasesResponse(ok, purchases.filter {
            ProfileId.from(it.accountIdentifiers?.obfuscatedProfileId).productType == q.getArgument<QueryPurchasesParams>(0).zza() }) }
            .queryPurchasesAsync(any(QueryPurchasesParams::class.java), any())
        on { it.getArgument<ProductDetailsResponseListener>(1).onProductDetailsResponse(ok, products) }.queryProductDetailsAsync(any(), any())
        // Shows nothing and returns OK; the test then delivers the purchase through updates.
        on { launched++; ok }.launchBillingFlow(any(), any())
        on { finished += "consumed " + it.getArgument<ConsumeParams>(0).purchaseToken; it.getArgument<ConsumeResponseListener>(1).onConsumeResponse(ok, "") }
            .consumeAsync(any(), any())
        on { finished += "acknowledged " + it.getArgument<AcknowledgePurchaseParams>(0).purchaseToken
            it.getArgument<AcknowledgePurchaseResponseListener>(1).onAcknowledgePurchaseResponse(ok) }.acknowledgePurchase(any(), any())
        // RETURNS_SELF makes every builder setter return the builder, so the library's chained
        // calls reach build().
        val builder = mock(BillingClient.Builder::class.java, RETURNS_SELF)
        doAnswer { updates = it.getArgument(0); builder }.`when`(builder).setListener(any())
        doReturn(client).`when`(builder).build()
        play = mockStatic(BillingClient::class.java).apply { `when`<Any> { BillingClient.newBuilder(any()) }.thenReturn(builder) }
    }

    val results = CopyOnWriteArrayList<LineBillingPurchaseResult>()
    var setup: LineBillingSetupResult? = null

    /**
     * Uses the BETA server type and routes every connection through handler; setup stores the
     * setup result and collects every purchase result.
     */
    fun start() = LineBillingClientImpl(RuntimeEnvironment.getApplication(), false, LineBillingServerType.BETA, true, "", urlStreamHandler = handler).apply {
        setup("h-1", { setup = it }, { results += it })
        // await's false result is ignored, so start returns even when setup hasn't finished after
        // 8 s.
        await { setup != null }
    }

    fun close() {
        play?.close()
        server.stop(0)
    }
}

fun result(code: Int = BillingClient.BillingResponseCode.OK): BillingResult = BillingResult.newBuilder().setResponseCode(code).build()

fun purchase(order: String?, type: String = "inapp", consumable: Boolean = true, state: Int = 0, ack: Boolean = false, payload: String = "", product: String = "gem"): Purchase {
    val profile = order?.let { ProfileId.newBuilder(it).setProductType(type).setConsumable(consumable).setUserData("u1").build() }.orEmpty()
    return Purchase(JSONObject(mapOf("orderId" to "GPA.$product", "productId" to product, "purchaseToken" to "tok-$product", "purchaseState" to state,
        "acknowledged" to ack, "obfuscatedProfileId" to profile, "developerPayload" to payload)).toString(), "sig-$product")
}

/**
 * Reflection calls the non-public JSON constructor. "subs" gets one offer with token "offer-1";
 * any other type gets a one-time price.
 */
fun productDetails(id: String, type: String = "inapp"): ProductDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
    .apply { isAccessible = true }.newInstance("""{"productId":"$id","type":"$type",""" +
        (if (type == "subs") """"subscriptionOfferDetails":[{"offerIdToken":"offer-1","basePlanId":"m","pricingPhases":[]}]}"""
        else """"oneTimePurchaseOfferDetails":{"priceAmountMicros":1990000,"priceCurrencyCode":"USD","formattedPrice":"$1.99"}}"""))

/** Idles the main looper until the condition holds (8 s at most). */
fun await(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 8000
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        // Idling runs callbacks posted to the main looper; the sleep lets background threads
        // progress.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return true
}

/**
 * If await times out, getCompleted throws IllegalStateException because the job hasn't completed.
 */
@OptIn(DelicateCoroutinesApi::class)
fun <T> call(block: suspend () -> T): T = GlobalScope.async(Dispatchers.IO) { block() }.let { r -> await { r.isCompleted }; r.getCompleted() }
