/*
 * Holds a merchant user's account, profile, WeChat identifiers and job position, and derives
 * display strings from the nullable name fields without any external state.
 */
package com.caldaria.merchant.auth.data.model

/**
 * Merchant-side user account with profile, WeChat link and position data.
 */
data class User(
    val id: String,
    val email: String,
    val username: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val phone: String? = null,
    val businessName: String? = null,
    val businessType: String? = null,
    val wechatOpenId: String? = null,
    val wechatUnionId: String? = null,
    val createdAt: java.time.Instant = java.time.Instant.now(),
    val lastLoginAt: java.time.Instant = java.time.Instant.now(),
    val isEmailVerified: Boolean = false,
    val isActive: Boolean = true,
    val realName: String? = null,
    val position: String = "店员",
) {
    /** 最终展示名 — display_name > username > email prefix */
    fun getDisplayNameOrEmail(): String =
        displayName ?: username ?: email.substringBefore("@")

    /**
     * Only the open ID decides the link; an empty string counts as unlinked, and the union ID is
     * never checked.
     */
    fun hasWeChatLinked(): Boolean =
        !wechatOpenId.isNullOrEmpty()

    /** 称呼：姓名首字 + 职位（配送员称"师傅"） */
    fun getPositionTitle(): String {
        // Falls back from realName to displayName, then to an empty string, so a user with neither
        // gets just the suffix, e.g. "师傅" for a courier.
        val name = realName?.firstOrNull()?.toString() ?: displayName?.firstOrNull()?.toString() ?: ""
        // Unlisted positions are appended verbatim, e.g. realName "Ann" with position "manager"
        // gives "Amanager".
        return when (position) {
            "店员" -> "${name}店员"
            "库管" -> "${name}库管"
            "店长" -> "${name}店长"
            "配送员" -> "${name}师傅"
            else -> "$name$position"
        }
    }
}
