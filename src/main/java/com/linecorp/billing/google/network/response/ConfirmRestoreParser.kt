/*
 * Builds a ConfirmRestoreResDto from a restore JSON body. Each entry of the optional "products"
 * array becomes a Product, and then the top-level status and optional fields are read.
 */
package com.linecorp.billing.google.network.response

import com.linecorp.billing.google.data.Product
import com.linecorp.billing.google.network.dto.ConfirmRestoreResDto
import org.json.JSONObject

internal class ConfirmRestoreParser : HttpResponseParser<ConfirmRestoreResDto>() {
    override fun parse(rawString: String): ConfirmRestoreResDto {
        val jsonObj = JSONObject(rawString)

        val products = mutableListOf<Product>()

        // optJSONArray gives null when "products" is absent or not an array, which leaves the
        // product list empty instead of failing.
        val productArr = jsonObj.optJSONArray("products")
        if (productArr != null) {
            for (i in 0 until productArr.length()) {
                // Each product entry must carry status, originalStoreOrderNo, purchaseState and
                // productId; one missing key throws and discards the whole response, not just that
                // entry.
                val status = productArr.getJSONObject(i).getString("status")
                // The JSON key "originalStoreOrderNo" fills the originalStoreOrderId field.
                val originalStoreOrderId =
                    productArr.getJSONObject(i).getString("originalStoreOrderNo")
                val purchaseState =
                    productArr.getJSONObject(i).getString("purchaseState")
                val productId =
                    productArr.getJSONObject(i).getString("productId")
                val msg =
                    productArr.getJSONObject(i).optString("msg", "")
                products.add(
                    Product(
                        status = status,
                        originalStoreOrderId = originalStoreOrderId,
                        purchaseState = purchaseState,
                        productId = productId,
                        msg = msg
                    )
                )
            }
        }

        // The top-level status is read after the products, so a malformed product entry throws
        // before status is checked. Products keep the array's order.
        val restoreStatus = jsonObj.getString("status")
        val errorCode = jsonObj.optString("errorCode", "")
        val msg = jsonObj.optString("msg", "")
        val redirectUrl = jsonObj.optString("redirectUrl", "")
        val returnParam = jsonObj.optString("returnParam", "")
        val level = jsonObj.optString("level", "")
        val retriable = jsonObj.optBoolean("retriable", false)

        return ConfirmRestoreResDto(
            status = restoreStatus,
            errorCode = errorCode,
            msg = msg,
            redirectUrl = redirectUrl,
            returnParam = returnParam,
            level = level,
            retriable = retriable,
            products = products
        )
    }

}
