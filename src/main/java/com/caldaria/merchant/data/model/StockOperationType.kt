/*
 * Kinds of stock movement, each with a display label.
 */
package com.caldaria.merchant.data.model

/**
 * 库存操作类型
 */
enum class StockOperationType(val displayName: String) {
    INCREMENT("入库"),
    DECREMENT("出库"),
    ADJUSTMENT("调整"),
    INVENTORY("盘点")
}
