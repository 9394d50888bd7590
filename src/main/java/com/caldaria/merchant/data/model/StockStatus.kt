/*
 * Lists four stock levels, declared from sufficient down to out of stock.
 */
package com.caldaria.merchant.data.model

/**
 * 库存状态
 */
enum class StockStatus {
    SUFFICIENT,
    LOW,
    CRITICAL,
    OUT_OF_STOCK
}
