/*
 * Holds one immutable snapshot of the shop-info screen. It starts in a loading state with no shop,
 * role or edit rights.
 */
package com.caldaria.merchant.ui.viewmodel

import com.caldaria.merchant.data.model.Shop
import com.caldaria.merchant.data.model.ShopRole

data class ShopInfoUiState(
    val isLoading: Boolean = true,
    val shop: Shop? = null,
    val ownerName: String = "",
    val memberCount: Int = 0,
    val currentUserRole: ShopRole? = null,
    val canEditShop: Boolean = false,
    val message: String? = null
)
