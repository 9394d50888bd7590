/*
 * Stores a shop's rate for each VIP level and maps a customer's level to its rate, returning 1.0
 * when disabled or for NONE.
 */
package com.caldaria.merchant.data.model

data class CustomerVipSettings(
    val shopId: String? = null,
    val enabled: Boolean = false,
    val vip1Rate: Double = 0.98,
    val vip2Rate: Double = 0.95,
    val vip3Rate: Double = 0.90,
    val updatedAt: Long = 0L
) {
    fun rateFor(level: CustomerVipLevel): Double {
        if (!enabled) return 1.0
        val raw = when (level) {
            CustomerVipLevel.VIP1 -> vip1Rate
            CustomerVipLevel.VIP2 -> vip2Rate
            CustomerVipLevel.VIP3 -> vip3Rate
            CustomerVipLevel.NONE -> 1.0
        }
        // Clamps the stored rate into 0.1..1.0, so 1.2 becomes 1.0.
        return raw.coerceIn(0.1, 1.0)
    }
}
