/*
 * Adds the signed-in user to a shop by invite code. The code is normalized and checked against
 * shopRepository, and cached memberships are checked to block repeat applications. The application
 * goes through shopMemberRepository, and memberships are then refreshed. Each expected failure
 * comes back as Result.failure with a message and is not thrown.
 */
package com.caldaria.merchant.auth.data

import com.caldaria.merchant.data.model.MemberStatus

/**
 * 通过邀请码加入店铺
 * 校验邀请码 → 提交加入申请 → 刷新 memberships
 * @return 成功返回目标店铺名称，失败返回异常
 */
internal suspend fun AuthRepository.joinShopByInviteCode(inviteCode: String): Result<String> {
    // For example, " ab12cd " becomes "AB12CD", so the 6-character check applies to the cleaned
    // code.
    val normalizedCode = inviteCode.trim().uppercase()
    if (normalizedCode.length != 6) {
        return Result.failure(Exception("请输入6位邀请码"))
    }

    val validation = shopRepository.validateInviteCode(normalizedCode).getOrElse {
        return Result.failure(it)
    }
    if (!validation.isValid || validation.shopId.isNullOrBlank()) {
        return Result.failure(Exception(validation.errorMessage ?: "邀请码无效或已过期"))
    }

    val existingMembership = _shopMemberships.value.firstOrNull { it.shop.id == validation.shopId }
    // A REJECTED membership lets the user apply again, while PENDING, DISABLED and any other
    // status each return their own message.
    if (existingMembership != null && existingMembership.member.status != MemberStatus.REJECTED) {
        return Result.failure(
            Exception(
                when (existingMembership.member.status) {
                    MemberStatus.PENDING -> "已提交过申请，请等待店铺管理员审批"
                    MemberStatus.DISABLED -> "该店铺成员账号已被禁用，请联系店铺管理员"
                    else -> "当前账号已经加入该店铺"
                }
            )
        )
    }

    val user = _currentUser.value ?: return Result.failure(Exception("用户未登录"))
    // The name falls back from realName to displayName, username, the email part before "@", and
    // then a fixed default, skipping blank values.
    val applicantName = user.realName?.takeIf { it.isNotBlank() }
        ?: user.displayName?.takeIf { it.isNotBlank() }
        ?: user.username?.takeIf { it.isNotBlank() }
        ?: user.email.substringBefore("@").takeIf { it.isNotBlank() }
        ?: "微信用户"
    val applicantPhone = user.phone.orEmpty()

    shopMemberRepository.applyToJoin(normalizedCode, applicantName, applicantPhone).getOrElse {
        return Result.failure(it)
    }

    // This runs only after applyToJoin succeeds, so a failed application leaves the cached
    // memberships unchanged.
    refreshShopMemberships()
    return Result.success(validation.shopName ?: "目标店铺")
}
