/*
 * Sends one HTTP request through HttpURLConnection on the IO dispatcher and turns the outcome into
 * a Result. executeApi runs the optional test delay, opens and configures the connection, applies
 * headers, logs the request, writes the body, rejects error status codes, reads and logs the
 * response, then hands the text to the caller's parser. Failures while opening, I/O failures and
 * JSON failures each become a Failure with its own status and string resource.
 */
package com.linecorp.billing.google.network

import com.linecorp.billing.google.Logger
import com.linecorp.billing.google.R
import com.linecorp.billing.google.api.LineBillingResponseStatus
import com.linecorp.billing.google.network.request.HttpRequest
import com.linecorp.billing.google.network.request.HttpRequestHeader
import com.linecorp.billing.google.network.response.Failure
import com.linecorp.billing.google.network.response.HttpResponseParser
import com.linecorp.billing.google.network.response.Result
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.net.URLStreamHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONException

internal class BillingHttpClient(
    private val urlStreamHandler: URLStreamHandler? = null
) {
    suspend fun <T> executeApi(request: HttpRequest, responseParser: HttpResponseParser<T>): Result<T> = withContext(Dispatchers.IO) {
        checkApiDelayRequest(request)
        // openConnection returns null for a malformed URL, an IOException or a non-HTTP
        // connection; this early return happens before the try, so there is nothing to disconnect.
        val conn = openConnection(request) ?: run {
            Logger.e("connection error occurred")
            return@withContext Result.Error(Failure(LineBillingResponseStatus.NETWORK_ERROR, R.string.line_billing_google_connection_error, "network error, openConnection() failed"))
        }

        conn.let {
            return@let try {
                setRequestHeaders(it, request.header)
                showRequestLog(it, request)

                // The connection timeout and read timeout set in openConnection apply from here
                // on.
                it.connect()
                it.outputStream.buffered().use { os ->
                    os.write(request.body?.byteData)
                    os.flush()
                }

                // Any status of 400 or more, such as 404 or 503, returns SERVER_ERROR before
                // inputStream is touched. Codes below 400 go on to be read and parsed.
                if (it.responseCode >= 400) {
                    Logger.e("server error: " + it.responseCode)
                    return@let Result.Error(Failure(LineBillingResponseStatus.SERVER_ERROR, R.string.line_billing_google_try_again, "server error with http response code: " + it.responseCode))
                }

                val bodyString = it.inputStream.buffered().use { inputStream -> HttpResponseParser.getResponseString(inputStream) }

                showResponseLog(it, bodyString)

                // The caller's parser may throw JSONException, which the catch below turns into
                // INTERNAL_ERROR.
                val responseData = responseParser.parse(bodyString)
                Result.Success(responseData)
            } catch (e: IOException) {
                Logger.e("IOException: " + e.message)
                Result.Error(Failure(LineBillingResponseStatus.NETWORK_ERROR, R.string.line_billing_google_connection_error, "network error, connect() or write() failed"))
            } catch (e: JSONException) {
                Logger.e("JSONException: " + e.message)
                Result.Error(Failure(LineBillingResponseStatus.INTERNAL_ERROR, R.string.line_billing_google_try_again, "JSON parsing failed"))
            } finally {
                // This runs on every exit from the try, including the early SERVER_ERROR return
                // and both catches, so the connection is always released once opened.
                it.disconnect()
            }
        }
    }

    private fun openConnection(request: HttpRequest): HttpURLConnection? {
        var conn: HttpURLConnection? = null

        try {
            // A null handler makes URL use the default handler for the URL's protocol.
            // A non-HTTP connection becomes null, which executeApi reports as NETWORK_ERROR.
            conn = URL(null, request.url, urlStreamHandler).openConnection() as? HttpURLConnection
            conn?.run {
                // doOutput is needed because executeApi always writes to outputStream after
                // connecting.
                doOutput = true
                // Both timeouts are in milliseconds, so 15000 means 15 seconds.
                connectTimeout = 15000
                readTimeout = 15000
                requestMethod = request.httpMethod
            }
        } catch (e: MalformedURLException) {
            Logger.e("openConnection is failed by MalformedURLException: " + e.message)
        } catch (e: IOException) {
            Logger.e("openConnection is failed by IOException: " + e.message)
        }

        return conn
    }

    private fun setRequestHeaders(
        conn: HttpURLConnection,
        header: HttpRequestHeader
    ) = header.headers.forEach { conn.setRequestProperty(it.key, it.value) }

    private fun showRequestLog(
        conn: HttpURLConnection,
        request: HttpRequest
    ) {
        Logger.d("== Request Header ==")
        Logger.d("| " + conn.requestMethod + " : " + conn.url)
        conn.requestProperties.forEach { Logger.d("| " + it.key + " : " + it.value) }
        val requestBody = request.body
        if (requestBody != null) {
            Logger.d("== Request Body ==")
            // The body is decoded as URL-encoded text for readability. If decoding throws, for
            // example on a malformed percent escape, the raw UTF-8 text is logged instead.
            val body = try {
                URLDecoder.decode(String(requestBody.byteData, Charsets.UTF_8), Charsets.UTF_8.name())
            } catch (e: Exception) {
                String(requestBody.byteData, Charsets.UTF_8)
            }
            Logger.d(body)
        }
        Logger.d("== Request End ==")
    }

    @Throws(IOException::class)
    private fun showResponseLog(
        conn: HttpURLConnection,
        bodyString: String
    ) {
        Logger.d("== Response Header ==")
        Logger.d("| " + conn.responseCode + " : " + conn.responseMessage)
        // HttpURLConnection lists the status line under a null key, so one logged header line
        // shows a null key.
        conn.headerFields.forEach { Logger.d("| " + it.key + " : " + it.value) }
        // An empty body skips the body section, leaving only the header and end markers.
        if (bodyString.isNotEmpty()) {
            Logger.d("== Response Body ==")
            Logger.d(bodyString)
        }
        Logger.d("== Response End ==")
    }

    // Suspends for the configured test delay before the request is sent.
    private suspend fun checkApiDelayRequest(request: HttpRequest) {
        // delay takes milliseconds and only suspends the coroutine, without blocking the IO
        // thread.
        if (request.testApiDelay) {
            Logger.d("api delay test - start: " + request.testApiDelayTime)
            delay(request.testApiDelayTime)
            Logger.d("api delay test - done")
        }
    }

}
