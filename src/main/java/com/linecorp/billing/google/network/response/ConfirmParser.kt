package com.linecorp.billing.google.network.response

import com.linecorp.billing.google.network.dto.ConfirmResDto
import org.json.JSONObject

internal class ConfirmParser : HttpResponseParser<ConfirmResDto>() {

    override fun parse(rawString: String): ConfirmResDto {
        // Malformed JSON or a missing "status" throws JSONException.
        val jSONObj = JSONObject(rawString)

        val status = jSONObj.getString("status")
        val errorCode = jSONObj.optString("errorCode", "")
        val msg = jSONObj.optString("msg", "")
        val returnParam = jSONObj.optString("returnParam", "")
        // Absent optional fields become empty strings, and "retriable" becomes false.
        val level = jSONObj.optString("level", "")
        val retriable = jSONObj.optBoolean("retriable", false)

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
