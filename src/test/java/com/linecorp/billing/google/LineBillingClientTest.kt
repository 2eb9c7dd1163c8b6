/*
 * Drives the billing client end to end against BillingTestHost. Each test optionally mocks Play
 * with paid(), sets the server's answer, acts through the client's public calls or through
 * purchase updates, and checks the reported step and status pairs, the requests the server got and
 * the consumes or acknowledges Play saw. JUnit builds a new instance per test, so each test gets
 * its own host, and close() also resets the two LineBillingTestConfig flags that some tests set.
 */
package com.linecorp.billing.google

import android.app.Activity
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_TIMEOUT
import com.linecorp.billing.google.api.*
import com.linecorp.billing.google.api.LineBillingResponseStatus.*
import com.linecorp.billing.google.data.*
import com.linecorp.billing.google.data.PurchaseInfo.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LineBillingClientTest {
    private val host = BillingTestHost()
    /**
     * Lazy, so the activity is only built in tests that launch a purchase.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @After
    fun close() {
        host.close()
        // Resets both flags so a test that set them doesn't carry them into the next one.
        LineBillingTestConfig.run { virtualPurchase = false; confirmFail = false }
    }

    /**
     * Fails the test if the condition hasn't held within await's 8 s.
     */
    private fun until(condition: () -> Boolean) = assertTrue(await(condition))
    /**
     * Passes once every given "step status" is among the results, in any order and with others
     * allowed; on failure the message lists all results.
     */
    private fun expect(vararg s: String) = assertTrue(host.results.toString(), await { host.results.map { "${it.step} ${it.status}" }.containsAll(s.toList()) })

    @Test
    fun paidPurchaseIsConfirmedOnTheServerThenConsumed() {
        host.paid()
        host.products += productDetails("gem")
        val client = host.start()
        // Trace: launchBillingFlow is counted, then the purchase arrives through updates, is
        // confirmed on the server and is consumed because it is consumable.
        client.launchPurchase(activity, InAppPurchaseInfo("gem", "O-1", "u1", consumable = true))
        until { host.launched == 1 }
        host.updates.onPurchasesUpdated(result(), listOf(purchase("O-1")))
        expect("PURCHASE_CONFIRM SUCCESS", "PURCHASE_FINISHING SUCCESS")
        // single() also proves success sends no log request.
        val (path, form) = host.requests.single()
        // The confirm carries the purchase's original JSON as receipt, its signature and
        // iabVersion "4".
        assertEquals(listOf("/purchase/O-1/confirm", purchase("O-1").originalJson, "sig-gem", "4"), listOf(path, form["receipt"], form["signature"], form["iabVersion"]))
        assertEquals(listOf("consumed tok-gem"), host.finished)
    }

    @Test
    fun subscriptionIsLaunchedAndRefreshAcknowledgesIt() {
        host.paid()
        host.products += productDetails("vip", "subs")
        val client = host.start()
        // offerToken matches the "offer-1" token that productDetails gives "subs" products.
        client.launchPurchase(activity, SubscriptionPurchaseInfo("vip", "O-2", offerToken = "offer-1"))
        until { host.launched == 1 }
        // The non-consumable subscription is only served by queryPurchases, so the refresh picks
        // it up, confirms it on the subscription path and acknowledges rather than consumes it.
        host.purchases += purchase("O-2", "subs", false, product = "vip")
        client.refreshPurchases()
        until { host.finished == listOf("acknowledged tok-vip") }
        assertEquals("/subscription/O-2/confirm", host.requests.single().first)
    }

    @Test
    fun launchPurchaseChecksOrderIdProductAndVirtualFlag() {
        host.paid()
        val client = host.start()
        // Switches the failure messages to Korean; the first one is checked below.
        client.setLocale(Locale.KOREAN)
        // An empty order id gives NO_ORDER_ID; "none" is absent from the empty products list,
        // which gives NO_PRODUCT.
        client.launchPurchase(activity, InAppPurchaseInfo("gem", "", consumable = true))
        client.launchPurchase(activity, InAppPurchaseInfo("none", "O-3", consumable = true))
        expect("PREPARE NO_ORDER_ID", "PREPARE NO_PRODUCT")
        assertEquals("구매에 실패했습니다.", host.results.first { it.status == NO_ORDER_ID }.message)
        // With virtualPurchase, the confirm carries receipt "receipt" and ignoreReceipt "true",
        // and Play's flow is never launched, so launched stays 0.
        LineBillingTestConfig.virtualPurchase = true
        client.launchPurchase(activity, InAppPurchaseInfo("gem", "O-4", consumable = true))
        expect("PURCHASE_CONFIRM SUCCESS")
        val (path, form) = host.requests.single()
        assertEquals(listOf("/purchase/O-4/confirm", "receipt", "true"), listOf(path, form["receipt"], form["ignoreReceipt"]))
        assertEquals(0, host.launched)
    }

    @Test
    fun purchaseUpdatesAreReported() {
        host.paid()
        host.start()
        with(host.updates) {
            onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null)
            // The four updates map to USER_CANCELED, ALREADY_OWNED, PENDING for purchase state 4,
            // and FAILURE for SERVICE_TIMEOUT.
            onPurchasesUpdated(result(ITEM_ALREADY_OWNED), listOf(purchase("O-5", ack = true, consumable = false)))
            onPurchasesUpdated(result(), listOf(purchase("O-6", state = 4)))
            onPurchasesUpdated(result(SERVICE_TIMEOUT), null)
        }
        expect("PURCHASE_RESPONSE USER_CANCELED", "PURCHASE_RESPONSE ALREADY_OWNED", "PURCHASE_CONFIRM PENDING", "PURCHASE_RESPONSE FAILURE")
        // The only server call is one log with code L1_002, and nothing is consumed.
        until { host.requests.size == 1 && host.logs("L1_002").size == 1 }
        assertTrue(host.finished.isEmpty())
    }

    @Test
    fun purchasedBranchesByPayloadOrderIdAcknowledgementAndConfirmFailFlag() {
        host.paid()
        host.start()
        // A payload with ver 3 stands in for the missing profile id: its orderId and iabVer feed
        // the confirm path and iabVersion.
        val legacy = """{"ver":3,"orderId":"OLD-1","iabVer":"3","productType":"inapp","consume":true}"""
        // Four purchases: legacy payload only, already acknowledged, neither profile nor payload,
        // and a payload that isn't valid JSON.
        host.updates.onPurchasesUpdated(result(), listOf(purchase(null, payload = legacy, product = "old"), purchase("O-7", ack = true, product = "acked"), purchase(null), purchase(null, payload = "{", product = "b")))
        expect("PURCHASE_CONFIRM NO_ORDER_ID")
        // The acknowledged one skips the confirm but is still consumed; the last two each send an
        // L2_001 log with their own message.
        until { host.finished.toSet() == setOf("consumed tok-old", "consumed tok-acked") && host.logs("L2_001").map { it["errorMsg"] }.toSet() ==
                setOf("Invalid purchase, both payload and orderId are empty", "Developer payload parsing failed!") }
        assertEquals(listOf("/purchase/OLD-1/confirm" to "3"), host.requests.filter { it.first != "/register/log" }.map { it.first to it.second["iabVersion"] })
        LineBillingTestConfig.confirmFail = true
        host.updates.onPurchasesUpdated(result(), listOf(purchase("O-8")))
        expect("PURCHASE_CONFIRM FAILURE")
        // The three requests are the OLD-1 confirm and the two L2_001 logs, so the forced failure
        // of O-8 sends no confirm.
        assertEquals(3, host.requests.size)
    }

    @Test
    fun confirmPurchaseRetriesWhileRetriableThenConsumes() {
        host.paid()
        val client = host.start()
        var calls = 0
        // The first answer is status "1" with retriable true, which makes the client confirm
        // again; the second, status "0", lets it consume.
        host.answer = { _, _ -> if (calls++ == 0) """{"status":"1","retriable":true}""" else """{"status":"0"}""" }
        client.confirmPurchase("inapp", "O-9", purchase("O-9"), "u1")
        until { host.finished == listOf("consumed tok-gem") }
        assertEquals(2, host.requests.count { it.first == "/purchase/O-9/confirm" })
    }

    @Test
    fun rejectedOrFailedConfirmIsReportedToTheLogEndpoint() {
        host.paid()
        host.start()
        // O-10 is rejected with status "9" and a message, O-11 gets HTTP 500, and logs get "{}".
        host.answer = { path, _ -> if (path == "/purchase/O-10/confirm") """{"status":"9","msg":"rejected"}""" else if (path == "/register/log") "{}" else "500" }
        host.updates.onPurchasesUpdated(result(), listOf(purchase("O-10"), purchase("O-11", product = "b")))
        expect("PURCHASE_CONFIRM FAILURE", "PURCHASE_CONFIRM SERVER_ERROR")
        // The rejection is logged as L2_003 and the HTTP error as L2_002, each with its own
        // orderId.
        until { host.logs("L2_003").singleOrNull()?.get("orderId") == "O-10" && host.logs("L2_002").singleOrNull()?.get("orderId") == "O-11" }
        assertEquals("rejected", host.logs("L2_003")[0]["errorMsg"])
        assertTrue(host.finished.isEmpty())
    }

    @Test
    fun queriesAnswerFromPlay() {
        host.paid()
        val client = host.start()
        host.products += productDetails("gem")
        host.purchases += purchase("O-12")
        var details: List<ProductDetails>? = null
        var owned: PurchasesResult? = null
        // Both queries are answered by the mocked Play from the host's lists.
        client.queryProductDetailsAsync("inapp", listOf("gem")) { _, list -> details = list }
        client.queryPurchasesAsync("inapp") { owned = it }
        until { details != null && owned != null }
        assertEquals("gem", details!!.single().productId)
        assertEquals("tok-gem", owned!!.purchasesList.single().purchaseToken)
    }

    @Test
    fun cancelSubscriptionPostsTheReceiptAndReportsFailures() {
        // No paid(): the cancel goes to the server only and still succeeds.
        val client = host.start()
        client.changeUserHash("hash-2")
        // Succeeds only if the form carries the reason and the user hash set by changeUserHash.
        host.answer = { path, form -> if (path == "/subscription/O-13/cancel" && form["reason"] == "r" && form["userHash"] == "hash-2") """{"status":"0"}""" else "500" }
        var result: LineBillingSubsResult? = null
        client.cancelSubscriptionAsync(SubscriptionInfo(purchase("O-13", "subs"), "r")) { result = it }
        until { result?.status == SUCCESS }
        // A purchase with no order id gives FAILURE and the O-14 500 gives SERVER_ERROR; one
        // L2_004 and one L2_005 log follow from these two failures.
        assertEquals(FAILURE, call { client.cancelSubscription(SubscriptionInfo(purchase(null, "subs"))) }.status)
        assertEquals(SERVER_ERROR, call { client.cancelSubscription(SubscriptionInfo(purchase("O-14", "subs"))) }.status)
        until { host.logs("L2_004").size == 1 && host.logs("L2_005").size == 1 }
    }

    @Test
    fun validateSubscriptionConfirmsTheMatchingOne() {
        val unpaid = host.start()
        // Without paid() the validation returns SERVICE_NOT_CONNECTED.
        assertEquals(SERVICE_NOT_CONNECTED, call { unpaid.validateSubscription(setOf("vip")) }.status)
        host.paid()
        // Clears the first client's setup result so start waits for the new client's setup.
        host.setup = null
        val client = host.start()
        host.purchases += purchase("O-15", "subs", product = "vip")
        host.answer = { path, _ -> if (path == "/subscription/O-15/confirm") """{"status":"0"}""" else "" }
        // Asking for "vip" and "other" gives NO_SUBS although "vip" is owned, whereas "vip" alone
        // succeeds below.
        assertEquals(NO_SUBS, call { client.validateSubscription(setOf("vip", "other")) }.status)
        var result: LineBillingSubsResult? = null
        client.validateSubscriptionAsync(setOf("vip")) { result = it }
        until { result?.status == SUCCESS }
        // Dropping every request gives NETWORK_ERROR; the log request is dropped too but is still
        // recorded.
        host.answer = { _, _ -> "" }
        assertEquals(NETWORK_ERROR, call { client.validateSubscription(setOf("vip")) }.status)
        until { host.logs("L2_999").any { it["errorMsg"] == "Subs validation confirm request failed" } }
    }

    @Test
    fun restorePurchasesSendsAllInAppReceipts() {
        host.paid()
        val client = host.start()
        // An empty restore id gives NO_ORDER_ID, and owning no purchases gives NO_PURCHASE.
        assertEquals(NO_ORDER_ID, call { client.restorePurchases("") }.status)
        assertEquals(NO_PURCHASE, call { client.restorePurchases("R-1") }.status)
        host.purchases += listOf(purchase("O-16"), purchase("O-17", product = "b"))
        // Succeeds only if signatures holds both purchases' signatures joined by commas, in any
        // order; any other request gets "{", which is not valid JSON.
        host.answer = { path, form -> if (path == "/restore/R-1/confirm" && form["signatures"]!!.split(",").toSet() == setOf("sig-gem", "sig-b"))
            """{"status":"0","products":[{"status":"0","originalStoreOrderNo":"GPA.gem","purchaseState":"0","productId":"gem"}]}""" else "{" }
        var result: LineBillingRestoreResult? = null
        client.restorePurchasesAsync("R-1") { result = it }
        until { result != null }
        assertEquals("GPA.gem", result!!.products.single().originalStoreOrderId)
        // The invalid JSON answer for R-2 gives INTERNAL_ERROR and an L2_999 log with orderId
        // "R-2".
        assertEquals(INTERNAL_ERROR, call { client.restorePurchases("R-2") }.status)
        until { host.logs("L2_999").any { it["orderId"] == "R-2" } }
    }

    @Test
    fun profileIdAndDeveloperPayloadRules() {
        // The profile id is the order id, then flags "c=t&p=i", then the user data, joined by "|";
        // user data containing "|" still parses back whole.
        val id = ProfileId.newBuilder("A1").setConsumable(true).setProductType("inapp").setUserData("x|y").build()
        assertEquals("A1|c=t&p=i|x|y", id)
        fun parts(p: ProfileId) = listOf(p.lineBillingOrderId, p.isConsumable, p.productType, p.userData)
        assertEquals(listOf("A1", true, "inapp", "x|y"), parts(ProfileId.from(id)))
        // Flags may come in any order; a null id parses to no order, not consumable, "inapp" and
        // empty user data.
        assertEquals(listOf("A2", false, "subs", ""), parts(ProfileId.from("A2|p=s&c=f")))
        assertEquals(listOf(null, false, "inapp", ""), parts(ProfileId.from(null)))
        // User data of 33 characters is rejected by the builder.
        assertThrows(IllegalArgumentException::class.java) { ProfileId.newBuilder("A").setUserData("x".repeat(33)) }
        // Version 3 needs orderId, iabVer and productType, version 2 needs orderId and iabVer.
        // Version 3 with only orderId, or without productType, version 4, and text that isn't JSON
        // all give null.
        assertEquals(DeveloperPayload("O", "3", "subs", true), DeveloperPayload.from("""{"ver":3,"orderId":"O","iabVer":"3","productType":"subs","consume":true}"""))
        assertEquals(DeveloperPayload("O", "3"), DeveloperPayload.from("""{"ver":2,"orderId":"O","iabVer":"3"}"""))
        assertEquals(listOf(null, null, null, null), listOf("""{"ver":3,"orderId":"O"}""", """{"ver":3,"orderId":"O","iabVer":"3"}""",
            """{"ver":4,"orderId":"O","iabVer":"3"}""", "x").map { DeveloperPayload.from(it) })
    }
}
