/*
 * Holds one store's record and derives from its invite-code creation time whether the code is past
 * its one-day window and how many whole hours remain. Address helpers prefer the five split fields
 * from province to street, joined with no separator, and fall back to the single address field
 * only when all five are null.
 */
package com.caldaria.merchant.data.model

/**
 * 门店
 */
data class Shop(
    val id: String, // 门店ID
    val name: String, // 门店名称
    val address: String? = null, // 地址
    val phone: String? = null, // 联系电话
    val ownerId: String, // 老板ID
    val inviteCode: String, // 门店邀请码
    val inviteCodeCreatedAt: Long = System.currentTimeMillis(), // 邀请码生成时间（有效期1天）
    val logoUrl: String? = null, // Logo URL
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isActive: Boolean = true,
    val settings: Map<String, Any>? = null, // 门店设置
    val receiptYearStartMonth: Int = 9, // 收据年度起始月份 (1-12)
    val receiptYearStartDay: Int = 15,  // 收据年度起始日期 (1-31)
    val province: String? = null, // 省
    val city: String? = null, // 市
    val county: String? = null, // 区县
    val township: String? = null, // 镇/街道
    val street: String? = null // 街道门牌号
) {
    /**
     * 邀请码是否已过期（有效期1天）
     */
    fun isInviteCodeExpired(): Boolean {
        // 24 * 60 * 60 * 1000 is one day in milliseconds; the product fits in Int and widens to
        // Long when added.
        val expiryTime = inviteCodeCreatedAt + 24 * 60 * 60 * 1000 // 1天后过期
        return System.currentTimeMillis() > expiryTime
    }

    /**
     * 获取邀请码剩余有效时间（小时）
     */
    fun getInviteCodeRemainingHours(): Int {
        val expiryTime = inviteCodeCreatedAt + 24 * 60 * 60 * 1000
        val remaining = expiryTime - System.currentTimeMillis()
        // Integer division floors, so 90 minutes left gives 1, and under one hour left or already
        // expired gives 0.
        return if (remaining > 0) (remaining / (60 * 60 * 1000)).toInt() else 0
    }

    /**
     * 获取完整的详细地址
     */
    fun getFullAddress(): String? {
        val parts = listOfNotNull(province, city, county, township, street)
        // A blank but non-null part is still kept, so this can return text while
        // hasDetailedAddress returns false.
        return if (parts.isNotEmpty()) parts.joinToString("") else address
    }

    /**
     * 是否有详细地址信息
     */
    fun hasDetailedAddress(): Boolean {
        return !province.isNullOrBlank() || !city.isNullOrBlank() || !county.isNullOrBlank() || !township.isNullOrBlank() || !street.isNullOrBlank()
    }
}
