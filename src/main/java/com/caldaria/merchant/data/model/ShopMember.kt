/*
 * Describes one user's membership in one store, with a role and an approval status that starts as
 * pending, and derives manager rights and a display title from them.
 */
package com.caldaria.merchant.data.model

/**
 * 门店成员
 */
data class ShopMember(
    val id: String, // 成员ID
    val shopId: String, // 门店ID
    val userId: String, // 用户ID
    val role: ShopRole, // 角色
    val realName: String, // 真实姓名
    val phone: String? = null, // 手机号
    val status: MemberStatus = MemberStatus.PENDING, // 状态
    val joinedAt: Long? = null, // 加入时间
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * 是否为店长或老板
     */
    fun isManager(): Boolean {
        return role == ShopRole.OWNER || role == ShopRole.MANAGER
    }

    /**
     * 是否已通过审核
     */
    fun isApproved(): Boolean {
        return status == MemberStatus.APPROVED
    }

    /**
     * 根据角色生成职位名称，如 "王老板"、"李店长"、"张店员"、"赵库管"
     */
    fun getPositionTitle(): String {
        // Only the first character of realName is used as the surname; an empty name leaves just
        // the role word, such as "老板".
        val surname = realName.firstOrNull()?.toString() ?: ""
        // The when has no else and covers every ShopRole value, so a new role will not compile
        // until it gets a title here.
        return when (role) {
            ShopRole.OWNER -> "${surname}老板"
            ShopRole.MANAGER -> "${surname}店长"
            ShopRole.STAFF -> "${surname}店员"
            ShopRole.WAREHOUSE -> "${surname}库管"
            ShopRole.DELIVERY -> "${surname}师傅"
        }
    }
}
