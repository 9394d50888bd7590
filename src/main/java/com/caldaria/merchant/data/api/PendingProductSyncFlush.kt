package com.caldaria.merchant.data.api

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiSyncService.SyncResult
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.NoteRepository
import com.caldaria.merchant.data.repository.ProductRepository
import com.caldaria.merchant.data.model.OrderRepository

private suspend fun pendingProductSyncFlush(): SyncResult {
    // Without API configuration nothing is sent and the outbox is left untouched.
    if (!ApiConfig.isConfigured()) {
        return SyncResult(false, "用户未登录")
    }

    // Scope is read once so every entry is checked against the same shop and user.
    val currentShopId = MerchantApplication.currentShopId
    val currentUserId = MerchantApplication.currentUserId

    // Only entries for this shop and user are processed; other scopes stay queued.
    val pendingEntries = UnifiedSyncOutbox.pendingForScopeAsync(currentShopId, currentUserId)

    if (pendingEntries.isEmpty()) {
        return SyncResult(true, "没有待同步数据")
    }

    var successCount = 0
    // Each entry is tried in turn; one failure does not stop the rest.
    for (entry in pendingEntries) {
        // Unrecognised types yield false and are never acknowledged, so they stay pending.
        val success = when (entry.type) {
            "PRODUCT" -> {
                val product = ProductRepository.getProductById(entry.entityId)
                if (product != null && ApiSyncService.matchesCurrentScope(
                        product.shopId,
                        product.userId,
                        currentShopId,
                        currentUserId
                    )
                ) {
                    ApiSyncService.syncSingleProduct(product).success
                } else {
                    // Entity is gone or belongs to another scope: drop it from the outbox
                    UnifiedSyncOutbox.acknowledgeAsync("PRODUCT", entry.entityId, entry.updatedAt)
                    true
                }
            }
            "CUSTOMER" -> {
                // Customers, notes and orders are found by scanning an unfiltered list, so cost
                // grows with stored rows.
                val customer = CustomerRepository.getAllCustomersUnfiltered().find { it.id == entry.entityId }
                if (customer != null && ApiSyncService.matchesCurrentScope(
                        customer.shopId,
                        customer.userId,
                        currentShopId,
                        currentUserId
                    )
                ) {
                    ApiSyncService.syncSingleCustomer(customer).success
                } else {
                    // A missing or out-of-scope entity is acknowledged and counted as success, so
                    // it cannot retry forever.
                    UnifiedSyncOutbox.acknowledgeAsync("CUSTOMER", entry.entityId, entry.updatedAt)
                    true
                }
            }
            "NOTE" -> {
                val note = NoteRepository.getAllNotesUnfiltered().find { it.id == entry.entityId }
                if (note != null && ApiSyncService.matchesCurrentScope(
                        note.shopId,
                        note.userId,
                        currentShopId,
                        currentUserId
                    )
                ) {
                    ApiSyncService.syncSingleNote(note).success
                } else {
                    UnifiedSyncOutbox.acknowledgeAsync("NOTE", entry.entityId, entry.updatedAt)
                    true
                }
            }
            "ORDER" -> {
                val order = OrderRepository.getAllOrdersUnfiltered().find { it.id == entry.entityId }
                if (order != null && ApiSyncService.matchesCurrentScope(
                        order.shopId,
                        order.userId,
                        currentShopId,
                        currentUserId
                    )
                ) {
                    // Deleted orders are still synced, carrying the deletion flag.
                    ApiSyncService.syncSingleOrder(order, order.isDeleted).success
                } else {
                    UnifiedSyncOutbox.acknowledgeAsync("ORDER", entry.entityId, entry.updatedAt)
                    true
                }
            }
            else -> false
        }
        if (success) successCount++
    }

    // The outbox is queried again rather than derived from successCount, so the result shows what
    // actually remains.
    val remainingCount = UnifiedSyncOutbox.pendingForScopeAsync(currentShopId, currentUserId).size
    // Success needs an empty outbox: 5 entries with 4 synced gives false with count 4.
    return if (remainingCount == 0) {
        SyncResult(true, "待同步数据已完成", successCount)
    } else {
        SyncResult(false, "仍有 $remainingCount 条数据待同步", successCount)
    }
}
