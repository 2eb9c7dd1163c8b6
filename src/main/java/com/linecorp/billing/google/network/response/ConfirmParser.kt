/*
 * Parses a confirm response body into a ConfirmResDto, reading every field from one JSON object.
 */
package com.linecorp.billing.google.network.response

import com.linecorp.billing.google.network.dto.ConfirmResDto
import org.json.JSONObject

internal class ConfirmParser : HttpResponseParser<ConfirmResDto>() {

    override fun parse(rawString: String): ConfirmResDto {
        val jsonObj = JSONObject(rawString)

        // getString throws a JSONException when "status" is absent, so a body without it fails the
        // whole parse.
        val status = jsonObj.getString("status")
        val errorCode = jsonObj.optString("errorCode", "")
        val msg = jsonObj.optString("msg", "")
        val returnParam = jsonObj.optString("returnParam", "")
        val level = jsonObj.optString("level", "")
        // An absent "retriable" flag reads as false.
        val retriable = jsonObj.optBoolean("retriable", false)

        return ConfirmResDto(
            status,
            errorCode,
            msg,
            returnParam,
            level,
            retriable
        )
    }
}
