package com.caldaria.merchant.data.model.enums

/**
 * 单据状态
 */
enum class BillStatus(
    val code: Int,
    val displayName: String,
    val color: String  // 状态颜色（用于UI展示）
) {
    DRAFT(0, "草稿", "#9CA3AF"),
    PENDING(1, "待审核", "#F59E0B"),
    APPROVED(2, "已审核", "#3B82F6"),
    COMPLETED(3, "已完成", "#10B981"),
    CANCELLED(4, "已取消", "#EF4444");
    
    companion object {
        /**
         * Returns null for an unknown code instead of throwing.
         */
        fun fromCode(code: Int): BillStatus? {
            return values().find { it.code == code }
        }
    }
    
    /**
     * 是否可编辑
     */
    val canEdit: Boolean
        get() {
            return this == DRAFT || this == PENDING
        }
    
    /**
     * 是否可审核
     */
    val canApprove: Boolean
        get() {
            // The app approves its own bills straight from DRAFT, without a separate submit.
            return this == DRAFT || this == PENDING
        }
    
    /**
     * 是否可取消
     */
    val canCancel: Boolean
        get() {
            // Only a CANCELLED bill can no longer be cancelled; a COMPLETED delivery bill is
            // cancelled (its stock given back) when its order is deleted.
            return this != CANCELLED
        }
    
    /**
     * 是否影响库存
     */
    val affectsStock: Boolean
        get() {
            // Only APPROVED and COMPLETED count toward stock, so DRAFT, PENDING and CANCELLED
            // bills never move it.
            return this == APPROVED || this == COMPLETED
        }
}
