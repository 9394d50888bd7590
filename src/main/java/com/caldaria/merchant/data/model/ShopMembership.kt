package com.caldaria.merchant.data.model

/**
 * 门店成员（包含门店信息）
 */
data class ShopMembership(
    val shop: Shop,
    val member: ShopMember,
    val isCurrent: Boolean // 是否为当前选中的门店
)
