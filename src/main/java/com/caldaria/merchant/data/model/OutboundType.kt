/*
 * Outbound stock categories, each carrying its Chinese display label.
 */
package com.caldaria.merchant.data.model

/** 出库类型 */
enum class OutboundType(val displayName: String) {
    SALE("销售出库"),
    RETURN_SUPPLIER("退货给供应商"),
    DAMAGE("损耗"),
    ADJUSTMENT("库存调整"),
    OTHER("其他")
}
