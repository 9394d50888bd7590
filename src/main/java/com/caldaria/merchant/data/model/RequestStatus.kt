/*
 * Approval states, each pairing a stored value with a display label.
 */
package com.caldaria.merchant.data.model

enum class RequestStatus(val value: String, val displayName: String) {
    PENDING("pending", "待审批"),
    APPROVED("approved", "已通过"),
    REJECTED("rejected", "已拒绝");

    companion object {
        /**
         * Unknown or differently cased values fall back to PENDING.
         */
        fun fromString(value: String): RequestStatus {
            return entries.find { it.value == value } ?: PENDING
        }
    }
}
