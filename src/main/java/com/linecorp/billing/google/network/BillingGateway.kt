/*
 * Sends form-encoded POST requests to one base URL to confirm purchases, cancel subscriptions and
 * confirm restores, and sends a plain-text log upload to a separate URL. Each call passes its
 * request and a matching parser to one shared BillingHttpClient and returns the resulting Result.
 * Order ids go into path templates by replacing the %s placeholder. Only confirm retries, and only
 * while a successful response marks itself retriable.
 */
package com.linecorp.billing.google.network

import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.network.dto.CancelSubsResDto
import com.linecorp.billing.google.network.dto.ConfirmResDto
import com.linecorp.billing.google.network.dto.ConfirmRestoreResDto
import com.linecorp.billing.google.network.request.HttpRequest
import com.linecorp.billing.google.network.request.HttpRequestBody
import com.linecorp.billing.google.network.request.HttpRequestHeader
import com.linecorp.billing.google.network.response.CancelSubsParser
import com.linecorp.billing.google.network.response.ConfirmParser
import com.linecorp.billing.google.network.response.ConfirmRestoreParser
import com.linecorp.billing.google.network.response.LogParser
import com.linecorp.billing.google.network.response.Result
import java.net.URLStreamHandler
import kotlinx.coroutines.delay

internal class BillingGateway(private val baseUrl: String, urlStreamHandler: URLStreamHandler? = null) {
    private val httpClient: BillingHttpClient = BillingHttpClient(urlStreamHandler)

    suspend fun confirm(productType: String, lineBillingOrderId: String, data: Map<String, String>): Result<ConfirmResDto> {
        // The product type picks the confirm path template, and an unrecognised type falls back to
        // the in-app path.
        val req = HttpRequest(
            url = baseUrl + BillingGatewayPath.get(productType).confirm.replace(lineBillingOrderId),
            httpMethod = "POST",
            header = HttpRequestHeader("application/x-www-form-urlencoded"),
            body = HttpRequestBody(data = data)
        )

        var result = httpClient.executeApi(req, ConfirmParser())
        // Up to three extra attempts follow the first one. Before each attempt, the delay runs
        // only if the latest result is a Success whose data says retriable. A failure or a
        // non-retriable success makes the remaining iterations do nothing. In the worst case there
        // are four requests with 1000 + 1500 + 2000 = 4500 ms of waiting.
        RETRY_INTERVAL.forEach { interval ->
            if ((result as? Result.Success<ConfirmResDto>)?.data?.retriable == true) {
                delay(interval)
                result = httpClient.executeApi(req, ConfirmParser())
            }
        }
        return result
    }


    suspend fun cancelSubscription(lineBillingOrderId: String, data: Map<String, String>): Result<CancelSubsResDto> {
        val req = HttpRequest(
            url = baseUrl + "/subscription/%s/cancel".replace(lineBillingOrderId),
            httpMethod = "POST",
            header = HttpRequestHeader("application/x-www-form-urlencoded"),
            body = HttpRequestBody(data = data)
        )

        return httpClient.executeApi(req, CancelSubsParser())
    }

    suspend fun confirmRestore(lineBillingOrderId: String, data: Map<String, String>): Result<ConfirmRestoreResDto> {
        val req = HttpRequest(
            url = baseUrl + "/restore/%s/confirm".replace(lineBillingOrderId),
            httpMethod = "POST",
            header = HttpRequestHeader("application/x-www-form-urlencoded"),
            body = HttpRequestBody(data = data)
        )

        return httpClient.executeApi(req, ConfirmRestoreParser())
    }

    suspend fun errorLog(errorBaseUrl: String, data: String) {
        val req = HttpRequest(
            url = errorBaseUrl + "/register/log",
            httpMethod = "POST",
            header = HttpRequestHeader(contentType = "text/plain"),
            body = HttpRequestBody(textString = data)
        )

        // A failure is only written to the local logger, and the caller gets no result either way.
        httpClient.executeApi(req, LogParser()).handleResult(failure = { Logger.e("send log to nelo failed: $it") })
    }

    /**
     * Swaps every %s in the receiver for the given value, and each template here holds exactly
     * one.
     */
    private fun String.replace(replace: String): String = this.replace("%s", replace)

    companion object {
        // These are the delays in milliseconds before the second, third and fourth confirm
        // attempts.
        private val RETRY_INTERVAL = arrayOf(1000L, 1500L, 2000L)
    }
}
