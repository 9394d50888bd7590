package com.caldaria.merchant.ui.util

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.repository.ShopRepository

/**
 * The store header of printed documents: the order's shop as the backend knows it, else the
 * store name saved on the order. Null when neither gives a name.
 */
object PrintStoreInfoResolver {
    suspend fun resolve(order: Order): PrintStoreInfo? {
        val shopId = order.shopId?.takeIf { it.isNotBlank() } ?: MerchantApplication.getCurrentShopId()
        val shop = shopId?.let { id -> runCatching { ShopRepository().getShopById(id).getOrNull() }.getOrNull() }
        val name = shop?.name?.takeIf { it.isNotBlank() } ?: order.storeName
        if (name.isBlank()) return null
        return PrintStoreInfo(name = name, phone = shop?.phone.orEmpty(), address = shop?.address.orEmpty())
    }
}
