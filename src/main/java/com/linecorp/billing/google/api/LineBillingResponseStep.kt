/*
 * Stage of the purchase, subscription or restore flow behind a result.
 */
package com.linecorp.billing.google.api

enum class LineBillingResponseStep {
    PREPARE,
    PURCHASE_RESPONSE,
    PURCHASE_CONFIRM,
    PURCHASE_FINISHING,
    CANCEL_SUBS,
    VALIDATE_SUBS,
    RESTORE_CONFIRM
}
