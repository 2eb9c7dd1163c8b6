package com.linecorp.billing.google

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.linecorp.billing.google.api.LineBillingServerType
import com.linecorp.billing.google.api.internal.LineBillingClientImpl
import com.linecorp.billing.google.data.ProfileId
import com.linecorp.billing.google.data.SubscriptionInfo
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.Locale

/**
 * The billing library's public calls on this host, where Google Play is not installed: Play
 * answers unpaid, and the calls that reach the billing server without Play (cancelling a
 * subscription, error reports) go to a small local server started here, never to the real hosts.
 * Run: mvn -q test -Dtest=BillingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class BillingExample {

    @Test
    fun run() {
        // The local billing server: it prints each request and answers from what was sent.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().decodeToString()
            println("server <- $path ${URLDecoder.decode(body, "UTF-8").take(160)}")
            val form = body.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val answer = when {
                path == "/register/log" -> """{"status":"0"}"""
                path.endsWith("/cancel") && form["receipt"].orEmpty().isNotEmpty() ->
                    """{"status":"0","orderId":"${path.split("/")[2]}"}"""
                else -> """{"status":"1","errorCode":"400","msg":"unknown request"}"""
            }
            exchange.sendResponseHeaders(200, answer.length.toLong())
            exchange.responseBody.use { it.write(answer.toByteArray()) }
        }
        server.start()
        val toLocal = object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection =
                URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
        }

        val app = RuntimeEnvironment.getApplication()
        val client = LineBillingClientImpl(app, false, LineBillingServerType.BETA, true, "", urlStreamHandler = toLocal)
        var done = 0
        var purchaseResults = 0
        client.setup(
            "user-hash-1",
            { println("setup -> $it"); done++ },
            { println("purchase result -> $it"); purchaseResults++ }
        )
        await { done == 1 }

        client.setLocale(Locale.KOREAN)
        client.refreshPurchases()
        await { purchaseResults == 1 }
        client.setLocale(Locale.ENGLISH)

        println("queryProductDetails -> ${call { client.queryProductDetails(BillingClient.ProductType.INAPP, listOf("gem_100")) }}")
        println("queryPurchases -> ${call { client.queryPurchases(BillingClient.ProductType.SUBS) }.let { "${it.billingResult} ${it.purchasesList}" }}")
        println("validateSubscription -> ${call { client.validateSubscription(setOf("vip_month")) }}")

        // A subscription the app holds from an earlier purchase; its profile id names the order.
        val subscription = Purchase(
            """{"orderId":"GPA.1234","productId":"vip_month","purchaseToken":"token-1","purchaseState":0,""" +
                    """"obfuscatedProfileId":"${ProfileId.newBuilder("ORDER-7").setProductType("subs").build()}"}""",
            "signature-1"
        )
        println("cancelSubscription -> ${call { client.cancelSubscription(SubscriptionInfo(subscription, "user request")) }}")
        println("restorePurchases -> ${call { client.restorePurchases("ORDER-8") }}")
        await { false } // lets the error reports, sent in the background, reach the server
        server.stop(0)
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> call(block: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { block() }
        await { result.isCompleted }
        return result.getCompleted()
    }

    /** Runs the main looper until the condition holds, or for at most two seconds. */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 2000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
