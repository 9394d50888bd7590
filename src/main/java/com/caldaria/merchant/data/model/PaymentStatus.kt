/*
 * Lists the payment states, each mapped to a display label by displayName.
 */
package com.caldaria.merchant.data.model

enum class PaymentStatus {
    PAID,
    UNPAID,
    PARTIAL,
    REFUNDED,
    HISTORICAL_UNVERIFIED;

    /**
     * The when has no else branch, so a new constant won't compile without a label.
     */
    val displayName: String
        get() = when (this) {
            PAID -> ""
            UNPAID -> ""
            PARTIAL -> ""
            REFUNDED -> ""
            HISTORICAL_UNVERIFIED -> ""
        }
}
