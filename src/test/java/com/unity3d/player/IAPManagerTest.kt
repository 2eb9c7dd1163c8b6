/*
 * Runs the IAPManager singleton against BillingTestHost and checks the payloads it sends through
 * UnityPlayer.messages. Without host.paid(), setup, purchase and query each fail. In the paid
 * test, the host supplies product details from host.products, counts launched purchase flows in
 * host.launched and delivers results through host.updates. After each test the host is closed and
 * the recorded messages are cleared.
 */
package com.unity3d.player

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.linecorp.billing.google.*
import org.junit.*
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class IAPManagerTest {
    private val host = BillingTestHost()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val shop = IAPManager.getInstance()

    @After
    fun close() = host.close().also { UnityPlayer.messages.clear() }

    private fun sent(method: String) = UnityPlayer.messages.filter { it[1] == method }.map { it[2] }
    // Passes only when await finds the payloads for that method equal to the given ones, in order;
    // on failure it prints every recorded message.
    private fun expect(method: String, vararg messages: String) = assertTrue(UnityPlayer.messages.map { it.toList() }.toString(), await { sent(method) == messages.toList() })

    @Test
    fun unpaidHostFailsSetupPurchaseAndQuery() {
        shop.initShop(activity, 3)
        expect("OnInitBillingFinish", "init Finish")
        shop.setupBilling("d-1")
        expect("OnSetupFail", "Setup Fail")
        shop.purchaseItem(activity, "gem", "inapp", "O-1", "B-1")
        // A failed purchase reports its last argument, "B-1", not the product id.
        expect("OnPurchaseFail", "B-1")
        shop.queryPurchases("gem")
        expect("OnRequestDetailFail", "Fail")
    }

    @Test
    fun paidHostSetsUpPurchasesAndQueries() {
        host.paid()
        host.products += listOf(productDetails("gem"), productDetails("vip", "subs"))
        shop.initShop(activity, 0)
        shop.setupBilling("d-1")
        expect("OnSetupSuccess", "Setup Success")
        shop.purchaseItem(activity, "gem", "inapp", "O-1", "B-1")
        assertTrue(await { host.launched == 1 })
        // A cancelled result, delivered through the host's update listener, ends as OnPurchaseFail
        // with B-1.
        host.updates.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null)
        expect("OnPurchaseFail", "B-1")
        shop.purchaseSubscriptionItem(activity, "vip", "subs", "B-2", "offer-1")
        assertTrue(await { host.launched == 2 })
        host.updates.onPurchasesUpdated(result(), listOf(purchase("B-2", ack = true)))
        expect("OnPurchaseSuccess", "B-2")
        // Once "vip" is removed, only "gem" is left, and its query succeeds with a JSON of
        // productId, currencyCode and price.
        host.products.removeAt(1)
        shop.queryPurchases("gem")
        expect("OnRequestDetailSuccess", """{"productId":"gem","currencyCode":"USD","price":"1.99"}""")
        host.products.clear()
        shop.queryPurchases("gem")
        expect("OnRequestDetailFail", "Fail Size 0")
        host.products += productDetails("vip", "subs")
        shop.queryPurchases("vip")
        // Messages are cleared only after the test, so the fail list grows: with only a subs
        // product, querying "vip" appends "Fail Exception" after "Fail Size 0".
        expect("OnRequestDetailFail", "Fail Size 0", "Fail Exception")
    }
}
