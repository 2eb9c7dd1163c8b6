/*
 * Holds a request body as bytes, built from raw text or from a string map.
 */
package com.linecorp.billing.google.network.request

import com.linecorp.billing.google.encode

class HttpRequestBody {
    var byteData: ByteArray = byteArrayOf()

    constructor(textString: String) {
        byteData = textString.toByteArray()
    }

    constructor(data: Map<String, String>) {
        // Pairs follow the map's iteration order as key=value joined by "&"; an empty map yields
        // an empty byte array.
        byteData = data.entries.map { "${encode(it.key)}=${encode(it.value)}" }
            .joinToString("&").toByteArray()
    }
}
