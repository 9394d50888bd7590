/*
 * Defines the six kinds of stock bill, each with a short code and a display name.
 */
package com.caldaria.merchant.data.model.enums

/**
 * 单据类型
 */
enum class BillType(
    val code: String,
    val displayName: String
) {
    INBOUND("入库", "入库单"),           // 采购入库、退货入库等
    OUTBOUND("出库", "出库单"),           // 销售出库、配送出库等
    TRANSFER("调拨", "调拨单"),
    ASSEMBLY("组装", "组装单"),
    DISASSEMBLY("拆卸", "拆卸单"),
    ADJUSTMENT("调整", "库存调整单");     // 盘点调整、损耗调整等
    
    companion object {
        /**
         * The codes are all distinct, so at most one entry matches, and an unknown code gives
         * null.
         */
        fun fromCode(code: String): BillType? {
            return values().find { it.code == code }
        }
    }
}
