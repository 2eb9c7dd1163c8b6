package com.linecorp.billing.google

import android.content.Context
import android.content.res.Configuration
import java.net.URLEncoder
import java.util.Locale

/**
 * URL encoding (UTF-8) of form fields and receipts.
 */
fun encode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8.name())

@JvmName("encodeString")
fun String.encode(): String = encode(this)

/**
 * The string in the given locale; a null locale gives the context's own.
 */
fun getStringByLocale(context: Context, id: Int, locale: Locale?): String {
    if (locale == null) return context.getString(id)
    val configuration = Configuration(context.resources.configuration).apply { setLocale(locale) }
    return context.createConfigurationContext(configuration).getString(id)
}
