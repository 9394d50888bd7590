package com.caldaria.merchant.data.model

/**
 * A status is exactly one of these; no combined states exist.
 */
enum class BatchStatus {
    AVAILABLE,      // 可用（有剩余库存）
    DEPLETED,       // 耗尽（已完全出库）
    EXPIRED         // 过期的
}
