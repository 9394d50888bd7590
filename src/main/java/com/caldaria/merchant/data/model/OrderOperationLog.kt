/*
 * Represents one entry in an order's operation history, with type codes kept as plain string
 * constants, and decides whether the entry counts as a shop member's action by checking the
 * operator's name and ID.
 */
package com.caldaria.merchant.data.model

data class OrderOperationLog(
    val id: String,
    val type: String,
    val summary: String,
    val operatorId: String? = null,
    val operatorName: String = "",
    val operatorRole: String? = null,
    val occurredAt: Long = System.currentTimeMillis()
) {
    /**
     * 员工变更记录：排除历史数据/系统/客户等非员工身份，以及无名称且无 ID 的操作人。
     */
    fun isShopMemberOperation(): Boolean {
        // Trimming first lets padded names match the excluded set and makes a name of only spaces
        // count as blank.
        val name = operatorName.trim()
        if (name in EXCLUDED_OPERATORS) return false
        if (name.isBlank() && operatorId.isNullOrBlank()) return false
        return true
    }

    companion object {
        const val CREATE = "CREATE"
        const val EDIT = "EDIT"
        const val STATUS = "STATUS"
        const val REMARK = "REMARK"
        const val DELIVERY_BATCH = "DELIVERY_BATCH"
        const val BATCH_STATUS = "BATCH_STATUS"
        const val BATCH_REMARK = "BATCH_REMARK"
        const val DELIVERY_PROOF = "DELIVERY_PROOF"
        const val PAYMENT = "PAYMENT"
        const val REFUND = "REFUND"
        const val RETURN = "RETURN"
        const val RESTOCK = "RESTOCK"
        const val PAPER_RECEIPT = "PAPER_RECEIPT"
        const val SNAPSHOT = "SNAPSHOT"

        /**
         * The match is exact against the trimmed name, so a name that merely contains one of these
         * words still counts as a member.
         */
        private val EXCLUDED_OPERATORS = setOf("历史数据", "系统", "客户")
    }
}
