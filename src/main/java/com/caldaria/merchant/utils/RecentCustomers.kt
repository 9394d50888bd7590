/*
 * Finds a shop's recent customers. Orders that belong to the shop, are not deleted, cancelled,
 * returned or legacy-empty, and carry a customer are reduced to each customer's latest createdAt.
 * Non-deleted customers with such an order are then sorted newest first and cut to limit.
 */
package com.caldaria.merchant.utils

import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.OrderStatus

object RecentCustomers {
    fun select(
        customers: List<Customer>,
        orders: List<Order>,
        shopId: String?,
        limit: Int = 8
    ): List<Customer> {
        // A null or blank shop gives an empty list.
        if (shopId.isNullOrBlank()) return emptyList()
        val latestOrderAt = orders.asSequence()
            .filter {
                it.shopId == shopId &&
                    !it.isDeleted &&
                    it.status != OrderStatus.CANCELLED &&
                    it.status != OrderStatus.RETURNED &&
                    !it.legacyEmptyDocument &&
                    it.customerId.isNotBlank()
            }
            .groupBy { it.customerId }
            .mapValues { (_, customerOrders) -> customerOrders.maxOf { it.createdAt } }
        // The sort is stable, so customers with equal latest times keep their input order.
        return customers
            .filter { !it.isDeleted && latestOrderAt.containsKey(it.id) }
            .sortedByDescending { latestOrderAt[it.id] }
            .take(limit)
    }
}
