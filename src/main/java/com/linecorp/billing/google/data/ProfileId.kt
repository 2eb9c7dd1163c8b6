/*
 * Packs and unpacks a profile string of the form orderId|key=value&...|userData. Builder writes
 * flag codes ("c" t/f, "p" i/s) plus the order id and user data. from() splits that string back
 * into a map keyed "o", the flag codes and "u", and the getters translate those codes into values.
 */
package com.linecorp.billing.google.data

import com.android.billingclient.api.BillingClient
import com.linecorp.billing.google.Logger

class ProfileId private constructor(profileString: String?) {

    private val dataMap: MutableMap<String, String> = mutableMapOf()

    companion object {
        fun newBuilder(orderId: String): Builder {
            return Builder(orderId)
        }

        fun from(profileString: String?): ProfileId {
            return ProfileId(profileString)
        }
    }

    //format: orderId|c=t&p=i|userData
    init {
        if (profileString != null) {
            // The limit of 3 keeps any further '|' inside the user data, so "X|c=t|a|b" yields
            // order "X", flags "c=t" and user data "a|b".
            val profileData = profileString.split("|", limit = 3)
            profileData.getOrNull(0)?.let { orderId ->
                dataMap["o"] = orderId
            }
            // Pairs without '=' are skipped. Because split has no limit, "k=v=w" stores only "v"
            // under "k".
            profileData.getOrNull(1)?.let {
                it.split("&").forEach { data ->
                    if (data.contains("=")) {
                        data.split("=").apply {
                            val key = getOrNull(0)
                            val value = getOrNull(1)
                            if (key != null && value != null) {
                                dataMap[key] = value
                            }
                            Logger.v("parsed profileId: $key:$value")
                        }
                    }
                }
            }
            profileData.getOrNull(2)?.let { userData ->
                dataMap["u"] = userData
                Logger.v("parsed profileId userData: $userData")
            }
        }
    }

    /**
     * Only the code "t" means consumable; a missing flag or "f" gives false.
     */
    val isConsumable: Boolean
        get() = if (dataMap.containsKey("c")) {
            "t" == dataMap["c"]
        } else {
            false
        }

    /**
     * A missing "p" defaults to INAPP, but an unrecognised code yields an empty string.
     */
    val productType: String
        get() = when {
            dataMap.containsKey("p") -> {
                when {
                    "i" == dataMap["p"] -> BillingClient.SkuType.INAPP
                    "s" == dataMap["p"] -> BillingClient.SkuType.SUBS
                    else -> ""
                }
            }
            else -> BillingClient.SkuType.INAPP
        }

    val userData: String
        get() = if (dataMap.containsKey("u")) {
            dataMap["u"] ?: ""
        } else {
            ""
        }

    /**
     * Null only when the profile string was null; otherwise it is the first segment, possibly
     * empty.
     */
    val lineBillingOrderId: String?
        get() = dataMap["o"]

    /**
     * The order id is written unchanged as the first segment. It must not contain '|', or parsing
     * would shift every later segment.
     */
    class Builder(private val lineBillingOrderId: String) {
        private val dataMap: MutableMap<String, String> = mutableMapOf()
        private var userData = ""

        fun setConsumable(isConsumable: Boolean): Builder {
            with(dataMap) {
                put("c", if (isConsumable) "t" else "f")
            }
            return this
        }

        fun setProductType(productType: String): Builder {
            // Any other type leaves "p" unset, which parses back as INAPP.
            if (productType == BillingClient.SkuType.INAPP || productType == BillingClient.SkuType.SUBS) {
                with(dataMap) {
                    put("p", when {
                        productType == BillingClient.SkuType.INAPP -> "i"
                        productType == BillingClient.SkuType.SUBS -> "s"
                        else -> ""
                    })
                }
            }
            return this
        }

        @Throws(IllegalArgumentException::class)
        fun setUserData(userData: String): Builder {
            require(userData.length <= 32) { "User data must be 32 characters or less." }
            this.userData = userData
            return this
        }

        fun build(): String {
            // The map keeps insertion order. With order "A", setConsumable(true),
            // setProductType(SUBS) and user data "u1", the result is "A|c=t&p=s|u1". With nothing
            // set, it is "A||", which parses back to an empty user data.
            val data = "${dataMap.entries.map { "${it.key}=${it.value}" }.joinToString("&")}|$userData".apply {
                Logger.v("built profileId: $this")
            }
            return "$lineBillingOrderId|$data"
        }
    }
}
