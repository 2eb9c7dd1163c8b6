/*
 * Builds a fixed header map once at construction: UTF-8 charset headers, the given content type,
 * and ClientInfo's user agent.
 */
package com.linecorp.billing.google.network.request

import com.linecorp.billing.google.data.internal.ClientInfo

open class HttpRequestHeader(contentType: String) {
    val headers = hashMapOf<String, String>().apply {
        put("Charset", Charsets.UTF_8.name())
        put("Accept-Charset", Charsets.UTF_8.name())
        put("Content-Type", contentType)
        put("User-Agent", ClientInfo.info)
    }
}
