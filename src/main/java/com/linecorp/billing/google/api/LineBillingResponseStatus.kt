/*
 * Outcome codes carried by the setup, purchase, subscription and restore results.
 */
package com.linecorp.billing.google.api

enum class LineBillingResponseStatus {
    SUCCESS,
    FAILURE,
    SERVICE_NOT_CONNECTED,
    USER_CANCELED,
    ALREADY_OWNED,
    PENDING,
    UNSPECIFIED,
    NO_ORDER_ID,
    NO_PRODUCT,
    NO_PURCHASE,
    NO_SUBS,
    NETWORK_ERROR,
    SERVER_ERROR,
    INTERNAL_ERROR
}
