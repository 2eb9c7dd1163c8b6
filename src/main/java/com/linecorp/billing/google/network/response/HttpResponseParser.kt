/*
 * Base class for response parsers: subclasses turn a body string into a typed value, and the
 * companion reads that body from a stream as UTF-8.
 */
package com.linecorp.billing.google.network.response

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets

internal abstract class HttpResponseParser<T> {

    abstract fun parse(rawString: String): T

    companion object {
        @Throws(IOException::class)
        fun getResponseString(inputStream: InputStream): String {
            // The use block closes the reader, and the stream with it, even when reading throws.
            BufferedReader(
                InputStreamReader(
                    inputStream, Charsets.UTF_8.name()
                )
            ).use { reader ->
                val response = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // readLine drops line terminators, so a multi-line body is joined without
                    // separators; for example, "{\n}" comes back as "{}".
                    response.append(line)
                }
                return response.toString()
            }
        }
    }
}
