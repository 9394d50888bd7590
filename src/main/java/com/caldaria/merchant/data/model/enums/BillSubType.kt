/*
 * Lists the sub-kinds of stock bills, each tied to one parent BillType, and looks them up by code
 * or by parent type.
 */
package com.caldaria.merchant.data.model.enums

/**
 * 单据子类型
 */
enum class BillSubType(
    val code: String,
    val displayName: String,
    val billType: BillType  // 所属单据类型
) {
    // 入库子类型
    PURCHASE_INBOUND("采购", "采购入库", BillType.INBOUND),
    RETURN_INBOUND("退货", "退货入库", BillType.INBOUND),
    ORDER_DELETE_ROLLBACK("删单回滚", "订单删除回滚", BillType.INBOUND),
    OTHER_INBOUND("其他", "其他入库", BillType.INBOUND),
    
    // 出库子类型
    SALES_OUTBOUND("销售", "销售出库", BillType.OUTBOUND),
    DELIVERY_OUTBOUND("配送", "配送出库", BillType.OUTBOUND),
    DAMAGE_OUTBOUND("报损", "报损出库", BillType.OUTBOUND),
    OTHER_OUTBOUND("其他", "其他出库", BillType.OUTBOUND),
    
    // 调整子类型
    INVENTORY_ADJUSTMENT("盘点", "盘点调整", BillType.ADJUSTMENT),
    DAMAGE_ADJUSTMENT("损耗", "损耗调整", BillType.ADJUSTMENT),
    OTHER_ADJUSTMENT("其他", "其他调整", BillType.ADJUSTMENT);
    
    companion object {
        /**
         * find takes the first match in declaration order. The code "其他" is shared by three
         * entries, so it yields OTHER_INBOUND, and a code with no match gives null.
         */
        fun fromCode(code: String): BillSubType? {
            return values().find { it.code == code }
        }
        
        /**
         * TRANSFER, ASSEMBLY and DISASSEMBLY have no sub-types here, so they give an empty list.
         */
        fun getByBillType(billType: BillType): List<BillSubType> {
            return values().filter { it.billType == billType }
        }
    }
}
