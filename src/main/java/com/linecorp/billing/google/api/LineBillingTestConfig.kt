package com.linecorp.billing.google.api

/**
 * Test switches of the library. All are off; only tests turn one on.
 */
object LineBillingTestConfig {
    var virtualPurchase = false
    var confirmFail = false
    var consumeFail = false
    var useApiDelay = false
    var apiDelayTime = 0L

    /**
     * Each flag sends its error report even when the step went well.
     */
    object Nelo {
        var storeUpdated = false
        var storeQuery = false
        var confirmPurchase = false
        var storeConsumeOrAck = false
        var cancelSubscription = false
        var confirmForRestore = false
        var confirmForValidate = false
    }
}
