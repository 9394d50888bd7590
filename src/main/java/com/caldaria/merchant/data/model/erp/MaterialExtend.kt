package com.caldaria.merchant.data.model.erp

/**
 * 物资扩展表（一对一扩展 Material），存储默认件数、商品单位与 4 个小数位精度字段。
 */
data class MaterialExtend(
    val id: String,
    val materialId: String,                         // 关联 Material.id
    val defaultNumber: Int = 1,                      // 默认件数
    val commodityUnit: String = "袋",                // 商品单位
    val purchaseDecimal: Int = 2,                    // 采购价小数位
    val commodityDecimal: Int = 2,                   // 商品价小数位
    val wholesaleDecimal: Int = 2,                   // 批发价小数位
    val lowDecimal: Int = 2,                         // 底价小数位
    val enabled: Boolean = true,                     // 启用/停用
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
