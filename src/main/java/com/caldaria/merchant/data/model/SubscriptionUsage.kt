/*
 * Pairs current counts of products, customers, monthly orders and employees with matching
 * maximums, each limit defaulting to -1.
 */
package com.caldaria.merchant.data.model

data class SubscriptionUsage(
    val productsCount: Int = 0,
    val customersCount: Int = 0,
    val ordersThisMonth: Int = 0,
    val employeesCount: Int = 0,
    
    val maxProducts: Int = -1,
    val maxCustomers: Int = -1,
    val maxOrdersPerMonth: Int = -1,
    val maxEmployees: Int = -1
)
