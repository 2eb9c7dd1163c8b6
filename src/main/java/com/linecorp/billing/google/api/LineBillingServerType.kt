/*
 * Billing server the client uses; the Builder defaults to REAL.
 */
package com.linecorp.billing.google.api

enum class LineBillingServerType {
    BETA, RC, REAL
}
