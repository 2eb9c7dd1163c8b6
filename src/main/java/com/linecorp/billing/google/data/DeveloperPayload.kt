/*
 * Turns a JSON developer payload string into a DeveloperPayload, or into null when the payload
 * cannot be used. The JSON must carry an integer "ver" and an "iabVer". Any "iabVer" other than
 * "2" is accepted. Only "ver" 2 and 3 are understood, and they differ only in whether
 * "productType" is required.
 */
package com.linecorp.billing.google.data

import com.linecorp.billing.google.Logger
import org.json.JSONException
import org.json.JSONObject

data class DeveloperPayload(
        val nhnOrderId: String = "",
        val iabVersion: String = IAB_VER_3,
        val productType: String = "",
        val consumable: Boolean = false

) {
    companion object {
        private const val IAB_VER_2 = "2"
        private const val IAB_VER_3 = "3"

        private const val PAYLOAD_VERSION2 = 2
        private const val PAYLOAD_VERSION3 = 3
        private const val PAYLOAD_API_VERSION = "ver"
        private const val PAYLOAD_ORDER_ID = "orderId"
        private const val PAYLOAD_IAB_VERSION = "iabVer"
        private const val PAYLOAD_PRODUCT_TYPE = "productType"
        private const val PAYLOAD_CONSUME = "consume"

        /**
         * Returns null rather than throwing on every rejected input: a missing or absent "iabVer"
         * (read as "2"), an unknown "ver", or any JSONException from a missing required field.
         */
        fun from(payload: String): DeveloperPayload? {
            return try {
                val json = JSONObject(payload)
                val apiVersion = json.getInt(PAYLOAD_API_VERSION)
                val iabVersion = json.optString(PAYLOAD_IAB_VERSION, IAB_VER_2)
                return if (iabVersion == IAB_VER_2) {
                    null
                } else {
                    when (apiVersion) {
                        // For version 2, "productType" may be absent and then becomes "". For
                        // version 3, a missing "productType" throws, so
                        // {"ver":3,"orderId":"A","iabVer":"3"} ends in null.
                        PAYLOAD_VERSION2 -> DeveloperPayload(
                                json.getString(PAYLOAD_ORDER_ID),
                                iabVersion,
                                json.optString(PAYLOAD_PRODUCT_TYPE),
                                json.optBoolean(PAYLOAD_CONSUME, false))
                        PAYLOAD_VERSION3 -> DeveloperPayload(
                                json.getString(PAYLOAD_ORDER_ID),
                                iabVersion,
                                json.getString(PAYLOAD_PRODUCT_TYPE),
                                json.optBoolean(PAYLOAD_CONSUME, false))
                        else -> null
                    }
                }
            } catch (e: JSONException) {
                // An empty payload also fails JSON parsing, but it is returned as null without
                // logging.
                if (payload.isNotEmpty()) {
                    Logger.e("DeveloperPayload parsing failed. Payload : $payload")
                }
                null
            }
        }
    }
}
