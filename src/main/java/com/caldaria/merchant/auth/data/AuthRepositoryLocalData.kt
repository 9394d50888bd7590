/*
 * Loads the stored products, customers and orders into their repositories for the given shop and
 * user. Each list is read from SharedPrefsHelper and filtered to records that match the current
 * shop, or that have no shop and either match the user or have no owner at all. Missing shopId or
 * userId values are filled in, and each kept record is passed to loadToMemory. The repository is
 * then notified that loading is complete, and the list is saved back when any record was migrated.
 * Any exception is logged, not rethrown, so the caller goes on either way.
 */
package com.caldaria.merchant.auth.data

import android.util.Log
import com.caldaria.merchant.utils.SharedPrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从本地存储加载当前店铺/用户的商品、客户、订单数据到内存，
 * 并为缺少 shopId / userId 的旧数据补全标识后保存回本地
 */
suspend fun AuthRepository.loadUserDataFromLocal(userId: String, shopId: String?): Int = withContext(Dispatchers.IO) {
    // A failure stops the remaining sections, but sections already loaded stay in memory.
    try {
        Log.i("AuthRepository", "开始从本地加载店铺($shopId)/用户(${userId})的数据...")

        // ==================== 商品数据 ====================
        val allProducts = SharedPrefsHelper.loadProducts()
        Log.i("AuthRepository", "SharedPreferences 中共有 ${allProducts.size} 个商品")

        var productLoadCount = 0
        var productMigrateCount = 0
        // The result of mapNotNull holds only migrated records. Every accepted record reaches
        // memory through loadToMemory, so the list only decides whether a write-back is needed.
        val migratedProducts = allProducts
            .mapNotNull { product ->
                val matchesByShopId = !shopId.isNullOrBlank() && shopId == product.shopId
                val isWildcard = product.shopId.isNullOrBlank() && product.userId == userId
                val isUnknownLegacy = product.shopId.isNullOrBlank() && product.userId.isNullOrBlank()
                if (!matchesByShopId && !isWildcard && !isUnknownLegacy) return@mapNotNull null

                // 数据迁移：为旧数据填充 shopId / userId
                val needsMigration = product.shopId.isNullOrBlank() || product.userId.isNullOrBlank()
                // Each blank field is filled on its own. A record with shopId "s1" and a blank
                // userId keeps "s1" and gets "u1". If the current shopId is null, a blank shopId
                // becomes null, so the record counts as migrated again on every load.
                val finalProduct = if (needsMigration) {
                    product.copy(
                        shopId = if (!product.shopId.isNullOrBlank()) product.shopId else shopId,
                        userId = if (!product.userId.isNullOrBlank()) product.userId else userId
                    )
                } else {
                    product
                }
                productRepository.loadToMemory(finalProduct)
                productLoadCount++
                if (needsMigration) productMigrateCount++
                // 仅收集迁移过的商品，用于判断是否需要回写
                finalProduct.takeIf { needsMigration }
            }
        // This is called after every loadToMemory call, even when no product matched.
        productRepository.notifyLoadComplete()

        if (migratedProducts.isNotEmpty()) {
            // This saves the repository's unfiltered list rather than the migrated subset, so what
            // is stored afterwards is whatever getAllProductsUnfiltered returns.
            SharedPrefsHelper.saveProducts(productRepository.getAllProductsUnfiltered())
            Log.i("AuthRepository", "商品：已将 $productMigrateCount 个迁移后的商品保存回 SharedPreferences")
        }
        // The load count includes migrated records, so migrated is always less than or equal to
        // loaded.
        Log.i("AuthRepository", "商品：加载 $productLoadCount 个（迁移 $productMigrateCount 个旧数据）")

        // ==================== 客户数据 ====================
        val allCustomers = SharedPrefsHelper.loadCustomers()
        Log.i("AuthRepository", "SharedPreferences 中共有 ${allCustomers.size} 个客户")

        var customerLoadCount = 0
        var customerMigrateCount = 0
        // Customers use the same matching, filling and write-back rules as products, against
        // customerRepository.
        val migratedCustomers = allCustomers
            .mapNotNull { customer ->
                val matchesByShopId = !shopId.isNullOrBlank() && shopId == customer.shopId
                val isWildcard = customer.shopId.isNullOrBlank() && customer.userId == userId
                val isUnknownLegacy = customer.shopId.isNullOrBlank() && customer.userId.isNullOrBlank()
                if (!matchesByShopId && !isWildcard && !isUnknownLegacy) return@mapNotNull null

                // 数据迁移：为旧数据填充 shopId / userId
                val needsMigration = customer.shopId.isNullOrBlank() || customer.userId.isNullOrBlank()
                val finalCustomer = if (needsMigration) {
                    customer.copy(
                        shopId = if (!customer.shopId.isNullOrBlank()) customer.shopId else shopId,
                        userId = if (!customer.userId.isNullOrBlank()) customer.userId else userId
                    )
                } else {
                    customer
                }
                customerRepository.loadToMemory(finalCustomer)
                customerLoadCount++
                if (needsMigration) customerMigrateCount++
                // 仅收集迁移过的客户，用于判断是否需要回写
                finalCustomer.takeIf { needsMigration }
            }
        // As with products, this runs even when no customer was accepted.
        customerRepository.notifyLoadComplete()

        if (migratedCustomers.isNotEmpty()) {
            SharedPrefsHelper.saveCustomers(customerRepository.getAllCustomersUnfiltered())
            Log.i("AuthRepository", "客户：已将 $customerMigrateCount 个迁移后的客户保存回 SharedPreferences")
        }
        Log.i("AuthRepository", "客户：加载 $customerLoadCount 个（迁移 $customerMigrateCount 个旧数据）")

        // ==================== 订单数据 ====================
        val allOrders = SharedPrefsHelper.loadOrders()
        Log.i("AuthRepository", "★★★ SharedPreferences 中共有 ${allOrders.size} 个订单")
        Log.i("AuthRepository", "★★★ 当前用户: userId=${userId}, shopId=${shopId}")

        var orderLoadCount = 0
        var orderMigrateCount = 0
        var orderSkipCount = 0
        // Orders use the same three accept cases as products. They are written as branches so that
        // each case logs its reason and mismatches can be counted.
        val migratedOrders = allOrders
            .mapNotNull { order ->
                Log.d("AuthRepository", "★★★ 检查订单: ${order.orderNumber}, shopId=${order.shopId}, userId=${order.userId}")
                // A shop match is checked first, so an order with shopId "s1" loads even if its
                // userId belongs to another user.
                val matchesByShopId = !shopId.isNullOrBlank() && shopId == order.shopId
                if (matchesByShopId) {
                    Log.d("AuthRepository", "★★★ 订单 ${order.orderNumber}: shopId匹配，加载")
                } else {
                    val isLegacyByUserId = order.shopId.isNullOrBlank() && order.userId == userId
                    val isUnknownLegacy = order.shopId.isNullOrBlank() && order.userId.isNullOrBlank()
                    if (isLegacyByUserId) {
                        Log.d("AuthRepository", "★★★ 订单 ${order.orderNumber}: userId匹配（旧数据），加载")
                    } else if (isUnknownLegacy) {
                        Log.d("AuthRepository", "★★★ 订单 ${order.orderNumber}: 无标识（旧数据），迁移并加载")
                    } else {
                        Log.d("AuthRepository", "★★★ 订单 ${order.orderNumber}: 不匹配，跳过 (订单shopId=${order.shopId}, 当前shopId=$shopId)")
                        // Only rejected orders are counted here. Loaded, migrated and skipped
                        // orders are reported together below.
                        orderSkipCount++
                        return@mapNotNull null
                    }
                }

                // 数据迁移：为旧数据填充 shopId / userId
                val needsMigration = order.shopId.isNullOrBlank() || order.userId.isNullOrBlank()
                // The same field-by-field fill as products: an order with a blank userId under
                // shopId "s1" gets the current userId and keeps "s1".
                val finalOrder = if (needsMigration) {
                    order.copy(
                        shopId = if (!order.shopId.isNullOrBlank()) order.shopId else shopId,
                        userId = if (!order.userId.isNullOrBlank()) order.userId else userId
                    )
                } else {
                    order
                }
                orderRepository.loadToMemory(finalOrder)
                orderLoadCount++
                if (needsMigration) orderMigrateCount++
                // 仅收集迁移过的订单，用于判断是否需要回写
                finalOrder.takeIf { needsMigration }
            }
        orderRepository.notifyLoadComplete()

        if (migratedOrders.isNotEmpty()) {
            // Like the product write-back, this saves the repository's full order list, not just
            // the migrated orders.
            SharedPrefsHelper.saveOrders(orderRepository.getAllOrdersUnfiltered())
            Log.i("AuthRepository", "订单：已将 $orderMigrateCount 个迁移后的订单保存回 SharedPreferences")
        }
        Log.i("AuthRepository", "★★★ 订单：加载 $orderLoadCount 个，迁移 $orderMigrateCount 个，跳过 $orderSkipCount 个")

        Log.i("AuthRepository", "本地数据加载完成")

    } catch (e: Exception) {
        // Catching here means one unreadable or unsaveable list leaves the later sections
        // unloaded, and the caller does not see the error.
        Log.e("AuthRepository", "加载本地数据失败", e)
    }
}
