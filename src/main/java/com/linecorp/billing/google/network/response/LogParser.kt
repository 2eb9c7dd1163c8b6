/*
 * Reads only the required "status" field of a log response body into a LogResDto and ignores any
 * other fields.
 */
package com.linecorp.billing.google.network.response

import com.linecorp.billing.google.network.dto.LogResDto
import org.json.JSONObject

internal class LogParser : HttpResponseParser<LogResDto>() {
    override fun parse(rawString: String): LogResDto {
        val jsonObj = JSONObject(rawString)
        val status = jsonObj.getString("status")

        return LogResDto(status)
    }
}
