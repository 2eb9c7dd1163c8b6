/*
 * Parses a cancel-subscription JSON body into a CancelSubsResDto; only "status" is required, so
 * its absence throws, while missing errorCode, msg or orderId become empty strings.
 */
package com.linecorp.billing.google.network.response

import com.linecorp.billing.google.network.dto.CancelSubsResDto
import org.json.JSONObject

internal class CancelSubsParser : HttpResponseParser<CancelSubsResDto>() {
    override fun parse(rawString: String): CancelSubsResDto {
        val jsonObj = JSONObject(rawString)
        val status = jsonObj.getString("status")
        val errorCode = jsonObj.optString("errorCode", "")
        val msg = jsonObj.optString("msg", "")
        val orderId = jsonObj.optString("orderId","")

        return CancelSubsResDto(status, errorCode, msg, orderId)
    }
}
