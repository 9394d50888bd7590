/*
 * Holds one request to change a shop member's role, personal details or both, keeping old and new
 * values side by side for comparison. The status starts as PENDING, and the review fields stay
 * null until the request is reviewed. The boolean getters read only the status. getChangeSummary
 * builds a one-line Chinese description from changeType and the old/new pairs.
 */
package com.caldaria.merchant.data.model

/**
 * 成员信息修改申请实体
 */
data class MemberChangeRequest(
    val id: String,
    val shopId: String,
    val memberId: String,           // 被修改的成员 user_id
    val requesterId: String,        // 发起申请的用户 user_id
    val changeType: ChangeType,     // 修改类型
    val oldRole: ShopRole?,         // 原角色（如果是角色修改）
    val oldRealName: String?,       // 原姓名（如果是个人信息修改）
    val oldPhone: String?,          // 原手机号
    val newRole: ShopRole?,         // 新角色
    val newRealName: String?,       // 新姓名
    val newPhone: String?,          // 新手机号
    val status: RequestStatus = RequestStatus.PENDING,
    val reason: String? = null,     // 申请理由
    val rejectReason: String? = null,
    val reviewedBy: String? = null,
    val reviewedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * 是否待审核
     */
    val isPending: Boolean get() = status == RequestStatus.PENDING
    
    /**
     * 是否已审核
     */
    val isReviewed: Boolean get() = status != RequestStatus.PENDING
    
    /**
     * 是否已通过
     */
    val isApproved: Boolean get() = status == RequestStatus.APPROVED
    
    /**
     * 是否已拒绝
     */
    val isRejected: Boolean get() = status == RequestStatus.REJECTED
    
    /**
     * 获取变更描述
     */
    fun getChangeSummary(): String {
        return when (changeType) {
            ChangeType.ROLE -> "申请修改职位：${oldRole?.displayName} → ${newRole?.displayName}"
            ChangeType.PERSONAL_INFO -> {
                val changes = mutableListOf<String>()
                // Each field is compared old against new, so only changed fields are named. With
                // only the phone changed, the result is 申请修改电话; with both changed, it is
                // 申请修改姓名、电话.
                if (newRealName != oldRealName) changes.add("姓名")
                if (newPhone != oldPhone) changes.add("电话")
                "申请修改${changes.joinToString("、")}"
            }
            ChangeType.BOTH -> "申请修改职位和个人信息"
        }
    }
}
