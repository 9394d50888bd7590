/*
 * Records one stock movement of a material in a depot under a bill, with quantity, prices and the
 * stock before and after it; the sign of number sets the direction the helpers report.
 */
package com.caldaria.merchant.data.model.erp

import com.caldaria.merchant.data.model.enums.BillSubType
import com.caldaria.merchant.data.model.enums.BillType

data class DepotItemStockFlow(
    val id: String,
    val depotItemId: String,
    val headerId: String,
    val billNumber: String,
    val billType: BillType,
    val billSubType: BillSubType,
    val materialId: String,
    val materialName: String,
    val materialCode: String? = null,
    val depotId: String,
    val depotName: String,
    val number: Int,
    val basicNumber: Int,
    val unitPrice: Double,
    val allPrice: Double,
    val beforeStock: Int,
    val afterStock: Int,
    val operPersonName: String,
    val linkNumber: String? = null,
    val linkId: String? = null,
    val remark: String? = null,
    val shopId: String? = null,
    val createTime: Long = System.currentTimeMillis()
) {
    fun isInbound(): Boolean = number > 0
    fun isOutbound(): Boolean = number < 0
    /**
     * A number of zero is neither inbound nor outbound, yet this label still gives 出库 for it.
     */
    fun getChangeTypeDisplay(): String = if (isInbound()) "入库" else "出库"
    fun getAbsNumber(): Int = Math.abs(number)
}
