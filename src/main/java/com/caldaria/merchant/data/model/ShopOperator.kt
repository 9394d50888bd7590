/*
 * Holds the resolved identity of whoever is acting in the shop: an optional user id, a display
 * name and an optional role.
 */
package com.caldaria.merchant.data.model

data class ShopOperator(
    val id: String?,
    val name: String,
    val role: ShopRole?
)
