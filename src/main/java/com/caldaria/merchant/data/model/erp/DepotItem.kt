/*
 * Holds one line of an ERP stock-in or stock-out document, covering the material, quantity,
 * pricing, tax and depot, with two helpers that derive totals from its own fields.
 */
package com.caldaria.merchant.data.model.erp

/**
 * ERP出入库明细
 */
data class DepotItem(
    val id: String,
    val headerId: String,           // 单据ID
    val materialId: String,         // 物料ID
    val materialName: String,       // 物料名称
    val materialCode: String? = null, // 物料编码
    val materialUnit: String = "袋", // 物料单位
    val operNumber: Int,            // 出入库数量
    val basicNumber: Int,           // 基础数量
    val unitPrice: Double,          // 单价
    val taxUnitPrice: Double? = null, // 含税单价
    val allPrice: Double,           // 合计金额
    val depotId: String,            // 仓库ID
    val anotherDepotId: String? = null, // 调拨时对方仓库
    val taxRate: Double = 0.0,      // 税率
    val taxMoney: Double = 0.0,     // 税额
    val taxLastMoney: Double = 0.0, // 价税合计
    val linkId: String? = null,     // 关联ID
    val remark: String? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Multiplies operNumber, not basicNumber, by unitPrice; for example, 3 × 2.5 gives 7.5, and
     * the result is not written back to allPrice.
     */
    fun calculateAllPrice(): Double = operNumber * unitPrice
    
    /**
     * Adds the stored allPrice, not calculateAllPrice(), to taxMoney; for example, 100.0 + 13.0
     * gives 113.0.
     */
    fun calculateTaxLastMoney(): Double = allPrice + taxMoney
}
