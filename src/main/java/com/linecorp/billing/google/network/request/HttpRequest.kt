/*
 * Bundles what one HTTP call needs: URL, method, headers defaulting to form-encoded content,
 * optional body, and test delay settings read from LineBillingTestConfig at construction.
 */
package com.linecorp.billing.google.network.request

import com.linecorp.billing.google.api.LineBillingTestConfig

data class HttpRequest(
    val url: String,
    val httpMethod: String,
    val header: HttpRequestHeader = HttpRequestHeader("application/x-www-form-urlencoded"),
    val body: HttpRequestBody? = null,
    val testApiDelay: Boolean = LineBillingTestConfig.useApiDelay,
    val testApiDelayTime: Long = LineBillingTestConfig.apiDelayTime
)
