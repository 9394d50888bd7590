/*
 * Payment methods; displayName gives each its Chinese label through an exhaustive when, so new
 * constants need a branch.
 */
package com.caldaria.merchant.data.model

enum class PaymentMethod {
    CASH,       // 现金
    TRANSFER,   // 转账
    WECHAT,     // 微信
    ALIPAY,     // 支付宝
    CARD,       // 银行卡
    OTHER;      // 其他

    val displayName: String get() = when (this) {
        CASH -> "现金"
        TRANSFER -> "转账"
        WECHAT -> "微信"
        ALIPAY -> "支付宝"
        CARD -> "银行卡"
        OTHER -> "其他"
    }
}
