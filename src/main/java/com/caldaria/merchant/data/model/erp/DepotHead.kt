package com.caldaria.merchant.data.model.erp

import com.caldaria.merchant.data.model.enums.BillStatus
import com.caldaria.merchant.data.model.enums.BillSubType
import com.caldaria.merchant.data.model.enums.BillType

/**
 * 单据主表实体
 */
data class DepotHead(
    val id: String,

    /** 单据类型 */
    val type: BillType,

    /** 业务类型细分 */
    val subType: BillSubType,

    /** 单据编号 */
    val billNumber: String,

    /** 操作人姓名 */
    val operPersonName: String,

    /** 创建时间 */
    val createTime: Long = System.currentTimeMillis(),

    /** 操作时间 */
    val operTime: Long? = null,

    /** 往来单位ID(客户/供应商) */
    val organId: String? = null,

    /** 往来单位名称 */
    val organName: String? = null,

    /** 账户ID */
    val accountId: String? = null,

    /** 变动金额 */
    val changeAmount: Double = 0.0,

    /** 总金额 */
    val totalPrice: Double = 0.0,

    /** 支付类型 */
    val payType: String? = null,

    /** 单据状态 */
    val status: BillStatus = BillStatus.DRAFT,

    /** 关联单据编号 */
    val linkNumber: String? = null,

    /** 关联单据ID */
    val linkId: String? = null,

    /** 备注 */
    val remark: String? = null,

    /** 单据图片路径列表 */
    val voucherImages: List<String> = emptyList(),

    /** 所属店铺 */
    val shopId: String? = null,

    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * 是否可编辑
     */
    val canEdit: Boolean
        get() = status.canEdit

    /**
     * 是否可审核
     */
    val canApprove: Boolean
        get() = status.canApprove

    /**
     * 是否可取消
     */
    val canCancel: Boolean
        get() = status.canCancel

    /**
     * 是否影响库存
     */
    val affectsStock: Boolean
        get() = status.affectsStock

    /**
     * 是否为入库单据
     */
    fun isInbound(): Boolean = type == BillType.INBOUND

    /**
     * 是否为出库单据
     */
    fun isOutbound(): Boolean = type == BillType.OUTBOUND

    /**
     * 获取单据类型显示文本
     */
    fun getTypeDisplayName(): String = "${type.displayName} - ${subType.displayName}"
}
